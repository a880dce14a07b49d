/*
 * Starts Elasticsearch as a standalone process. loadESPath reads path.data from
 * config/elasticsearch.yml, derives the Elasticsearch home directory from it and stores it through
 * ESUtils.setESPath, and init does this before calling ESStarter.init. main registers a shutdown
 * hook that runs destroy and calls init. With a positive time limit in milliseconds, main keeps
 * the process alive until that limit passes and then exits.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;

/**
* Starts ES in standalone mode<br> 
*
*/
public class ESStandaloneStarter
{	
	private static Logger logger = Logger.getLogger("ESLogger");
	
    public static void init()throws Exception{
    	logger.info("ESStandaloneStarter Starting ");
		loadESPath();
    	ESStarter.init();
    }

    public static void destroy()
    {
    	logger.info("ESStandaloneStarter destroying...");
    	ESStarter.destroy();
    }
    
    /*
     * Find the path of the directory(canonical path) for elastic search from it's config file (elasticsearch.yml).
     */
    public static void loadESPath(){
    	
    	FileReader reader = null;
		try
		{
			YamlXContentParser parser = null;
			try
			{				
				// Reads config/elasticsearch.yml under ESUtils.esFolderPath; a missing file
				// becomes a RuntimeException that the outer catch logs and rethrows, so init stops
				// before starting ES.
				File f=new File(ESUtils.esFolderPath+File.separator+"config"+File.separator+"elasticsearch.yml");
				
				reader = new FileReader(f);			
				
				YAMLFactory factory = new YAMLFactory();
				JsonParser jsonParser = factory.createParser(f);
				parser = ESHandler.getYMLParser(jsonParser);
				
				Map<String, Object> yamlMap = parser.map();
				logger.info("yamlMap:"+yamlMap);
				
				Object dataPathObj = yamlMap.get("path.data");
				logger.info("repoPathObj:"+dataPathObj);
				
				// Throws NullPointerException when path.data is absent; the outer Throwable catch
				// logs and rethrows it.
				String dataPath = dataPathObj.toString();
				// Turns a YAML list printed as text into one path: on Unix,
				// "[./../../elasticsearch/data, /x]" loses its brackets and has every slash or
				// backslash replaced by the platform separator, and the comma split keeps only the
				// first entry, ./../../elasticsearch/data.
				dataPath = dataPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\", "\\"+File.separator).replaceAll("\\/", "\\"+File.separator);
				dataPath = dataPath.split(",")[0];
				
				logger.info("dataPath:"+dataPath);
					
				String esPath="";
					
				try{
					// A data path relative to the config directory is resolved against it: with
					// esFolderPath /opt/es, /opt/es/config/./../../elasticsearch/data/..
					// canonicalizes to /opt/elasticsearch, while any other path uses the data
					// directory's parent.
					if(dataPath.contains("."+File.separator+".."+File.separator+".."+File.separator+"elasticsearch"+File.separator+"data")){
						esPath = new File(ESUtils.esFolderPath+File.separator+"config"+File.separator+dataPath+File.separator+"..").getCanonicalPath();
					}
					else
						esPath = new File(dataPath+File.separator+"..").getCanonicalPath();
				}
				catch(Exception e)
				{
					esPath = new File(dataPath).getCanonicalPath();
				}
					
				logger.info("canonicalESPath:"+esPath);
				ESUtils.setESPath(esPath);
			}
			catch (IOException e)
			{
				logger.log(Level.INFO, e.getMessage(), e);
				throw new RuntimeException(e);
			}
			finally
			{
				// The finally block closes the parser and reader whether parsing succeeded or not,
				// and a reader close error is only logged, so the exception that is rethrown is
				// the one from reading.
				if (parser != null)
				{
					parser.close();
				}

				if (reader != null)
				{						
					try
					{
						reader.close();
					}
					catch (IOException e){
						logger.log(Level.INFO, e.getMessage(), e);
					} 
				}
			}
		}
		catch(Throwable e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			throw new RuntimeException(e);
		}    
    	
    }
    
    public static void main(String args[])
    {
    	long startTime=System.currentTimeMillis();
		long timeInterval = 0;
		long timeLimit = 0;
    	
    	if(args.length >= 1)
    	{
    		timeLimit = Long.parseLong(args[0]);
    		if(timeLimit > 0)
    		{
    			timeInterval = 1000;
    		}
    	}
    	
		logger.info("time Limit:"+timeLimit);
		
        Runtime.getRuntime().addShutdownHook(new Thread(){
        public void run(){
            try { 
            	ESStandaloneStarter.destroy(); 
            }catch(Exception e) {
               logger.log(Level.INFO, e.getMessage(), e);
            }
         
          }
        });
        
        try{
			logger.info("Starting ES in Standalone mode");
            init();	              			
			
            // timeInterval is nonzero only for a positive limit, so otherwise main returns right
            // after init; the loop sleeps one second before each check, and startTime is taken
            // before init, so a 5000 ms limit includes startup.
            if(timeInterval != 0)
			{
				do
				{
					Thread.sleep(timeInterval);
				} while(System.currentTimeMillis() - startTime < timeLimit);
				logger.info("Time limit reached. Shutting down ES.");
                System.exit(0);
			}
        }catch(Exception e){
           logger.log(Level.INFO, e.getMessage(), e);
           // The exit status stays 0 even when startup fails, and System.exit runs the hook above,
           // which calls destroy.
           System.exit(0);
        }
    }
 }
