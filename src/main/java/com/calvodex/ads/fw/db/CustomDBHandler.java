/*
 * Applies single-column updates listed in CustomDBUpdate.xml to database tables.
 * updateCustomDBChanges reads each CustomDBUpdateRow element's attributes, skips rows flagged for
 * cold start when the start is not cold, and passes the rest to updateValuesInDB, which builds an
 * equality criteria and updates the target column. Rows run in document order, and an exception
 * from any row stops the ones after it.
 */
package com.calvodex.ads.fw.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomDBHandler {

	private static Logger out = Logger.getLogger("ADSLogger");

	public static void updateCustomDBChanges(boolean isColdStart) throws Exception {
		
		String filePath = CommonUtil.getProductParamValue("CUSTOM_DB_UPDATE_FILE_PATH", "conf");
		String fileName = "CustomDBUpdate.xml";
		
		XMLHandler xmlHandler = new XMLHandler(filePath, fileName);
        // Only CustomDBUpdateRow elements are read; attributes with other names are ignored, and
        // absent ones stay null.
        NodeList nodeLists = xmlHandler.getRootElement().getElementsByTagName("CustomDBUpdateRow");
        
        for (int i = 0; i < nodeLists.getLength(); i++) {
            
            String tableName = null;
            String criteriaColumn = null;
            String criteriaValue = null;
            String targetColumn = null;
            String targetOldValue = null;
            String targetNewValue = null;
            boolean onlyOnColdStart = false;
            
            Node node = nodeLists.item(i);
            NamedNodeMap nodename = ((Element) node).getAttributes();
            for (int j = 0; j < nodename.getLength(); j++) {
                Attr attr = ((Attr) nodename.item(j));
                if (attr.getNodeName().equals("TABLE_NAME")) {
                    tableName = attr.getNodeValue();
                } else if (attr.getNodeName().equals("CRITERIA_COLUMN")) {
                	criteriaColumn = attr.getNodeValue();
                } else if (attr.getNodeName().equals("CRITERIA_VALUE")) {
                	criteriaValue = attr.getNodeValue();
                } else if (attr.getNodeName().equals("TARGET_COLUMN")) {
                	targetColumn = attr.getNodeValue();
                } else if (attr.getNodeName().equals("TARGET_NEW_VALUE")) {
                	targetNewValue = attr.getNodeValue();
                } else if (attr.getNodeName().equals("TARGET_OLD_VALUE")) {
                	targetOldValue = attr.getNodeValue();
                } else if (attr.getNodeName().equals("ONLY_ON_COLD_START")) {
                	// Boolean.valueOf yields true only for the text true in any letter case; any
                	// other value leaves the row applied on every start.
                	onlyOnColdStart = Boolean.valueOf(attr.getNodeValue());
                }
            }
            
            // Rows without the flag run on every start; flagged rows run only when isColdStart is
            // true.
            if(!onlyOnColdStart || (onlyOnColdStart && isColdStart)) {
            	updateValuesInDB(tableName, criteriaColumn, criteriaValue, targetColumn, targetNewValue, targetOldValue);
            }
        }
	}
	
	public static void updateValuesInDB(String tableName, String criteriaColumn, String criteriaValue, String targetColumn, String targetNewValue, String targetOldValue) throws Exception {
    	
        // When getUVHValues returns a value for the criteria text, that number replaces the text
        // in the criteria; otherwise the text is compared as given.
        Long uvhValue = DBUtil.getUVHValues(criteriaValue,null);
        criteriaValue = uvhValue!=null ? String.valueOf(uvhValue) : criteriaValue;

		Criteria cr = new Criteria(Column.getColumn(tableName, criteriaColumn), criteriaValue, QueryConstants.EQUAL, false);
		// With an old value given, a row is updated only while its target column still holds that
		// value, so rows already changed are left alone when the file is applied again.
		if(targetOldValue != null) {
			cr = cr.and(new Criteria(Column.getColumn(tableName, targetColumn), targetOldValue, QueryConstants.EQUAL, false));
		}
		
		// A failed update is only logged, so the remaining rows still run.
		if(!com.calvodex.ads.fw.common.db.DBUtil.updateColumn(tableName, cr, targetColumn, targetNewValue)) {
			out.log(Level.SEVERE, "Custom DB changes failed for: " + tableName + "|" + criteriaColumn + "|" + criteriaValue + "|" + targetColumn + "|" + targetNewValue);
		}
    }
}
