/*
 * Runs one agent install on a remote workstation as an AgentTask, which ExecutorSet.getNextTask
 * creates when the action is "install". Pre-actions run first, then the install command: an SSH
 * command on Mac, otherwise a silent msiexec call unless the agent is already present.
 * Post-actions and an optional restart run only on success. Each step writes its code into one
 * Hashtable, which is stored through storeAgentExecutionStatus and returned.
 */
package com.calvodex.ads.fw.agent.installation;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallationTask extends AgentTask
{
	public InstallationTask (Properties workstationProp, Properties agentProperties)
	{
		super(workstationProp, agentProperties);
	}

	@Override
	public Hashtable execute()
	{
    	Logger logger = Logger.getLogger("ADSAgentInstall");
    	
//    	Resultant hashtable
		logger.log(Level.INFO, "Installation started in : "+ machineName);
    	Hashtable returnStatusProp = new Hashtable();
    	// Set before the try so that a pre-action failure or an exception still returns and stores
    	// this value; only the success and restart paths overwrite it.
    	returnStatusProp.put("EXECUTION_STATUS", 5);
    	
    	try
    	{
//    		Execute pre actions 
    		if (!executePreActionTasks(returnStatusProp))
    		{
    			logger.log(Level.INFO, "PreAction failed in "+machineName+" and further operations are cancelled.");
    			//Return the status
    	        return returnStatusProp;
    		}
    		
	    	//Execute Installation operation
	    	String additionalParametersAsString = getMsiParametersAsString(additionalParameters);	   
	    	String agentInstallCommand = "";
	    	int installationStatus = 19;
	    	if (isMac())
	    	{
	    		agentInstallCommand = "";
	    		installationStatus = SSHHandler.executeCommand(machineName, userName, password, agentInstallCommand);
	    	}
	    	else
	    	{
	    		//Run single command. All the installation operation is done using a single command in a single process
		    	agentInstallCommand = "msiexec.exe /i \""+
		    						  agentProperties.get("INSTALLATION_FILE_LOCATION") + "\""+
	    							  " "+
		    						  additionalParametersAsString+
		    						  " /qn /norestart";
		    	logger.log(Level.INFO, "MSI Installation started in : "+ machineName+" and the command is '"+agentInstallCommand+"'");
		    	

//	        	Check whether agent is already installed or not
	        	if (!isAgentInstalled())
	        	{
		        	//Install the MSI on the remote system
			    	installationStatus = WindowsHandler.installMsi(machineName, userName, password, 
			    			agentInstallCommand, true);
	        	}
	        	else
	        	{
	        		// When isAgentInstalled reports the agent present, msiexec never runs and 18
	        		// is recorded instead, so the check below treats it as a non-success code.
	        		installationStatus = 18;
	        	}
	    	}
	    	// 16 means the operation succeeded
	    	if (installationStatus != 16)
	    	{
	    		logger.log(Level.INFO, "Installation failed in "+machineName);
	    		
	    		// The handler's raw code is kept as it is, so callers can see which failure
	    		// occurred.
	    		returnStatusProp.put("INSTALLATION_STATUS", installationStatus);
	    		returnStatusProp.put("EXECUTION_STATUS", 5);
	    	}
	    	else
	    	{
	    		logger.log(Level.INFO, "Installation successful in "+machineName);
	    		
	    		returnStatusProp.put("INSTALLATION_STATUS", 4);
	        	returnStatusProp.put("EXECUTION_STATUS", 4);
	        	
	        	// If post-actions fail, the early return skips the restart, but the finally block
	        	// still stores the map.
	        	if (!executePostActionTasks(returnStatusProp))
				{
					logger.log(Level.INFO, "PostAction execution failed in "+machineName);
					//Return the status
	    	        return returnStatusProp;
				}

	        	// The flag is copied in from ExecutorSet through setIsRestartNeeded.
	        	if (restartNeeded)
	        	{
	        		logger.log(Level.INFO, "Going to execute restart command in "+machineName);
	        		int restartStatus = restartWorkstation();
	        		logger.log(Level.INFO, "Restart operation finished in "+machineName+" restartStatus:"+restartStatus);
	        		
	        		returnStatusProp.put("RESTART_STATUS", restartStatus);
	        		
	        		// Only a restart result of 12 changes EXECUTION_STATUS; any other value is
	        		// recorded under RESTART_STATUS, and EXECUTION_STATUS stays 4.
	        		if (restartStatus == 12)
					{
	        			logger.log(Level.INFO, "Restart_Up failed in "+machineName);
	        			returnStatusProp.put("EXECUTION_STATUS", 12);
	        			return returnStatusProp;
					}
	        	}
	    	}
	    	
    	}
    	catch (Exception e)
    	{
			// The exception is printed and swallowed; the map keeps whatever codes were set before
			// the throw, and it is still stored and returned.
			e.printStackTrace();
		}
    	finally 
    	{
    		//Store status in database
        	storeAgentExecutionStatus(returnStatusProp, "install");
		}
    	
    	logger.log(Level.INFO, "Installation finished in : "+ machineName);

    	//Return the status
        return returnStatusProp;
	}
}
