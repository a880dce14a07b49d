/*
 * Writes directory objects into their base table through the object class's queue. addRow puts the
 * first GUID in braces. When isDeleted is missing, addRow sets it from whether the distinguished
 * name lies under the domain's Deleted Objects container. It then builds rows with the inherited
 * createRows, updates the temp file when both DN and name exist, and queues the rows. The counter
 * records rows that reached the queue. finalizeSync uses it to update BitLocker status on the
 * computer queue, but only if BitLocker rows were synced.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NonSidObjectSyncImpl extends BaseSyncImpl
{

   private static Logger logger= Logger.getLogger("DomainLogger");
   private Long counter = 0L;
	  
 
    public void addRow(Properties prop)
    {
        try
        {
            ArrayList objectGUID = (ArrayList)prop.get("objectGUID");
            // There is no null check here; an object without objectGUID throws, is logged below,
            // and is skipped.
            String guid = "{"+ (String)objectGUID.get(0) + "}";
            ArrayList<String> resultGuid = new ArrayList<String>();
            resultGuid.add(guid);

            prop.put("objectGUID", resultGuid);
            
            // A supplied isDeleted value is kept as is; the derived value is only set when it is
            // absent and a DN exists.
            if(prop.get("isDeleted") == null && prop.get("distinguishedName") != null)
            {
            	ArrayList distinguishedName = (ArrayList)prop.get("distinguishedName");
	            String DN_STRING = (String)distinguishedName.get(0);
	            // For example, with domainDN "DC=corp,DC=local", a DN ending in "CN=Deleted
	            // Objects,DC=corp,DC=local" gets "1"; any other DN gets "0".
	            if(DN_STRING.endsWith("CN=Deleted Objects,"+domainDN))
	            {
	            	ArrayList vlist = new ArrayList();
	            	vlist.add("1");
	            	prop.put("isDeleted", vlist);
	            }
	            else
	            {
	            	ArrayList vlist = new ArrayList();
	            	vlist.add("0");
	            	prop.put("isDeleted", vlist);
	            }
            }

            Hashtable tableRowMap = new Hashtable();
            Properties uiValues = new Properties();
            createRows(baseTableName,(ArrayList)attributeProps.get(baseTableName),tableRowMap,prop,uiValues,guid);
           
            if(prop.get("distinguishedName") != null && prop.get("name") != null)
			{
				updateTempFile(prop);
			}

            QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRowMap);
            
            Long counter = this.counter;
            // Reached only when the queue update succeeded, so finalizeSync's counter > 0 test
            // means at least one row was queued.
            this.counter = this.counter + 1;
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE, "Exception in addRow(NonSID) for object "+prop);
        	logger.log(Level.SEVERE,"Exception in addRow : "+e.getMessage());
        	// The message is always logged, but the stack trace is printed only when the log level
        	// is DEBUG.
        	if (ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG"))
        	{
        		e.printStackTrace();
        	}
           
        }
    }

    /**
     * Download all completed. 
     * Update bitlocker status for computer objects.
     */
      public void finalizeSync() {
      try {
	    // Mark the computer objects as having a BitLocker key after all the BitLocker keys are downloaded.
	    if(counter > 0 && baseTableName.equalsIgnoreCase("ADSMBitlockerGeneralDetails")) {
	      logger.log(Level.INFO , "Updating BitLocker status for computer objects ");
        	ObjectClass objectClass =  DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("ADSMComputerGeneralDetails");
        	// The update goes to the computer object class's queue, not to this sync's own queue.
        	Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
        	baseQueue.updateBitlockerStatus();
        	logger.log(Level.INFO , "Updating BitLocker status completed ");
	    }
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

}
