/*
 * Base for workflow block actions. executeBlock stores the block name and execution id and loads
 * the creator's bundle into the shared static rb. It stops an unauthorised device, then calls the
 * subclass's execute, which fills the returned Properties. addExecutionAudit writes one
 * ADSIMExecutionAudit row per call, plus one ADSIMExecutionAuditProps row per extra property,
 * linked by the generated AUDIT_ID.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class IMBlockAction {
       
    /**
     * Static and reassigned by each executeBlock call, so all blocks share the bundle of the most
     * recent caller.
     */
    public static ADSResourceBundle rb;
    public static String osName = System.getProperty("os.name");
    public static Logger logger = Logger.getLogger("ADSLogger");
    
    /**
     * Set by executeBlock and stamped on every audit row; an audit written before that carries
     * null.
     */
    protected Long executionId;
    protected String dBlockName;
    /**
     * Returned by the default checkPrerequisites; it is null unless a subclass sets it.
     */
    protected JSONObject prerequisiteObject = null;
    
    public JSONObject checkPrerequisites(JSONObject blockJson)
    {
        return prerequisiteObject;
    }
    
    protected abstract void execute(HashMap inputDetails, Properties status);
    
    public Properties executeBlock(String dBlockName,Long executionId, HashMap inputDetails, Long createdBy)
    {
        this.dBlockName = dBlockName;
        this.executionId = executionId;
        Properties status=new Properties();
        
        try
        {
            rb = I18N.getInstance().getBundle(createdBy);
            // Authorisation is checked only when isAuthorised is present; a false value stops the
            // block with status false before execute runs.
            if(inputDetails.get("isAuthorised")!=null)
            {
                boolean isAuthorised = (boolean)inputDetails.get("isAuthorised");
                if(!isAuthorised)
                {
                    status.put("status", "false");
                    addExecutionAudit(3,rb.handleGetObject("ads.incident_workflow.device_not_authorised", new String[]{(String) inputDetails.get("destinationDevice")}));
                    return status;
                }
            }
        }
        catch(Exception ex)
        {
            // A failure here, such as loading the bundle, returns a Properties with no status key,
            // and execute is never called.
            logger.log(Level.INFO,"",ex);
            return status;
        }
        execute(inputDetails, status);
        return status;
    }
    
    
    protected void addExecutionAudit(Integer status, String statusMessage)
    {
        addExecutionAudit(status, statusMessage, null);
    }
    
    /**
     * Audit failures are logged and swallowed, so they never change a block's status.
     */
    protected void addExecutionAudit(Integer status, String statusMessage, JSONObject blockSpecificInputs)
    {
        try
        {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSIMExecutionAudit");
            row.set("EXECUTION_ID", executionId);        
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            row.set("BLOCK_NAME", dBlockName);        
            row.set("STATUS", status);        
            row.set("STATUS_MSG", statusMessage);
            dataObj.addRow(row);
            if(blockSpecificInputs!=null)
            {
                // Generated values are filled first so AUDIT_ID is known for the property rows;
                // all rows are then stored by the single add call below.
                DataAccess.fillGeneratedValues(dataObj);
                Long executionAuditId = (Long)row.get("AUDIT_ID");

                Iterator it = blockSpecificInputs.keys();
                while(it.hasNext())
                {
                    String propName = (String)it.next();
                    // Property values must be strings; any other value throws, the catch below
                    // logs it, and no row of this audit is stored.
                    String propValue = (String)blockSpecificInputs.get(propName);
                    Row auditPropsRow = new Row("ADSIMExecutionAuditProps");
                    auditPropsRow.set("AUDIT_ID", executionAuditId);        
                    auditPropsRow.set("PROP_NAME", propName);
                    auditPropsRow.set("PROP_VALUE", propValue);
                    dataObj.addRow(auditPropsRow);
                }
            }
            CommonUtil.getPersistence().add(dataObj);
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"",ex);
        }
    }
}
