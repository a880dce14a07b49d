package com.calvodex.ads.fw.agent.installation;

/**
 * Wraps a CreateProcess: configures it from the fields set here, starts it and, in blocking mode,
 * polls until it finishes.
 */
public class CreateProcessHandler
{
	private Boolean waitForComplete = true;
	private CreateProcess process;
	private String bufferSeparator = "\n";
	
	public Boolean redirectErrorStream = false;

	
	/**
	 * Constructor 
	 * @param cmds Command array to be executed
	 */
	public CreateProcessHandler (String[] cmds)
	{
		process = new CreateProcess(cmds);
	}
	
	
	/**
	 * Constructor 
	 * @param cmds Command array to be executed
	 * @param waitForComplete true for create started in blocking mode. false for create process in non blocking mode
	 */
	public CreateProcessHandler (String[] cmds, Boolean waitForComplete)
	{
		process = new CreateProcess(cmds);
		this.waitForComplete = waitForComplete;
	}
	
	
	/**
	 * Constructor 
	 * @param cmds Command array to be executed
	 * @param waitForComplete true for create started in blocking mode. false for create process in non blocking mode
	 * @param redirectErrorStream true will redirect errorStream to normal InputStream. false for errorStream will be read separately
	 */
	public CreateProcessHandler (String[] cmds, Boolean waitForComplete, Boolean redirectErrorStream)
	{
		process = new CreateProcess(cmds);
		this.waitForComplete = waitForComplete;
		this.redirectErrorStream = redirectErrorStream;
	}
	
	
	/**
	 * Sets the separator used when buffering the process streams
	 * 
	 * @param separator Character to be used to separate input and error stream
	 */
	public void setBufferSeparator (String separator)
	{
		bufferSeparator = separator;
	}
	
	
	/**
	 * To start the process
	 * 
	 * @return ProcessResponse object containing the process details, null when not waiting for completion
	 */
	public ProcessResponse execute()
	{
		// Settings are applied just before start so setters called after construction still take
		// effect; exit on timeout is always turned off.
		process.setRedirectErrorStream(redirectErrorStream);
		process.setExitOnTimeout(false);
		process.setBufferSeparator(bufferSeparator);
		
		process.start();
		
		if (waitForComplete)
		{
			// Polls the finished flag every 100 ms; the loop has no timeout, so a process that
			// never finishes blocks this thread forever.
			while (!process.finished)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt is printed and swallowed, so polling continues and the
					// interrupt status is lost.
					e.printStackTrace();
				}
			}
			
			ProcessResponse response = new ProcessResponse(process.getOutputStream(), process.getErrorStream(), process.getProcessStatus());
			
			return response;
		}
		
		// In non-blocking mode the caller gets no handle to the running process or its output.
		return null;
	}
}
