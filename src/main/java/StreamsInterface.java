import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamsInterface
{
	static {		//This code is executed when the class is loaded into memory.
		//Load the dll file.
		try {
			System.loadLibrary("d4Channel");
		} catch (UnsatisfiedLinkError ule) {
			DebugOutput.displayDebugMessage("Could not find d4Channel library: " + ule.getMessage(), 1);
		} 
		catch (SecurityException se) 
		{
			DebugOutput.displayDebugMessage("Problem with d4Channel library: " + se.getMessage(), 1);
		}
	}

	private String 					address;				
	private int 					channel;				
	private int 					buffersize;			
	private JCInputStream 			inwards;			
	private JCOutputStream 			outwards;			
	private int 					thisChannel;
	public int						iThread = -1;
	  
	/**
	  * Constructor.  
	  * 
	  * @param address Device address
	  * @param channel Channel number
	  * @param buffersize Buffer size in bytes
	  */
	
	public StreamsInterface(String address, int channel, int buffersize, int iThreadNum) throws InvalidDeviceForConnection
	{		
		iThread = iThreadNum;
		DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Entering StreamsInterface constructor", 5);
		
		this.address = address;			
		this.channel = channel;			
		this.buffersize = buffersize;		
	  
	    thisChannel = 0;			
	    // The streams are built before the channel opens. If both open attempts fail, the
	    // constructor throws and the object is never returned.
	    inwards = new JCInputStream(this);
	    outwards = new	JCOutputStream(this);		
	    openADot4Channel();
	    
	    DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Exiting StreamsInterface constructor", 5);
	}				


	
	/**
	  * Actually open up the DOT4 channel.  This requires calling the native
	  * function openCDot4Channel.  If the first attempt fails, sleep one
	  * second and try again.
	  */
	
	public void openADot4Channel() throws InvalidDeviceForConnection		
	{
		DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Entering StreamsInterface openADot4Channel", 5);

		boolean opened = false;
		try {			
			opened = openCDot4Channel(channel, address);		
		} catch (UnsatisfiedLinkError ule) {
			DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Could not find d4Channel library: " + ule.getMessage(), 1);
		} 
		catch (SecurityException se) 
		{
			DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Problem with d4Channel library: " + se.getMessage(), 1);
		}

		//If that didn't work, wait 1 sec and try again 
		DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "openCDot4Channel returned " + opened, 4);

		// At most two attempts, about one second apart. A false return and a missing library both
		// lead to the retry.
		if( opened == false ) 
		{			
			try {				
				Thread.sleep(1000);			
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller. The retry then runs at once instead
				// of after the full second.
				Thread.currentThread().interrupt();
			}
			try {
				// Only UnsatisfiedLinkError is caught on the retry. A SecurityException from it
				// reaches the caller.
				opened = openCDot4Channel(channel, address);
			} catch (UnsatisfiedLinkError ule) {
				DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Could not find d4Channel library: " + ule.getMessage(), 1);
			}
			if( opened == false ) {
				// A missing library also ends here, reported as an invalid device.
				throw new InvalidDeviceForConnection("openADot4Channel - Failed to open channel number " + channel);
			}
		}
		
		DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Exiting StreamsInterface openADot4Channel", 5);
	}

	public native boolean		openCDot4Channel(int channel, String address);

	  
	/**
	  * Close the channel.
	  *
	  */
	
	public void	close() throws IOException {
		DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Entering StreamsInterface close", 5);
		
		boolean 		didClose = false;
		
		try {
			// A failed native close is only logged. The caller gets no error.
			didClose = closeCDot4Channel();
		} catch (UnsatisfiedLinkError ule) {
			DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Could not find d4Channel library: " + ule.getMessage(), 1);
		} 
		catch (SecurityException se) 
		{
			DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Problem with d4Channel library: " + se.getMessage(), 1);
		}

		DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Exiting StreamsInterface close. closeCDot4Channel returned: " + didClose, 5);

	}
	
	public native boolean closeCDot4Channel ();	
	  
	public native int 	read(byte[]  data);
	  // read into the given buffer
	  
	public native boolean	writeOneByte(int data);		
	  // write one byte out
	  
	public native boolean	writeByteArray(byte[] data);	
	  // write byte array out
	  
	public native int 	available(); 
	// find out how many bytes can be read

	
	public InputStream getInputStream(int iThreadNum) 
	{
		// Replaces the thread number used by all later log lines of this object. Every call
		// returns the same stream.
		iThread = iThreadNum;
	  		DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Entering StreamsInterface getInputStream", 5);
	    return inwards;			
    }	  				
	
  
	public OutputStream getOutputStream(int iThreadNum) {
		iThread = iThreadNum;
		DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Entering StreamsInterface getOutputStream", 5);
		return outwards;			
    }

	    
	public int getBufferSize() {		
		return buffersize;		
    }

	  
	public void setBufferSize(int size) {		
		// Only stores the value. Nothing shown passes it to the driver.
		buffersize = size;	
    }

	  
	public native void setTimeout(int timeOut);
	// set the driver timeout
}
