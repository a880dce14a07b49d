/*
 * Skips the Postgres migration's install and revert steps, returning 1 without calling the parent,
 * when the persistence configuration says the product does not start its own database server.
 * Otherwise, or when reading the configuration fails, both steps defer to the parent
 * PostgresPostProcessor.
 */
package com.calvodex.ads.patchupdate;

import com.adventnet.persistence.ConfigurationParser;
import com.zoho.postgres.PostgresPostProcessor;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AD360PostgresPostProcessor extends PostgresPostProcessor
 {
	private static final Logger LOGGER=Logger.getLogger(AD360PostgresPostProcessor.class.getName());
	  @Override
	  public int install(final Properties properties) 
	  {
	    try {
	    	LOGGER.log(Level.INFO, "Inside AD360PostgresPostProcessor.install method");
	      final String fileName = System.getProperty("server.home") + "/conf/Persistence/persistence-configurations.xml";
	      final ConfigurationParser parser = new ConfigurationParser(fileName);
	      // A missing StartDBServer, or any value other than 'true' in any case, counts as an
	      // external database.
	      if (!Boolean.parseBoolean(parser.getConfigurationValue("StartDBServer"))) {
	    	  LOGGER.info("Skip migration for External DB, hence ignoring DB migration steps.");
	    	  return 1;
	      }
	    }
	    catch (Exception e) {
	    	LOGGER.log(Level.SEVERE, "Exception in AD360PostgresPostProcessor: ", e);
	    }
	    return super.install(properties);
	  }
	  
	  @Override
	  public int revert(final Properties properties) 
	  {
	    try {
	    	LOGGER.log(Level.INFO, "Inside AD360PostgresPostProcessor.revert method");
	      final String fileName = System.getProperty("server.home") + "/conf/Persistence/persistence-configurations.xml";
	      final ConfigurationParser parser = new ConfigurationParser(fileName);
	      // Same test as in install, so revert is skipped for exactly the setups install skipped.
	      if (!Boolean.parseBoolean(parser.getConfigurationValue("StartDBServer"))) {
	    	  LOGGER.info("Skip migration revert for External DB, hence ignoring revert process DB migration steps.");
	    	  return 1;
	      }
	    }
	    catch (Exception e) {
	    	LOGGER.log(Level.SEVERE, "Exception in AD360PostgresPostProcessor: ", e);
	    }
	    return super.revert(properties);
	  }
}
