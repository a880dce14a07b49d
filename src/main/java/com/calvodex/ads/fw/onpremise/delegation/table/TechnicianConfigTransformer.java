package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.table.transformer.CommonConfigTransformer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianConfigTransformer extends CommonConfigTransformer {

	private static Logger logger = Logger.getLogger(TechnicianConfigTransformer.class.getName());
	
	/**
	 * To get Terminated status of Technician Sessions
	 * @param value Value of the columns
	 * @param rowMap Represents a row in the DataBase
	 * @param args Additional argument of the method is a Map
	 * @return  active if it is in active status else last login time else terminated sessions
	 */	
	public Object getTechnicianSessionStatus(Object value, Map<Column, Object> rowMap, Map<Object, Object> args) {
		
		try{
			
			Column[] cols = (Column[]) args.get("defaultargs");
			String logOutTime = rowMap.get(cols[1]).toString();
			Long loginTime = (Long) rowMap.get(cols[0]);
			String sessionStatus = "terminated_session";

			// A closed session with a real login time is shown as a formatted timestamp; returning
			// here skips the locale lookup below.
			if(logOutTime.equalsIgnoreCase("CLOSED") && loginTime != 0){
				return convertTechnicianSessionTime(value, rowMap, args);
			} else if(logOutTime.equalsIgnoreCase("ACTIVE")){
				// The login column is overwritten in the row so the locale lookup below reads the
				// status text instead of the raw time.
				rowMap.put((Column) cols[0], "ads.user.login.text.active_session");
			}else if(loginTime == 0){
				rowMap.put((Column) cols[0], "ads.user.login.text."+sessionStatus);
			}
			// The lookup is narrowed to the login column alone, so only that value is localised.
			Map<Object, Object> argsMap = new HashMap<Object, Object>();
			argsMap.put("defaultargs", new Column[] { cols[0] });

			return super.findLocaleString(value, rowMap, argsMap);

		}   
		catch (Exception e){
			// Any failure, such as a missing column or a non-Long login time, is logged at FINE
			// and the cell renders as null.
			logger.log(Level.FINE, "Exception in getting login session status: ",e);
		} 
		return null;
	}


	/**
	 * To convert the Time for the technician sessions
	 * @param value value of the column
	 * @param rowMap Represents a row in the DataBase
	 * @param args Additional argument of the method is a Map
	 * @return the converted date value
	 */
	public Object convertTechnicianSessionTime(Object value, Map<Column, Object> rowMap, Map<Object, Object> args){

		try{
			Column[] cols = (Column[]) args.get("defaultargs");
			// The first default column, the login time, is formatted rather than the passed value.
			return super.convertTimeFormat(rowMap.get(cols[0]), rowMap, args);

		}
		catch(Exception e){
			logger.log(Level.FINE, "Exception in converting technician session time: ", e);
		}
		return null;
	}
}
