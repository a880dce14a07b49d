/*
 * Lists file servers or shares in the folder-selection explorer popup by overriding the table fill
 * of FolderSelectionDataSource. The resultType folder property picks the source: "SERVER" reads
 * the file server list, optionally filtered by operating system. "SHARE" reads subdirectories
 * under the folder's generation id and limits non-admin logins to their delegated shares. Each
 * result row becomes a path, display value and image, followed by one value per configured column.
 * Only computers are browsable.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class ShareSelectionDataSource extends FolderSelectionDataSource {
	
	@Override
	public void setTableData(PopupExplorerDataModel popupTableModel, String folderPath, Properties folderTypeProp, Boolean isRefresh) {
		ArrayList columns = popupTableModel.getColumnList();
		Criteria criteria = null;
		Long loginId = popupReqParams.getLoginId();
		String resultTableName = folderTypeProp.getProperty("resultTableName");
		String resultType = folderTypeProp.getProperty("resultType");
		int count = 0;
		DataObject dataObj = null;
		String fileServerType = popupReqParams.getFileServerType();
		// Any other resultType leaves count at 0, so the model gets an empty table.
		if (resultType.equals("SERVER")) {
			criteria = getFileServerCriteria(columns, resultTableName);
			// A fileServerType other than "server" narrows results by operating system; a type X
			// becomes the LIKE pattern "*X*".
			if((fileServerType != null) && !fileServerType.equalsIgnoreCase("server")){
				Criteria c = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), "*" + fileServerType + "*", QueryConstants.LIKE);
				criteria = (criteria != null) ? criteria.and(c) : c;
			}
			count = ManageFileServerList.getFileServerCount(criteria, resultTableName);
			dataObj = ManageFileServerList.getFileServerList(popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria, resultTableName);
		} 
		else if (resultType.equals("SHARE")) {
			criteria = getCriteria(columns);
			String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
			// The count and the page query below both use this generation id, so they read the
			// same listing.
			Long generationId = FileServerMgmtHandler.getFolderGenerationId(domainName, loginId, folderPath, resultType, popupReqParams.getSessionId(), isRefresh);
			// Only ShareResult_ tables are restricted, and only for non-admin logins; a null share
			// list adds no filter.
			if (resultTableName.startsWith("ShareResult_") && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				String[] shareList = FileServerMgmtHandler.getDelegatedSharesForTech(loginId, folderPath);
				if (shareList != null) {
					Criteria shareCri = new Criteria(Column.getColumn(resultTableName, "FOLDER_PATH"), shareList, QueryConstants.IN);
					criteria = (criteria != null) ? criteria.and(shareCri) : shareCri;
				}
			}
			count = FileServerMgmtHandler.getSubDirectoryCount(generationId, criteria, resultTableName);
			dataObj = FileServerMgmtHandler.getSubDirectoryList(generationId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria, resultTableName);
			
		}
		
		HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
		HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
		HashMap imageColumnMap = popupTableModel.getImageColumnMap();
		ArrayList tableData = new ArrayList();
		// With no results, the rows are not read at all.
		if (count > 0) {
			try {
				Iterator it = dataObj.getRows(resultTableName);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					ArrayList tableRow = new ArrayList();
					String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
					String path = (String) r.get(columnName);
					columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
					String uniqueDisplayColumnValue = (String) r.get(columnName);
					// Server rows whose path is missing or "-" fall back to the display value,
					// unless that value is also "-". A null display value would throw here.
					if ((path == null || path.equals("-")) && !uniqueDisplayColumnValue.equals("-") && resultType.equalsIgnoreCase("SERVER")) {
						path = uniqueDisplayColumnValue;
					}
					if (resultType.equalsIgnoreCase("SERVER")) {
						// Server paths get a two-backslash UNC prefix; for example, "fs01" becomes
						// "\\fs01".
						path = "\\\\" + path;
					}
					// The row layout is positional: path, display value and image, then each
					// column in getColumnList order.
					tableRow.add(path);
					tableRow.add(uniqueDisplayColumnValue);
					columnName = (String) imageColumnMap.get("COLUMN_NAME");
					String imageColumn = (String) r.get(columnName);
					tableRow.add(imageColumn);
					for (int index = 0; index < columns.size(); index++) {
						HashMap mapDetails = (HashMap) columns.get(index);
						columnName = (String) mapDetails.get("COLUMN_NAME");
						Object value = r.get(columnName);
						if ((value != null) && columnName.equalsIgnoreCase("MODIFIED_TIME")) {
							// MODIFIED_TIME is stored as a Long file time and converted to a date
							// for this login.
							value = DateTimeUtil.getDateFromFileTime((Long) value, loginId);
						}
						tableRow.add(value);
					}
					tableData.add(tableRow);
				}
			} catch (DataAccessException e) {
				// A read failure keeps the rows built so far, and the count is still set from the
				// count query.
				e.printStackTrace();
			}
		}
		popupTableModel.setTableData(tableData);
		popupTableModel.setTotalResultCount(count);
	}
	
	/**
	 * Only "computer" entries can be opened to browse further.
	 */
	@Override
	public void setBrowsable(PopupExplorerDataModel popupTableModel) {
		ArrayList<String> browsableTypes = new ArrayList<String>();
		browsableTypes.add("computer");
		popupTableModel.setBrowsableTypes(browsableTypes);
	}
}
