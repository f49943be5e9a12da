/*
 * ThreadGroup that lets the status server end all of its
 * StatusThreads.
 */
class ThreadManager extends ThreadGroup
{
	ThreadManager()
	{
		super("Thread Manager");
	}
	
    public void shutdownServer()
    {
		StatusThread [] tGroup = new StatusThread [this.activeCount()];
		// enumerate() may copy fewer threads than activeCount() estimated. It includes threads in
		// subgroups.
		int iCount = this.enumerate(tGroup);
		for (int i = 0 ; i < iCount ; i++)
		{
			tGroup[i].endThread();
		}
       }
}
