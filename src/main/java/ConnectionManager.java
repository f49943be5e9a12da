/**
 * Thread group that the connection threads run in. shutdownServer ends each thread that enumerate
 * returns, then closes every connection held by the shared factory in DeviceService. Any
 * SecurityException or other exception is reported rather than thrown, and the rest of the
 * shutdown is skipped.
 */
class ConnectionManager extends ThreadGroup {
	ConnectionManager() {
		super("Connection Manager");
	}
	
	public synchronized void shutdownServer() {
	 ConnectionFactory cf = DeviceService.cf;
	 try {
		 ConnectionThread[] tGroup = new ConnectionThread[activeCount()];
		 // Only the threads enumerate put in the array are ended, however the count changes meanwhile.
		 int iCount = enumerate(tGroup);
		 for (int i=0; i< iCount; i++) {
			 tGroup[i].endThread();
		 }
		 
		 if (cf != null) {
			 for (int iDev = 0; iDev < cf.getNumberOfConnectionsCreated(); iDev++) {
				 cf.getConnection(iDev).close();
			 }
		 }
	 } catch (SecurityException se) {
		 System.err.println("Connection Manager Security Error: " + se.getMessage());
	 } catch (Exception e) {
		 DebugOutput.displayDebugMessage("\nConnection Manager Shutdown Error: " + e.getMessage(), 2);
	 }	
	}
}
