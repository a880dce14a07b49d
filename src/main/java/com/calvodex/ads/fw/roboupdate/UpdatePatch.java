/*
 * Applies a patch file in this JVM with the update manager, then prints one line, PATCHAPPLIED or
 * PATCHFAILED, and exits. A caller that keeps only the last printed line, as RoboUpdater.process
 * does, sees that marker.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;

public class UpdatePatch {

	public static void doAction(final String version,final String buildNo,final String ppmPatch) {
		try{
			String homeDir= System.getProperty("user.dir");
			final int m= homeDir.lastIndexOf("\\");		
			homeDir = homeDir.substring(0, m);
			boolean updateStatus=false;
			try{
				System.setProperty("IsWebUpdate","true");
				System.setProperty("server.home", homeDir);
				final String path= homeDir;	
					// The patch name is resolved under patch\roboupdatemanager in the install
					// root. For example, root C:\Prod gives
					// C:\Prod\patch\roboupdatemanager\<name>.
					final String ppmNameFullPath=path+"\\patch\\roboupdatemanager\\" + ppmPatch;
					final String []arg={"-u","conf","-h",path,"-c","-option","i","-ppmPath",ppmNameFullPath};
					UpdateManagerUtil.setHomeDirectory(path);
					UpdateManager um = new UpdateManager(arg);
					UpdateManager.initLog(homeDir, "conf");
					um.init();
					// updateStatus stays false if any step throws, so a failed setup also prints
					// PATCHFAILED.
					updateStatus = UpdateManagerUtil.getTaskStatus();
							
					}catch(Exception e){
						e.printStackTrace();	
					}
					if(updateStatus){
						ConsoleOut.println("PATCHAPPLIED");
					}
					else
						ConsoleOut.println("PATCHFAILED");
			
			}catch(Exception e){
				e.printStackTrace();
			}
			// Exits even after an error, so the process always ends with one of the two markers.
			System.exit(0);
		}
}
