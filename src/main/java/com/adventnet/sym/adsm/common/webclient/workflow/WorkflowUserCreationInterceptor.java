/*
 * Clears the generated-password marker on one bulk user record. It finds the FcBulkUserSingleVals
 * row in the given DataObject that matches both the object index id and type, and when
 * PASSWORD_TYPE is "generatePassword" it sets it to null and updates the row there. Exceptions are
 * printed, not passed on.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;

public class WorkflowUserCreationInterceptor implements FcLayoutRhsConstants{
	
	public static void updateRandomPwdTypeForWorkFlow(DataObject dataObj, Long objectIndexId, Integer objectIndexType) {
		
		try{
		
		Criteria updateCriteria = new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_ID"),objectIndexId,0);
		updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_TYPE"),objectIndexType,0));
		Row objectDetailsRow = dataObj.getRow("FcBulkUserSingleVals",updateCriteria);
		String type = (String)objectDetailsRow.get("PASSWORD_TYPE");
        
		// Any other type, including null, leaves the row and DataObject unchanged.
		if(type!=null && type.equals("generatePassword")) {
			objectDetailsRow.set("PASSWORD_TYPE",null);
			dataObj.updateRow(objectDetailsRow);
		}
		}catch (DataAccessException e) {
	        e.printStackTrace();
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
		
	}
	
	
}
