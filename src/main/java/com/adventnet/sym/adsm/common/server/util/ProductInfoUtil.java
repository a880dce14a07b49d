/*
 * Reads product and customer settings as java.util.Properties from files under the directory named
 * by the server.home system property, and tells whether this node is a non-primary node of a
 * load-balanced cluster. The loader methods build a path, load the file only if it exists, and
 * otherwise return an empty Properties; exceptions are printed, not thrown. The build number and
 * version lookups reuse getBuildInfoProperties, while getBuildProcessorArchitecture reads
 * product.conf itself and may write a default back into it. No state is kept between calls, so
 * each lookup rereads its file.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class ProductInfoUtil{

        /**
         * Loads conf/product.conf under server.home; when the file is missing the returned
         * Properties is empty, so callers get null from getProperty rather than an exception.
         */
        public static Properties getBuildInfoProperties(){
                Properties installProp = new Properties();
                try	{
                        // If server.home is unset, string concatenation puts "null" at the start
                        // of the path, so the file is not found and an empty result comes back.
                        String fileHome = System.getProperty("server.home")+File.separator+"conf";
                        File installFile = new File(fileHome+File.separator+"product.conf");
                        if(installFile.exists()){
                                installProp.load(new FileInputStream(installFile));
                        }
                } catch(Exception ex){
                        ex.printStackTrace();
                }
                return installProp;
        }

        /**
         * Null when product.conf is absent or has no product.build_number key.
         */
        public static String getBuildNumber(){
        String buildNumber = null;
        try	{
                Properties installProp = getBuildInfoProperties();
                buildNumber = installProp.getProperty("product.build_number");
        } catch(Exception ex){
                ex.printStackTrace();
        }
        return buildNumber;
        }

	/**
     * This method is used to get the build processor architecture. For 32-bit product, the
     * processor architecture is 32 and 64 for 64 bit.
     * @return the processor architecture, or null if product.conf does not exist
     */
	public static String getBuildProcessorArchitecture(){
		// Stays null when product.conf is missing, because the default below is written only into
		// an existing file.
		String processorArchitecture = null;

		try{
			String fileHome = System.getProperty("server.home")+File.separator+"conf";
			Properties installProp = new Properties();
			File installFile = new File(fileHome+File.separator+"product.conf");
			if(installFile.exists()){
				installProp.load(new FileInputStream(installFile));
				processorArchitecture = installProp.getProperty("product.processor_architecture");
				
				// When the property is missing, store 32 as the default in product.conf.
				if(processorArchitecture == null) {
					// Setting the key before store makes later calls find it and skip this branch;
					// store rewrites the file from installProp, so the keys already loaded are
					// kept.
					installProp.setProperty("product.processor_architecture", "32");
					installProp.store(new FileOutputStream(installFile), null);
					processorArchitecture = "32";
					System.out.println("Newly Added 'product.processor_architecture=32' property in 'product.conf' file.");
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return processorArchitecture;
	}

        /**
         * Same lookup as getBuildNumber, keyed by product.version.
         */
        public static String getProductVersion(){
        String version = null;
        try	{
                Properties installProp = getBuildInfoProperties();
                version = installProp.getProperty("product.version");
        } catch(Exception ex){
                ex.printStackTrace();
        }
        return version;
        }

        /**
         * Reads logs/customerInfo.txt rather than a conf file, in the same key=value Properties
         * format.
         */
        public static Properties getCustomernfoProperties(){
                Properties installProp = new Properties();
                try	{
                        String fileHome = System.getProperty("server.home")+File.separator+"logs";
                        File installFile = new File(fileHome+File.separator+"customerInfo.txt");
                        if(installFile.exists()){
                                installProp.load(new FileInputStream(installFile));
                        }
                } catch(Exception ex){
                        ex.printStackTrace();
                }
                return installProp;
        }

	/**
	 * fileName is appended to server.home/conf as given, so a name such as "sub/x.conf" reaches a
	 * subdirectory.
	 */
	public static Properties getPropertiesForConfFile(String fileName) {
		Properties installProp = new Properties();
                try	{
                        String fileHome = System.getProperty("server.home")+File.separator+"conf"+File.separator+fileName;
                        File installFile = new File(fileHome);
                        if(installFile.exists()){
                                installProp.load(new FileInputStream(installFile));
                        }
                } catch(Exception ex){
                        ex.printStackTrace();
                }
                return installProp;
	}

        /**
         * Gives the same result as props.getProperty(key); a null props throws
         * NullPointerException.
         */
        public static String getValueForKey(Properties props , String key){
                if(props.getProperty(key) != null){
                        return props.getProperty(key);
                }else{
                        return null;
                }
        }
  
        /**
         * True only when a load balancer is configured and this node is not its primary;
         * isLBPrimaryNode is not called at all when no load balancer is configured.
         */
        public static boolean isSlaveNode(){
        if(ClusterUtil.isLBConfigured() && !ClusterUtil.isLBPrimaryNode()) 
        {
                return true;
        }
        return false;
        }
        
}
