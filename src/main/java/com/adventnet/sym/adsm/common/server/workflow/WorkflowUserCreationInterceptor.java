/*
 * Adjusts how a new user's password is to be set during workflow user creation.
 * updateRandomPwdTypeForWorkFlow finds the FcBulkUserSingleVals row for one object index id and
 * type in a given DataObject, and clears its PASSWORD_TYPE when that value is "generatePassword".
 * updatePwdTypeFlag walks the submitted form fields and changes the password component's generate
 * and own flags when a password string was typed in. The two methods share no state and can be
 * called in either order.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;

import java.util.ArrayList;
import java.util.Enumeration;

public class WorkflowUserCreationInterceptor implements FcLayoutRhsConstants {
    
    public static void updateRandomPwdTypeForWorkFlow(DataObject dataObj, Long objectIndexId, Integer objectIndexType) {
    	try{
	    	 Criteria updateCriteria = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
	    	 updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), objectIndexType, QueryConstants.EQUAL));
			 Row objectDetailsRow = dataObj.getRow("FcBulkUserSingleVals",updateCriteria);
			 String type=(String) objectDetailsRow.get("PASSWORD_TYPE");
			 if(type!=null && type.equals("generatePassword")){
				 // Only the exact value "generatePassword" is cleared, and the match is
				 // case-sensitive. A null or any other type leaves the row unchanged.
				 objectDetailsRow.set("PASSWORD_TYPE", null);
				 // The change is made only in dataObj; nothing here writes to the database, so the
				 // caller must persist dataObj afterwards.
				 dataObj.updateRow(objectDetailsRow);
			 }
	  }catch (DataAccessException e){
		  e.printStackTrace();
	  }catch(Exception e){
		  e.printStackTrace();
	  }
 }
    public static void updatePwdTypeFlag(FcFormDataContainer fromClientData) {
    	
    	Enumeration<FcLayoutField> e = fromClientData.elements();
    	while(e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();
			ArrayList<FcAttributes> fcAttributeList=fcLayoutField.getFcAttributeList();
			if(fcAttributeList!= null){
				for(FcAttributes fcAttribute:fcAttributeList){
					String attributeName= fcAttribute.getAttribLdapName();
					fcAttribute.getAttribValue();
					// The attribute name match ignores case. A field with several passwordType
					// attributes runs the check once for each match.
					if(attributeName.equalsIgnoreCase("passwordType")){
						    // The cast assumes the field holding the passwordType attribute has an
						    // FcPassword component. Any other component throws ClassCastException,
						    // which this method does not catch.
						    FcPassword fcpwd=(FcPassword) fcLayoutField.getIComponent();
							// Example: generate=2, own=0 and password "abc" become generate=1,
							// own=2. An empty string or any other flag pair leaves the component
							// as it is.
							if(fcpwd.getGeneratePassword().intValue()==2 && fcpwd.getOwnPassword().intValue()==0 && !fcpwd.getPasswordString().equals("") ){
								 fcpwd.setGeneratePassword(1);
								 fcpwd.setOwnPassword(2);
							}
					}
				}
			}
    	}
    }
}
