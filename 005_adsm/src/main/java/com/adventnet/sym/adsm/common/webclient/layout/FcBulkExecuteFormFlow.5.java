package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants
{

	public static String[] mandatoryColumnNames = {"DISTINGUISHED_NAME",
											"USER_ACCOUNT_CONTROL",
											"PASSWORD_LAST_SET",
											"EXCH_VERSION",
											"LEGACY_EXCHANGE_DN",
											"IS_LYNC_ENABLED",
											"LYNC_SERVER"};

	public static String[] mandatoryLdapNames = {"distinguishedName",
			"userAccountControl",
			"pwdLastSet",
			"msExchVersion",
			"legacyExchangeDN",
			"msRTCSIP-UserEnabled",
			"msRTCSIP-PrimaryHomeServer"};

	/**
	 * Adds one FcBulkUserMandatoryVals row for the object, taking the first value of each
	 * mandatory LDAP attribute found in valuesList; attributes that are missing leave their column
	 * unset.
	 */
	public static void fillMandatoryValues(DataObject dataObj, Long objectIndexId, Properties valuesList)
	{
		try{
			Row row = new Row("FcBulkUserMandatoryVals");
			row.set("OBJECT_INDEX_ID", objectIndexId);
			// mandatoryColumnNames and mandatoryLdapNames are matched by index, so both arrays
			// must stay the same length and in the same order.
			for(int i=0; i < mandatoryColumnNames.length; i++){
				ArrayList attribValueList = (ArrayList)valuesList.get(mandatoryLdapNames[i]);
				if(attribValueList != null){
					// Only the first value is stored; an empty list would throw here, and the
					// catch then drops the whole row.
					row.set(mandatoryColumnNames[i], (String)attribValueList.get(0));
				}
			}
			dataObj.addRow(row);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Builds the reverse mapping: each non-null stored column is returned under its LDAP name as a
	 * one-element ArrayList, the same shape fillMandatoryValues reads.
	 */
	public static Properties getMandatoryValuesFromDB(Long objectIndexId)
	{
		Properties valuesList = new Properties();
		try{
			Criteria crit = new Criteria(Column.getColumn("FcBulkUserMandatoryVals", "OBJECT_INDEX_ID"), objectIndexId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("FcBulkUserMandatoryVals", crit);
			// No stored row gives an empty Properties, and so does any exception.
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow("FcBulkUserMandatoryVals");
				for(int i=0; i < mandatoryColumnNames.length; i++){
					ArrayList attribValueList = new ArrayList();
					if(row.get(mandatoryColumnNames[i]) != null){
						attribValueList.add((String)row.get(mandatoryColumnNames[i]));
						valuesList.put(mandatoryLdapNames[i], attribValueList);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return valuesList;
	}

	/**
	 * Sorts the header attributes into unauthorized, hidden and read-only lists and adds one error
	 * object to errorMsgArray for each list that is not empty.
	 */
	public static void fillAuthorizationData(HttpServletRequest request, FcFormDataContainer resultContainerForAuth, 
			List <String> keyLdapNameList, Long templateCategoryId, String domainName, Vector headerVector,
			                                        boolean checkAuthorization, AdventNetResourceBundle rb, JSONArray errorMsgArray) throws Exception
	{
		ArrayList<String> nonAvailableLdapList = new ArrayList();
		ArrayList<String> unAuthorizedLdapNameList = new ArrayList();
		ArrayList<String> hiddenLdapNameList = new ArrayList();
		ArrayList<String> readOnlyLdapNameList = new ArrayList();

		isAuthorizedHeaders(resultContainerForAuth, headerVector, templateCategoryId, nonAvailableLdapList, unAuthorizedLdapNameList, hiddenLdapNameList, readOnlyLdapNameList, keyLdapNameList, checkAuthorization);
		// Attributes not found among the layout headers are then checked as custom fields, which
		// may add to the unauthorized list.
		if (nonAvailableLdapList.size() > 0) {
			isAuthorizedCustomFields(request,rb,domainName,templateCategoryId,nonAvailableLdapList, unAuthorizedLdapNameList, keyLdapNameList);
		}


		if (!unAuthorizedLdapNameList.isEmpty())
		{
			StringBuilder unAuthorizedLdapNameStr = new StringBuilder();
			// The names are joined with ", "; for example a and b give "a, b", which is used both
			// as the message argument and as "values".
			for (int i = 0; i < unAuthorizedLdapNameList.size(); i++) {
				String ldapName = unAuthorizedLdapNameList.get(i);
				if (i != 0) {
					unAuthorizedLdapNameStr.append(", ");
				}
				unAuthorizedLdapNameStr.append(ldapName);
			}
			String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized"), unAuthorizedLdapNameStr.toString());
			JSONObject errorMsgObject = new JSONObject();
			errorMsgObject.put("error", "Attributes_Not_Authorized");
			errorMsgObject.put("values", unAuthorizedLdapNameStr.toString());
			errorMsgObject.put("errorMsg", errorMsg);
			errorMsgArray.put(errorMsgObject);
		}

		if (!hiddenLdapNameList.isEmpty())
		{
			StringBuilder hiddenLdapNameStr = new StringBuilder();
			for (int i = 0; i < hiddenLdapNameList.size(); i++) {
				String ldapName = hiddenLdapNameList.get(i);
				if (i != 0) {
					hiddenLdapNameStr.append(", ");
				}
				hiddenLdapNameStr.append(ldapName);
			}
			String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden"), hiddenLdapNameStr.toString());
			JSONObject errorMsgObject = new JSONObject();
			errorMsgObject.put("error", "Attributes_hidden");
			errorMsgObject.put("values", hiddenLdapNameStr.toString());
			errorMsgObject.put("errorMsg", errorMsg);
			errorMsgArray.put(errorMsgObject);
		}

		if (!readOnlyLdapNameList.isEmpty()) {
			StringBuilder readOnlyLdapNameStr = new StringBuilder();
			for (int i = 0; i < readOnlyLdapNameList.size(); i++) {
				String ldapName = readOnlyLdapNameList.get(i);
				if (i != 0) {
					readOnlyLdapNameStr.append(", ");
				}
				readOnlyLdapNameStr.append(ldapName);
			}
			String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only"), readOnlyLdapNameStr.toString());
			JSONObject errorMsgObject = new JSONObject();
			errorMsgObject.put("error", "Read-Only");
			errorMsgObject.put("values", readOnlyLdapNameStr.toString());
			errorMsgObject.put("errorMsg", errorMsg);
			errorMsgArray.put(errorMsgObject);
		}

	}

	
	/**
	 * All three deletes match any of the given ids combined with any of the given types, using
	 * criteria comparator 8 on both columns.
	 */
	public static void deleteObjectIndexDetails(Long[] objectIndexId,Integer[] objectIndexType, Long templateCategoryId) throws Exception{
		
		// delete row in single value table
		String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
		Criteria criteria = new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_ID"),objectIndexId,8);
		criteria = criteria.and(new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"),objectIndexType,8));
		CommonUtil.getPersistence().delete(criteria);
		
		// delete row in multiValue tables
		String[] multiValueTables = FcLayoutUtil.getFcBulkMultiValuesTables(templateCategoryId);
		// Every multi value table of the category is cleared in the same way.
		for (int i = 0; i < multiValueTables.length; i++) {
			Criteria criteria2 = new Criteria(Column.getColumn(multiValueTables[i], "OBJECT_INDEX_ID"),objectIndexId,8);
			criteria2 = criteria2.and(new Criteria(Column.getColumn(multiValueTables[i], "OBJECT_INDEX_TYPE"),objectIndexType,8));
			CommonUtil.getPersistence().delete(criteria2);
		}
		
		// delete row in customattribute table
		String customAttrValsTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
		criteria = new Criteria(Column.getColumn(customAttrValsTableName, "OBJECT_INDEX_ID"),objectIndexId,8);
		criteria = criteria.and(new Criteria(Column.getColumn(customAttrValsTableName, "OBJECT_INDEX_TYPE"),objectIndexType,8));
		CommonUtil.getPersistence().delete(criteria);
	}

	public static void updateContainer(Long[] objectIndexId,Integer[] objectIndexType, DataObject dataObj, Long objectCreationId) throws Exception{
		// An empty dataObj means nothing was generated, so the stored container is not changed.
		if(!dataObj.isEmpty()){
			Criteria criteria = new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_ID"),objectIndexId,8);
			criteria = criteria.and(new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_TYPE"),objectIndexType,8));
			Iterator it = dataObj.getRows("FcBulkUserSelectContainerVals", criteria);
			HashSet<String> containers = new HashSet<String>();
			String selectedContainer = "";
			String containerGUID = "";
			while(it.hasNext()){
				Row row = (Row)it.next();
				String container = (String)row.get("OU_NAME");
				String guid = (String)row.get("OBJECT_GUID");
				containers.add(container);
				selectedContainer = container;
				containerGUID = guid;
			}
			// No matching container rows means the creation details are left untouched.
			if(containers.isEmpty()){
				return;
			}
			criteria = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"),objectCreationId,0);
			UpdateQuery updateQuery = new UpdateQueryImpl("FcBulkObjectCreationDetails");
			// With more than one distinct container among the rows, an empty name and a null GUID
			// are stored; with one, the last row's name and GUID are kept.
			if(containers.size()>1){
				selectedContainer = ""; // more than one container: no single container is stored
				containerGUID = null;
			}
			updateQuery.setUpdateColumn("CONTAINER_NAME", selectedContainer);
			updateQuery.setUpdateColumn("CONTAINER_GUID", containerGUID);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		}
	}

	/**
	 * Moves every object of this creation that was on oldLayoutId to the bean's default layout and
	 * rebuilds its result data.
	 */
	public static boolean applyTemplateForBulkObjects(HttpServletRequest request, Long oldLayoutId, FcBulkExecuteFormBean fcBulkExecuteFormBean)
	{
		boolean returnValue = false;
		try {
			HttpSession session = request.getSession();
			Locale locale = request.getLocale();

			Long objectCreationId  = fcBulkExecuteFormBean.getObjectCreationId();
			String domainName      = fcBulkExecuteFormBean.getDomainName();
			Long templateCategoryId  = fcBulkExecuteFormBean.getTemplateCategoryId();
			Hashtable dpValues       = fcBulkExecuteFormBean.getDPValues();
			Long selectedLayoutId  = fcBulkExecuteFormBean.getDefaultLayoutId();
			Long loginId           = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectCreationDetails"));
			query.addJoin(new Join("FcBulkObjectCreationDetails", "FcBulkObjectIndexDetails", new String[]{"OBJECT_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"}, 2));
			query.setCriteria(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0));
       		    	query.addSelectColumn(Column.getColumn(null,"*"));
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get(query);
			Iterator it = objectIndexDetailsDO.getRows("FcBulkObjectIndexDetails");
			if(!objectIndexDetailsDO.isEmpty()){
	                        ArrayList<Long> objectIndexIdList = new ArrayList<Long>();
	                        while(it.hasNext()){
					Row row = (Row)it.next();
					Long layoutId = (Long)row.get("LAYOUT_ID");
					// Only objects still on the old layout are moved to the new one and
					// regenerated; layoutId must be non-null for each index row or equals throws.
					if(layoutId.equals(oldLayoutId)){
						objectIndexIdList.add((Long)row.get("OBJECT_INDEX_ID"));
						row.set("LAYOUT_ID",selectedLayoutId);
                        objectIndexDetailsDO.updateRow(row);
					}
	                        }
                    // The creation details row is set to the new layout even when no index row
                    // matched, so objectIndexIdArr may be empty.
                    Row row = objectIndexDetailsDO.getRow("FcBulkObjectCreationDetails");
                    row.set("LAYOUT_ID", selectedLayoutId);
                    objectIndexDetailsDO.updateRow(row);
	                        Long[] objectIndexIdArr = new Long[objectIndexIdList.size()];
	                        objectIndexIdList.toArray(objectIndexIdArr);
		    		boolean checkAuthorization = true;
		    		// In workflow mode attribute authorization is not checked.
		    		if (fcBulkExecuteFormBean.getIsWorkFlowMode()) {
		    			checkAuthorization = false;
		    		}

		    		// Regenerating result data for modification
		    		if (fcBulkExecuteFormBean.getIsMgmtModification()) {
		    			updateResultDataForBulkModification(request, fcBulkExecuteFormBean.getDefaultLayoutId(), 
			    				fcBulkExecuteFormBean, objectIndexIdArr, loginId, rb, true);
		    		}
		    		else {

                    		generateResultDataForBulk(request,objectCreationId,objectIndexIdArr,FcExecuteActionConstants.resultDataId,
		    				domainName,templateCategoryId,loginId, rb, selectedLayoutId, dpValues, checkAuthorization, null);
		    		}

						// The layout changes are stored only after the result data has been
						// regenerated; because the regeneration catches its own exceptions, this
						// update runs even if that step failed.
						CommonUtil.getPersistence().update(objectIndexDetailsDO);
			}
			// True means no exception reached this method; it is also true when no rows matched
			// the creation id.
			returnValue = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Same as the bean-based variant, but the values come from a parameter table and there is no
	 * modification path.
	 */
	public static boolean applyTemplateForBulkObjects(HttpServletRequest request, Long oldLayoutId, Hashtable fcBulkExecuteParams)
	{
		boolean returnValue = false;
		try {
			HttpSession session = request.getSession();
			Locale locale = request.getLocale();

			Long objectCreationId = (Long) fcBulkExecuteParams.get("objectCreationId");
			String domainName = (String) fcBulkExecuteParams.get("domainName");
			Long templateCategoryId = (Long) fcBulkExecuteParams.get("templateCategoryId");
			Hashtable dpValues = (Hashtable) fcBulkExecuteParams.get("dpValues");
			Long selectedLayoutId = (Long) fcBulkExecuteParams.get("selectedLayoutId");
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectCreationDetails"));
			query.addJoin(new Join("FcBulkObjectCreationDetails", "FcBulkObjectIndexDetails",
					new String[]{"OBJECT_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"},
					2));
			query.setCriteria(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"),
					objectCreationId, 0));
			query.addSelectColumn(Column.getColumn(null,"*"));
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get(query);
			Iterator it = objectIndexDetailsDO.getRows("FcBulkObjectIndexDetails");
			if(!objectIndexDetailsDO.isEmpty()){
				ArrayList<Long> objectIndexIdList = new ArrayList<Long>();
				while(it.hasNext()){
					Row row = (Row)it.next();
					Long layoutId = (Long)row.get("LAYOUT_ID");
					if(layoutId.equals(oldLayoutId)){
						objectIndexIdList.add((Long)row.get("OBJECT_INDEX_ID"));
						row.set("LAYOUT_ID",selectedLayoutId);
						objectIndexDetailsDO.updateRow(row);
					}
				}
				Row row = objectIndexDetailsDO.getRow("FcBulkObjectCreationDetails");
				row.set("LAYOUT_ID", selectedLayoutId);
				objectIndexDetailsDO.updateRow(row);
				Long[] objectIndexIdArr = new Long[objectIndexIdList.size()];
				objectIndexIdList.toArray(objectIndexIdArr);
				// The isWorkflowMode entry must be present, or unboxing the null throws and the
				// method returns false.
				boolean checkAuthorization = !(Boolean)fcBulkExecuteParams.get("isWorkflowMode");

				generateResultDataForBulk(request,objectCreationId,objectIndexIdArr,FcExecuteActionConstants.resultDataId,
						domainName,templateCategoryId,loginId, rb, selectedLayoutId, dpValues, checkAuthorization, null);

				// Stored after regeneration, as in the bean-based variant.
				CommonUtil.getPersistence().update(objectIndexDetailsDO);
			}
			returnValue = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Builds result rows for every given object into one DataObject, then replaces that object's
	 * stored rows with them.
	 */
	public static void generateResultDataForBulk(HttpServletRequest request, Long objectCreationId,Long [] objectIndexId, Integer objectIndexType,
                                                String domainName, Long templateCategoryId,Long loginId, AdventNetResourceBundle rb,
                                                Long layoutId, Hashtable dpValues, boolean checkAuthorization, JSONArray selectedIamAppsJsonArray) 
	{
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            FcLayout fcLayout = new FcLayout(layoutId,rb,domainName);
            FcFormDataContainer resultDataContainer = new FcFormDataContainer();
            resultDataContainer.init(fcLayout);

			// Domain specific field values are set only when the layout has no domain name
			if (FcLayoutViewHandler.isDomainNameEmpty(layoutId)) {
				FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, resultDataContainer, domainName, rb, loginId,templateCategoryId);
			}
            
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            Long actionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
            Properties domainDetProp = new Properties();
            domainDetProp.put("domainName",domainName);
            domainDetProp.put("domainDNSName",DomainHandler.getDomainDNSName(domainName));
            domainDetProp.put("loginId",loginId);
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			FcFormDataContainer defaultFormDataContainer = new FcFormDataContainer();
			Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE); 
			FcLayout defaultLayout = new FcLayout(defaultLayoutId,rb,domainName);
			defaultFormDataContainer.init(defaultLayout);
			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, defaultFormDataContainer, domainName, rb, loginId,templateCategoryId);
			// The default container is prepared once here and then cloned for each object, which
			// avoids repeating the layout and domain lookups.
			iMgmtHandler.updateFieldsAttributes(defaultFormDataContainer);
			JSONObject defaultLayoutJsonObject = defaultLayout.serializeToJsonObject();

			// The default layout is restored from its serialized form before each further object

			FcFormDataContainer defaultFormDataContainerClone;
            for(int index=0; index<objectIndexId.length; index++) {
            	if (index > 0) {
            		// Every pass past the first restores the default layout from the JSON taken
            		// before the loop, so changes a previous object made to the shared layout do
            		// not leak into the next one.
            		defaultLayout.init(defaultLayoutJsonObject);
            	}

            	// Each object works on its own clone of the default container and of the result
            	// container, so per-object values never build up across iterations.
            	defaultFormDataContainerClone = defaultFormDataContainer.clone();
            	iMgmtHandler.updateFieldsAttributes(defaultFormDataContainerClone);

            	// compareTo against zero is used rather than equals; templateCategoryId must not
            	// be null or this throws, which the outer catch swallows.
            	if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
            		generateResultDataForBulkModify(request,objectCreationId, objectIndexId[index], objectIndexType,domainName,templateCategoryId,loginId, rb, layoutId, dpValues, resultDataContainer.clone(), actionId, dataObj, domainDetProp, iMgmtHandler, defaultFormDataContainerClone, fcLayout, checkAuthorization);
            	}
            	else {
            		generateResultDataForBulk(request,objectCreationId,objectIndexId[index],objectIndexType,domainName,templateCategoryId,loginId, rb, layoutId, dpValues, resultDataContainer.clone(), actionId, dataObj, domainDetProp, iMgmtHandler, defaultFormDataContainerClone, fcLayout, checkAuthorization, selectedIamAppsJsonArray);
            	}
            }

			// Clears the earlier rows of these objects from the single value, multi value and
			// custom attribute tables before the new rows in dataObj are added, so each object
			// keeps one set of result data.
			deleteObjectIndexDetails(objectIndexId, new Integer[] {objectIndexType}, templateCategoryId);

            // Runs before the add, while dataObj still holds the container rows gathered in the
            // loop; the rows read here are the freshly built ones for these objects only.
            updateContainer(objectIndexId, new Integer[] {objectIndexType}, dataObj, objectCreationId);

            // One add writes the result rows of every object at once; an exception in any earlier
            // step skips it, and the exception is only printed, never passed on.
            CommonUtil.getPersistence().add(dataObj);
		}
		catch(Exception ex) {
	        ex.printStackTrace();
		}
	}

}
