package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p> This class used to create the Incident Management Block.
 *     Each and every IM Block extends this class.
 *     All id and status are managed in this class for IM Block action execution.
 */
public abstract class IMBlockAction
{
    public static ADSResourceBundle rb;                                      // To get resource bundle value
    protected Long executionId;
    protected String dBlockName;
    public static String osName = System.getProperty("os.name");
    public static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * This abstract method used to execute the particular IM Block
     */
    abstract void execute(HashMap inputDetails, Properties status);

    /**
     * This method used to execute the Incident Management Block.
     * Unauthorised destination devices are rejected before the block runs.
     *
     * @return Properties holding the execution status
     */
    public Properties executeBlock(String dBlockName, Long executionId, HashMap inputDetails, Long createdBy)
    {
        this.dBlockName = dBlockName;
        this.executionId = executionId;
        Properties status = new Properties();
        try
        {
            // The bundle is a static shared by every block, so the last caller's locale wins for
            // all blocks that read rb afterwards.
            rb = I18N.getInstance().getBundle(createdBy);       // To set globals resource bundle
            // A missing isAuthorised flag is treated as authorised; only an explicit false stops
            // the block.
            if (inputDetails.get("isAuthorised") != null) {
                boolean isAuthorised = (boolean) inputDetails.get("isAuthorised");
                if(!isAuthorised) {
                    status.put("status", "false");
                    addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.device_not_authorised", new String[]{(String) inputDetails.get("destinationDevice")}));
                    return status;
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "", ex);
            return status;
        }
        // Runs outside the try, so the subclass must catch its own exceptions and fill status
        // itself.
        execute(inputDetails,status);
        return status;
    }

    /**
     * <p> This method used to add the Execution audit for the IM Workflow block.
     *     The status and its message are saved into the execution audit table.
     *     status - 2 for progress/success messages, 3 for error messages
     */
    protected void addExecutionAudit(Integer status, String statusMessage)
    {
        try
        {
            // Audit failures are only logged, so a block's outcome never depends on the audit row
            // being saved.
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row=new Row("ADSIMExecutionAudit");
            // executionId and dBlockName are taken from the last executeBlock call on this
            // instance.
            row.set("EXECUTION_ID", executionId);
            row.set("MODIFIED_TIME",System.currentTimeMillis());
            row.set("BLOCK_NAME", dBlockName);
            row.set("STATUS", status);
            row.set("STATUS_MSG", statusMessage);
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "", ex);
        }
    }
}
