/*
 * Serves as a JRE update pre-install step that strips JRE corrector prelaunch commands from the
 * service wrapper configuration and returns an empty Properties object.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.calvodex.ads.fw.roboupdate.process.preprocess.JREUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class SSPJREUpdater extends JREUpdater{

	private static Logger logger = Logger.getLogger("SSPJREUpdater");

	public Properties preInstall(String version,String buildNo,String ppmLocation) {
		logger.log(Level.INFO,"SSPJREUpdater preinstall");
		removeJRECorrectorInWrapper();	
		Properties prop=new Properties();
		return prop;
	}
	// Drops the JRE corrector prelaunch entries from conf/wrapper.conf, rewriting the file only if one was found
	public static void removeJRECorrectorInWrapper() {
		try   {
			logger.log(Level.INFO, "going to add the ADSChangeJRE.bat");
			// The path is relative to the process working directory, resolving to
			// conf/wrapper.conf one level above it.
			String homeDir = ".."; 
			String wrapperLocation=homeDir+File.separator+"conf"+File.separator+"wrapper.conf";
			// A null encoding makes commons-io use the platform default charset, here and in the
			// later write.
			List<String> wrapperData=FileUtils.readLines(new File(wrapperLocation), (String)null);
			List<String> jreCorrecotorData=new ArrayList<String>();
			boolean writeToFile=false;
			// Four accepted forms, each of two scripts with and without quotes; matching is exact
			// after trimming, so other spacing or another argv index is left in place.
			jreCorrecotorData.add("wrapper.event.jvm_prelaunch.command.argv.1=.."+File.separator+"bin"+File.separator+"jreCorrector.bat");
			jreCorrecotorData.add("wrapper.event.jvm_prelaunch.command.argv.1=\".."+File.separator+"bin"+File.separator+"jreCorrector.bat\"");
			jreCorrecotorData.add("wrapper.event.jvm_prelaunch.command.argv.1=\".."+File.separator+"bin"+File.separator+"adsf"+File.separator+"ADSChangeJRE.bat\"");
			jreCorrecotorData.add("wrapper.event.jvm_prelaunch.command.argv.1=.."+File.separator+"bin"+File.separator+"adsf"+File.separator+"ADSChangeJRE.bat");
			// Removals go to a copy so the loop over the original list keeps its indexes; remove
			// takes out only the first equal element.
			List<String> wrapperContent = new ArrayList<String>(wrapperData);
			for(int i=0;i<wrapperData.size();i++) {
				String line=wrapperData.get(i).trim();
				if(jreCorrecotorData.contains(line)) {
					wrapperContent.remove(line);
					writeToFile=true;
				}
			}
			if(writeToFile){
				FileUtils.writeLines(new File(wrapperLocation), (String)null,wrapperContent);
			}
			logger.log(Level.INFO, "Removed Jre Corrector for wrapper");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception while trying to remove jre connector from wrapper file :: ",e.getMessage());
		}
	}
	
}
