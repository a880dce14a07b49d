/*
 * Holds one PAM module's settings read from a DataObject containing AaaPamModule, AaaPamConf and
 * AaaPamModuleOption rows. The constructor copies their columns into public fields and the getters
 * return them. An empty DataObject leaves every field null. Any read error is only logged, so
 * fields not reached before the failure also stay null.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>ADSAuthDO</code> bean class
 * 
 */

public class ADSAuthDO {
	
	public Long pamId=null;
	public String pamName = null;
	public String pamClassName = null;
	public Long pamExecOrder = null;
	public String pamControlFlag = null;
	public String pamRedirectURL = null;
	public String pamConfigURL = null;
	
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public ADSAuthDO(DataObject dObj){
		if(!dObj.isEmpty()){
			try{
				Row pamModuleRow = dObj.getRow("AaaPamModule");
				this.pamId = (Long)(pamModuleRow.get("PAMMODULE_ID"));
				this.pamName = (String)pamModuleRow.get("NAME");
				this.pamClassName = (String)pamModuleRow.get("CLASSNAME");
				Row pamConf = dObj.getRow("AaaPamConf");
				// EXECORDER is stored as an Integer and widened to Long; getAuthFactor returns
				// this value, so the execution order is the factor number.
				this.pamExecOrder =(long)(Integer)pamConf.get("EXECORDER");
				this.pamControlFlag = (String)pamConf.get("CONTROL_FLAG");
				// Option rows are picked by PROP_NAME; a module without a REDIRECT_URL or
				// CONFIG_URL option keeps that field null.
				Row redirectRow = dObj.getRow("AaaPamModuleOption", new Criteria(Column.getColumn("AaaPamModuleOption", "PROP_NAME"), "REDIRECT_URL", 0));
				if(redirectRow != null){
					this.pamRedirectURL = (String)redirectRow.get("PROP_VALUE");
				}
				Row configRow = dObj.getRow("AaaPamModuleOption", new Criteria(Column.getColumn("AaaPamModuleOption", "PROP_NAME"), "CONFIG_URL", 0));
				if(configRow != null){
					this.pamConfigURL = (String)configRow.get("PROP_VALUE");
				}
			}
			catch(Exception e){
				ADSAuthDO.logger.log(Level.INFO, "", e);
			}
		}
	}
	
	
	
	public Long getId(){
		return this.pamId;
	}
	
	
	public String getName(){
		return this.pamName;
	}
	
	
	public String getClassName(){
		return this.pamClassName;
	}
	
	
	public Long getAuthFactor(){
		return this.pamExecOrder;
	}
	
	
	public String getControlFlag(){
		return this.pamControlFlag;
	}
	
	
	public String getRedirectURL(){
		return this.pamRedirectURL;
	}
	
	public String getConfigURL(){
		return this.pamConfigURL;
	}

}
