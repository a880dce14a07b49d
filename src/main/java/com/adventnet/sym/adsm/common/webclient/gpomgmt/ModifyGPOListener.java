/*
 * Sets up a GPO-modification report listener on the inherited user-modification logic. The
 * constructor fills the inherited mgmtIds slots and the result table name, and init can override
 * them per report. getObjectName reads those slots, so its result depends on whether init ran
 * first.
 */
package com.adventnet.sym.adsm.common.webclient.gpomgmt;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.model.DynamicController;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;

import java.util.Hashtable;

public class ModifyGPOListener extends ModifyUserListener implements DynamicController{

	public ModifyGPOListener()
	{
		mgmtIds[0] = 6031;
		mgmtIds[1] = 6028;
		mgmtIds[2] = 6021;
		mgmtIds[3] = 6022;
		mgmtIds[4] = 6028;
		tableName = "ADSMModifyGPOResult";
	}
	
	/**
	 * Prefers the value keyed by slot 3 and falls back to slot 0.
	 */
	public String getObjectName(Hashtable ht)
	{
		String objName = getValue(ht,mgmtIds[3]); 
		if(objName == "")
		{
			objName = getValue(ht,mgmtIds[0]); 
		}
		return objName;
	}
	
		public void init(Row r) {
			baseTableName = (String) r.get("BASE_TABLE_NAME");
			resultTableName = (String) r.get("RESULT_TABLE_NAME");
			reportId = (Integer) r.get("REPORT_ID");
			onClickText = (String) r.get("ONCLICK_TEXT");

			if (rb == null)
							rb = ResourceBundleMgr.getInstance().getBundle();
			
			title = (String)r.get("REPORT_NAME");
			// Report 11008 replaces all five slots and the key column. Report 11009 replaces only
			// slots 0 and 3, so slots 1, 2 and 4 keep the constructor values. Any other id keeps
			// every slot.
			if (reportId == 11008)
			{				
				tableKey = "COMBINED_GUID";
				mgmtIds[0] = 7515;
				mgmtIds[1] = 7502;
				mgmtIds[2] = 7507;
				mgmtIds[3] = 7505;
				mgmtIds[4] = 7508;
				
			}	
			else if (reportId == 11009)
			{
				tableKey = "ACLS_ID";
				mgmtIds[0] = 6052;
				mgmtIds[3] = 6051;				
			} 
		}

	
}
