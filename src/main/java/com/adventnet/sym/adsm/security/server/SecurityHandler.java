/*
 * Holds a main that assembles sample domain connection settings, two ACE entries and a one-entry
 * SID list in local variables, then prints the milliseconds between two consecutive clock reads;
 * any exception is printed.
 */
package com.adventnet.sym.adsm.security.server;

import com.adventnet.sym.adsm.common.server.ADHandler;

import java.util.ArrayList;
import java.util.Properties;

public class SecurityHandler extends ADHandler{
	
	public static void main( String [] s ){
		
		try{
			
			Properties prop = new Properties();
			
			prop.put("DOMAIN_NAME", "EXAMPLEDOM");
			prop.put("DOMAIN_CONTROLLER_NAME", "dc01.example");
			prop.put("USER_NAME", "Administrator");
			prop.put("PASSWORD", "<PASSWORD>");
			prop.put("IS_LOCAL_DOMAIN", "false");
			prop.put("IS_AUTHENTICATION_REQUIRED", "true");
			
			
			prop.put("ROOT_DOMAIN_NAMING_CONTEXT", "DC=exampledom,DC=com");
			prop.put("SCHEMA_NAMING_CONTEXT", "CN=Schema,CN=Configuration,DC=exampledom,DC=com");
			prop.put("CONFIGURATION_NAMING_CONTEXT", "CN=Configuration,DC=exampledom,DC=com");
			
			
			ArrayList aceList = new ArrayList();
			
			// Both ACE entries share ACE_ID, ACCESS_MASK and INHERIT_TYPE_FLAG but differ in
			// operation and ACE_TYPE.
			Properties p1 = new Properties();
			p1.setProperty("operation", "add");
			p1.put("ACCESS_MASK",0xF01FFL);
			p1.put("ACE_TYPE", 0L);
			p1.put("ACE_ID", 1L);
			p1.put("INHERIT_TYPE_FLAG", 0L);
			aceList.add(p1);
			
			
			p1 = new Properties();
			p1.setProperty("operation", "delete");
			p1.put("ACCESS_MASK",0xF01FFL);
			p1.put("ACE_TYPE", 1L);
			p1.put("ACE_ID", 1L);
			p1.put("INHERIT_TYPE_FLAG", 0L);
			
			aceList.add(p1);
			
			
			ArrayList sidList = new ArrayList();
			sidList.add("S-1-5-21-4218759098-3226823512-961099620-1129");
			
			long start = System.currentTimeMillis();
			System.out.println("Time Taken to Search is : "+(System.currentTimeMillis()-start));
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	}
