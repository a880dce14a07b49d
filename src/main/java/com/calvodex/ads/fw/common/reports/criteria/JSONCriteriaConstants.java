/*
 * Shared JSON key names and integer codes for logic, display types and condition operators used by
 * the criteria classes.
 */
package com.calvodex.ads.fw.common.reports.criteria;

public interface JSONCriteriaConstants{
	
	 /* JSON ARRAY RELATED*/
	
	 String LOGIC = "logic";
	 /**
	  * true on group and handler objects, false on single rows.
	  */
	 String IS_ARRAY = "isArr";
	 /**
	  * CRITERIA and GROUP both equal "crit", so they name the same key.
	  */
	 String CRITERIA = "crit";
	 String KEY = "key";
	 String VALUE = "value";
	 String CONDITION = "condi";
	 
	 /* logic*/
	 int AND = 111;
	 /**
	  * These values are written under "logic": 111 for AND, 100 for OR.
	  */
	 int OR = 100;
	 
	 /* Types -- display*/
	 int NUMBER = 101;
	   /**
	    * TEXT is the default row type, and SELECT is forced for the SEVERITY field.
	    */
	   int TEXT = 102;
	   int SELECT = 103;
	   int ARRAY = 104;
	   int BYTES = 107;
	   
	 /* Conditions */
	 int EQUALS = 0x1;
	 int NOT_EQUALS = 0x2;
	 int STARTS = 0x3;
	 int CONTAINS = 0x4;
	 int BETWEEN = 0x5;
	 int PARTIAL_EQUALS = 0x6;
	 int PARTIAL_CONTAINS = 0x7;
	 int NOT_STARTS = 0x8;
	 int NOT_CONTAINS = 0x9;
	 int NOT_BETWEEN = 0xa;
	 int LESS_THAN = 0xb;
	 int GREATOR_THAN = 0xc;
	 int MATCHES = 0xd;
	 int NOT_MATCHES = 0xe;
	 int ENDS = 0xf;
	 int NOT_ENDS = 0x10;
	 int IS_NOT_EMPTY = 0x11;
	 int IS_EMPTY = 0x12;
	 int IN = 20;
	 int NOT_GREATER_THAN = 21;
	 int NOT_LESS_THAN = 22;
	 
	 String GROUP = "crit";
	 String TYPE = "type";
	 String VALUE1 ="value1";
	 String VALUE2 = "value2";
}
