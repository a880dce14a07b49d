/*
 * Supplies the export framework with the items of a technician audit export. The first call to
 * getExportItems builds a list holding one table item, and later calls return that same cached
 * list. The table item wraps the audit rows from TechnicianAuditHandler in a configured data
 * source and labels its columns with the current user's selected fields.
 */
package com.calvodex.ads.fw.common.technicianaudit.export;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.technicianaudit.fields.TechnicianAuditFieldHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>
 * 
 * Class that stores the details for exporting the Technician Audit logs.
 * 
 *
 */

public class TechnicianAuditExportData extends ExportData
{
	private static final String TECHNICIAN_AUDIT_LOGS = "technician_audit.export.subtitle";
	
	private List<ExportItem> exportItems;

	@Override
	public List<ExportItem> getExportItems() throws Exception
	{
		if (exportItems == null) 
		{
			// The parameters stored under this export's id are what TechnicianAuditHandler uses to
			// pick the audit rows.
			JSONObject exportDetails = ObjectFactory.getInstance().getExportAdapter().getExportParams(getExportId());
			
			exportItems = new ArrayList<ExportItem>();
			exportItems.add(getTableDataExportItem(1, exportDetails));
		}
		
		return exportItems;
	}
	
	private ExportItem getTableDataExportItem(int id, JSONObject exportDetails) throws Exception
	{		
		ExportDataList technicianAuditDataList = TechnicianAuditHandler.getExportDataList(exportDetails);
		DataSource dataSource = (DataSource) ObjectFactory.getInstance().getImpl( "EXPORT_DATA_SOURCE_IMPL_CLASS", true );
		dataSource.init(id, getExportId(), technicianAuditDataList);
		
		// Headers come from the user running the export, and reading them creates that user's
		// default field row if none exists yet.
		String[] selectedFields = TechnicianAuditFieldHandler.getSelectedFields(UserHandler.getUserId());
		JSONObject headers = new JSONObject();
		
		for(int i=0; i<selectedFields.length; i++)
		{
			// Keys are 1-based positions as strings, so the selected fields username,time give
			// {"1":"username","2":"time"}.
			headers.put((i+1)+"", selectedFields[i]);
		}
		
		ExportItem exportItem = new ExportItem();
		exportItem.setDataSource(dataSource);
		exportItem.setTitle(I18N.getInstance().getBundle().handleGetObject(TECHNICIAN_AUDIT_LOGS).toString());
		exportItem.setType("ITEM_TABLE");
		exportItem.setParams(new JSONObject().put("headers", headers));
		
		return exportItem;
	}
}
