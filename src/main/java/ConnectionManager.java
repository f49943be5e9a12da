/**
 * Thread group holding every connection thread so they can be ended together.
 */
class ConnectionManager extends ThreadGroup {
	ConnectionManager() {
		super("Connection Manager");
	}
	
	public synchronized void shutdownServer() {
	 ConnectionFactory cf = DeviceService.cf;
	 try {
		 ConnectionThread[] tGroup = new ConnectionThread[activeCount()];
		 enumerate(tGroup);
		 // activeCount is re-read each pass; if threads end meanwhile the count can differ from
		 // the array filled above.
		 for (int i=0; i< activeCount(); i++) {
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
