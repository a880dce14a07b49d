package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcSelectContainer;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants
{
	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, ArrayList objectIndexIdList, String domainName, Long loginId, AdventNetResourceBundle rb, int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues, ArrayList csvLdapNamesList, boolean isMgmtModify)
	{
		JSONArray objectDetailsArray = new JSONArray();
		boolean isADOptionSelected = false;
		try
		{
			SelectQuery query=new SelectQueryImpl(new Table("FcBulkObjectIndexDetails"));
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);
			if(objectIndexIdList!=null && objectIndexIdList.size()>0)
			{
				crit = crit.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), objectIndexIdList.toArray(), QueryConstants.IN));
			}
			query.setCriteria(crit);
			// A non-index sort column is applied first and OBJECT_INDEX_ID always follows as a
			// tiebreaker, so paging with setRange stays stable. VALIDATION_STATUS_MESSAGE is the
			// only column sorted descending.
			if(sortColumn!=null && !sortColumn.equalsIgnoreCase("OBJECT_INDEX_ID"))
			{
				query.addSortColumn(new SortColumn("FcBulkObjectIndexDetails", sortColumn, !sortColumn.equalsIgnoreCase("VALIDATION_STATUS_MESSAGE")));
			}
			query.addSortColumn(new SortColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID",true));
			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "*"));
			// A startIndex of -1 means no paging, and all matching rows are returned.
			if(startIndex!=-1)
			{
				query.setRange(new Range(startIndex, range));
			}
			DataObject objectIndexDetailsDO=CommonUtil.getPersistence().get(query);
			if(objectIndexDetailsDO.isEmpty())
			{
				return objectDetailsArray;
			}
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);	
			if(defaultLayoutId==null)
			{
				defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
			}
			FcLayout defaultFcLayout=null;
			FcFormDataContainer defaultDataContainer=null;
			FcFormDataContainer defaultDataContainerForUserData = null;
			// Only a positive id builds the default layout. Otherwise defaultFcLayout stays null,
			// and a row whose LAYOUT_ID equals that id would fail at the clone below.
			if(defaultLayoutId>0)
			{
				defaultFcLayout=new FcLayout(defaultLayoutId,rb,domainName);
				defaultDataContainer=new FcFormDataContainer();
				defaultDataContainer.init(defaultFcLayout);
				FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,defaultDataContainer,domainName,rb,loginId,templateCategoryId);
				defaultDataContainerForUserData = defaultDataContainer.clone();
				iMgmtHandler.updateFieldsAttributes(defaultDataContainerForUserData);
			}
			final HashMap<Long,FcLayout> layoutIdVsLayout = new HashMap<Long,FcLayout>();
			final TreeMap<Long, Integer> layoutCache=new TreeMap<Long, Integer>();
			// Orders layout ids by their access count in layoutCache, highest first, so lastKey()
			// is the least used layout. Ids with equal counts compare as equal and collapse into
			// one key here.
			TreeMap<Long, Integer> sortedLayoutCache=new TreeMap<Long, Integer>(new Comparator<Long>()
			{
				public int compare(Long key1, Long key2) {
					try 
					{
						return layoutCache.get(key2).compareTo(layoutCache.get(key1));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return 0;
				}
			});
			Iterator it = objectIndexDetailsDO.get("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID");
			// The array is sized from the rows just fetched. These ids drive the single batched
			// lookup of user data and result data for the whole page.
			Long[] objectIndexIds = new Long[objectIndexDetailsDO.size("FcBulkObjectIndexDetails")];
			int count=0;
			while(it.hasNext())
			{
				objectIndexIds[count++]=(Long) it.next();
			}
			// The result is keyed as "<objectIndexId>_<dataId>". For example, object 42 with
			// userDataId gives "42_" followed by that constant.
			Hashtable dataObjects=FcExecuteFormFlow.getObjectDetailsFromDB(objectIndexIds,new Integer[]{FcExecuteActionConstants.userDataId,FcExecuteActionConstants.resultDataId},templateCategoryId);
			it = objectIndexDetailsDO.getRows("FcBulkObjectIndexDetails");
			boolean isTemplateNameAvailable = false;
			final HashSet<String> ouNameList = new HashSet<String>();
			String ouName = null;
			while(it.hasNext())
			{
				JSONObject objectDetailsObj = new JSONObject();
				Row objectIndexRow = (Row) it.next();
				Long objectIndexId = (Long) objectIndexRow.get("OBJECT_INDEX_ID");			
				Long layoutId = (Long) objectIndexRow.get("LAYOUT_ID");			
				String objectGuid = objectIndexRow.get("OBJECT_GUID") == null ? "" : (String) objectIndexRow.get("OBJECT_GUID");			
				String validationStatusMsg = objectIndexRow.get("VALIDATION_STATUS_MESSAGE") == null ? "" : (String) objectIndexRow.get("VALIDATION_STATUS_MESSAGE");			
				String creationMessage = objectIndexRow.get("CREATION_MESSAGE") == null ? "" : (String) objectIndexRow.get("CREATION_MESSAGE");
				FcLayout objectLayout=null;
				FcFormDataContainer objectDataContainer=null;
				FcFormDataContainer objectDataContainerForUserData = null;
				if(layoutId.equals(defaultLayoutId))
				{
					// The default layout and its user-data container are cloned per row, but
					// defaultDataContainer is shared by every row that uses the default layout.
					objectLayout=defaultFcLayout.clone();
					objectDataContainer=defaultDataContainer;
					objectDataContainerForUserData = defaultDataContainerForUserData.clone();
					iMgmtHandler.updateFieldsAttributes(objectDataContainerForUserData);
					FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,objectDataContainerForUserData,domainName,rb,loginId,templateCategoryId);
				}
				else
				{
					if(layoutCache.containsKey(layoutId))
					{
						objectLayout=layoutIdVsLayout.get(layoutId).clone();
						Integer accessedCount=layoutCache.get(layoutId);
						layoutCache.put(layoutId, accessedCount + 1);
					}
					else
					{
						// Keep at most three non-default layouts cached; evict the least used one
						if(layoutIdVsLayout.size()==3)
						{
							Long leastUsedLayout=sortedLayoutCache.lastKey();
							layoutCache.remove(leastUsedLayout);
							layoutIdVsLayout.remove(leastUsedLayout);
							// The sorted view is emptied and then rebuilt from layoutCache. Its
							// comparator reads live counts, so entries left over from before the
							// counts changed would no longer be in order.
							sortedLayoutCache.clear();
						}
						objectLayout=new FcLayout(layoutId,rb,domainName);
						layoutCache.put(layoutId, 1);
						layoutIdVsLayout.put(layoutId,objectLayout);
						// The cached instance stays untouched and each row works on its own clone,
						// so per-object values never leak into the next row that uses the same
						// layout.
						objectLayout = objectLayout.clone();
					}
					// Rebuilt after every non-default row so that the eviction step above sees the
					// current counts.
					sortedLayoutCache.putAll(layoutCache);
					objectDataContainer=new FcFormDataContainer();
					objectDataContainer.init(objectLayout);			
					setAdventNetResourceBundle(objectDataContainer, rb);
					objectDataContainerForUserData=objectDataContainer.clone();
					if(FcLayoutViewHandler.isDomainNameEmpty(layoutId))
					{
						FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,objectDataContainer,domainName,rb,loginId,templateCategoryId);
						FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,objectDataContainerForUserData,domainName,rb,loginId,templateCategoryId);
					}
					iMgmtHandler.updateFieldsAttributes(objectDataContainer);
					iMgmtHandler.updateFieldsAttributes(objectDataContainerForUserData);
					isTemplateNameAvailable = true;
				}
				
				ArrayList csvLdapNames = null;
				boolean csvImportOnly = isMgmtModify;
				if(fcBulkExecuteFormBean!=null)
				{
					csvLdapNames = fcBulkExecuteFormBean.getCsvLdapNames();
					if(fcBulkExecuteFormBean.getIsMgmtModification() && !fcBulkExecuteFormBean.IsImportAndValidate())
					{
						csvImportOnly = true;
					}
				}
				else if(csvLdapNamesList!=null)
				{
					csvLdapNames = new ArrayList(csvLdapNamesList);
				}
				Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
				boolean isModifyObject = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
				if(isOUDelegation)
				{
					FcExecuteFormFlow.setTemplateDataFlags(objectDataContainer,isModifyObject);
				}
				FcFormDataContainer userDataContainer = getSingleObjUserDataContainer(objectIndexId, templateCategoryId, objectDataContainerForUserData, (DataObject) dataObjects.get(objectIndexId+"_" +FcExecuteActionConstants.userDataId), domainName, loginId, rb,dpValues,csvLdapNames);
				FcFormDataContainer resultDataContainer = getSingleObjResultDataContainer(objectIndexId,templateCategoryId,domainName,loginId,rb,objectDataContainer,userDataContainer,objectLayout, (DataObject) dataObjects.get(objectIndexId+"_" +FcExecuteActionConstants.resultDataId),authObject,parentactionId,checkAuthorization,dpValues,csvLdapNames,csvImportOnly);	
				
				// Once any row reports an Active Directory selection, later rows are no longer
				// checked.
				if(!isADOptionSelected)
				{
					isADOptionSelected = isADOptionSelected((DataObject) dataObjects.get(objectIndexId+"_" +FcExecuteActionConstants.resultDataId));
				}
				// The first creation-container field present wins, in the order user, group,
				// computer, contact.
				Long ouFieldId = null;
				if(resultDataContainer.get(FcExecuteActionConstants.USER_CREATION_CONTAINER_FIELD_ID) != null)
				{
					ouFieldId = FcExecuteActionConstants.USER_CREATION_CONTAINER_FIELD_ID;
				}
				else if(resultDataContainer.get(FcExecuteActionConstants.GROUP_CREATION_CONTAINER_FIELD_ID) != null)
				{
					ouFieldId = FcExecuteActionConstants.GROUP_CREATION_CONTAINER_FIELD_ID;
				}
				else if(resultDataContainer.get(FcExecuteActionConstants.COMPUTER_CREATION_CONTAINER_FIELD_ID) != null)
				{
					ouFieldId = FcExecuteActionConstants.COMPUTER_CREATION_CONTAINER_FIELD_ID;
				}
				else if(resultDataContainer.get(FcExecuteActionConstants.CONTACT_CREATION_CONTAINER_FIELD_ID) != null)
				{
					ouFieldId = FcExecuteActionConstants.CONTACT_CREATION_CONTAINER_FIELD_ID;
				}	
				if(ouFieldId!=null)
				{
					FcLayoutField ouField = (FcLayoutField) resultDataContainer.get(ouFieldId);
					FcSelectContainer container = (FcSelectContainer) ouField.getIComponent();
					ouName = container.getDn();
					// An OU is collected only when the user data does not set the container field
					// itself, that is, when it came from the layout default.
					if(userDataContainer.get(ouFieldId)==null && ouName!=null && !ouName.equals(""))
					{
						ouNameList.add(ouName);
					}
				}
				
				objectDetailsObj.put("objectIndexId", objectIndexId);
				objectDetailsObj.putOpt("userDataContainer",userDataContainer);
				objectDetailsObj.putOpt("objectDetails",resultDataContainer);
				objectDetailsObj.put("validationStatusMsg", validationStatusMsg);
				objectDetailsObj.put("creationMessage", creationMessage);
				objectDetailsObj.put("layoutId", layoutId);		
				objectDetailsObj.put("objectGuid", objectGuid);						
				objectDetailsArray.put(objectDetailsObj);
			}
			if(fcBulkExecuteFormBean!=null)
			{
				fcBulkExecuteFormBean.setTemplateNameAvailable(isTemplateNameAvailable);
				setOUFlags(templateCategoryId, fcBulkExecuteFormBean, defaultFcLayout, rb, domainName, loginId,dpValues);
				// count is the number of rows on this page. With exactly one row, that row's OU is
				// shown directly as the container name.
				if (count == 1 && ouName != null) {
					fcBulkExecuteFormBean.setContainerName(ouName);
				}
				// The OU is shown as editable unless every collected default OU is the same (zero
				// or one distinct) and Active Directory is selected. A single distinct OU is then
				// promoted to the common container name, unless it already is that name.
				if (!(ouNameList.size() <= 1 && isADOptionSelected)) {
					fcBulkExecuteFormBean.setIsOUNameAvailable(true);
					fcBulkExecuteFormBean.setCommonContainerName(null);
					fcBulkExecuteFormBean.setContainerName("");
				} else if (ouNameList.size() == 1
						&& !ouNameList.contains(fcBulkExecuteFormBean
								.getCommonContainerName())) {
					fcBulkExecuteFormBean.setIsOUNameAvailable(false);
					fcBulkExecuteFormBean.setCommonContainerName((String) new ArrayList(
							ouNameList).get(0));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return objectDetailsArray;
	}
	/**
	 * Returns true when there is no data object, when no application rows exist, or when any row
	 * is Active Directory. It returns false on an error or when only other applications are
	 * listed.
	 */
	public static boolean isADOptionSelected(DataObject dataObj)
	{
		if(dataObj==null)
		{
			return true;
		}
		try
		{
			Iterator selectedVals=dataObj.getRows("FcBulkUserSelectedIamAppVals");
			// No application selected counts as Active Directory
			if(!selectedVals.hasNext())
			{
				return true;
			}
			while(selectedVals.hasNext())
			{
				Row row=(Row) selectedVals.next();
				Integer iamAppId=(Integer) row.get("IAMAPP_ID");
				if(iamAppId.equals(FcLayoutConstants.ACTIVE_DIRECTORY_APPID))
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * Drops columns from columnsList in place. OUName is dropped when the OU cannot be edited in
	 * modification mode, or when OU selection is shown separately. upn is always dropped, and any
	 * other column is dropped when no object carries a value for it.
	 */
	public static void removeNonValueColumnNames(FcBulkExecuteFormBean fcBulkExecuteFormBean,ArrayList columnsList,JSONArray objectsList)
	{
		try
		{
			// After each removal, i is stepped back so the element that shifted into slot i is not
			// skipped.
			for(int i=0;i<columnsList.size();i++)
			{
				FcAttributes fcAttr = (FcAttributes) columnsList.get(i);
				String ldapName = fcAttr.getAttribLdapName();
				boolean removeColumnInUI = false;
				if(ldapName.equalsIgnoreCase("OUName"))
				{
					if(fcBulkExecuteFormBean.getIsMgmtModification())
					{
						if(!fcBulkExecuteFormBean.getCanEditOU()){
							removeColumnInUI = true;
						}
					}
					else if(fcBulkExecuteFormBean.isOUSelectionVisible())
					{
						removeColumnInUI = true;
					}
				}
				else if(ldapName.equalsIgnoreCase("upn"))
				{
					removeColumnInUI = true;
				}
				if(!removeColumnInUI)
				{
					boolean isColumnHasValue = false;
					for(int j=0;j<objectsList.length();j++)
					{
						JSONObject singleObjectDetails = objectsList.getJSONObject(j);
						JSONObject singleObjRowDetails = singleObjectDetails.getJSONObject("objectRowDetails");
						// For user modification, memberOf counts only when its value list is
						// non-empty, because the key alone may be present with no groups.
						if(fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)==0 && ldapName.equalsIgnoreCase("memberOf"))
						{
							if(singleObjRowDetails.has("memberOf"))
							{
								JSONObject jsonObj = (JSONObject) singleObjRowDetails.get("memberOf");
								ArrayList value = (ArrayList) jsonObj.get("value");
								if(!value.isEmpty())
								{
									isColumnHasValue = true;
									break;
								}
							}
						}
						else if(singleObjRowDetails.has(ldapName))
						{
							isColumnHasValue = true;
							break;
						}
					}
					if(!isColumnHasValue)
					{
						columnsList.remove(i);
						i--;
					}
				}
				else
				{
					columnsList.remove(i);
					i--;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns the attributes ordered by attribute id, with ids 2043, 2047, 2013 and 2004 moved to
	 * the front in that order if present. For example, ids [10, 2004, 2043] become [2043, 2004,
	 * 10].
	 */
	public static ArrayList sortColumnsList(JSONObject columnsList)
	{
		ArrayList sortedColumnsList = new ArrayList();
		try
		{
			ArrayList<Integer> fcAttrIdList = new ArrayList<Integer>();
			JSONObject attribIdVsLdapObj = new JSONObject();
			ArrayList filledLdapNamesList = new ArrayList();
			for(Iterator it = columnsList.keys();it.hasNext();)
			{
				String ldapName = (String) it.next();
				FcAttributes fcAttr = (FcAttributes) columnsList.get(ldapName);
				fcAttrIdList.add(fcAttr.getAttribId());
				attribIdVsLdapObj.put(ldapName, fcAttr.getAttribId());
			}
			Collections.sort(fcAttrIdList);
			// These attribute ids are moved to the front, in this order
			Integer[] grpAttribIds = {2043, 2047, 2013, 2004};
			ArrayList<Integer> temp_grpIds = new ArrayList<Integer>();
			for(Integer grpAttribId: grpAttribIds)
			{
				if(fcAttrIdList.remove(grpAttribId))
				{
					temp_grpIds.add(grpAttribId);
				}
			}
			fcAttrIdList.addAll(0, temp_grpIds);
			
			for(Integer attribId : fcAttrIdList)
			{
				for(Iterator it = columnsList.keys();it.hasNext();)
				{
					String ldapName = (String) it.next();
					FcAttributes fcAttr = (FcAttributes) columnsList.get(ldapName);
					// Several ldap names may share an id. filledLdapNamesList makes each id in the
					// list pick a different, not-yet-used name, so duplicate ids still yield every
					// attribute once.
					if(attribId.compareTo(fcAttr.getAttribId())==0 && attribIdVsLdapObj.getInt(ldapName)==attribId)
					{
						if(!filledLdapNamesList.contains(ldapName))
						{
							sortedColumnsList.add(fcAttr);
							filledLdapNamesList.add(ldapName);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sortedColumnsList;
	}
	/**
	 * Same ordering as sortColumnsList but without the grouped ids moved to the front, and each
	 * attribute is returned in its serialized JSON form.
	 */
	public static JSONArray sortColumnsJSONList(JSONObject columnsList)
	{
		JSONArray sortedColumnsList = new JSONArray();
		try
		{
			ArrayList<Integer> fcAttrIdList = new ArrayList<Integer>();
			JSONObject attribIdVsLdapObj = new JSONObject();
			ArrayList filledLdapNamesList = new ArrayList();
			for(Iterator it = columnsList.keys();it.hasNext();)
			{
				String ldapName = (String) it.next();
				FcAttributes fcAttr = (FcAttributes) columnsList.get(ldapName);
				fcAttrIdList.add(fcAttr.getAttribId());
				attribIdVsLdapObj.put(ldapName, fcAttr.getAttribId());
			}
			Collections.sort(fcAttrIdList);
			for(Integer attribId : fcAttrIdList)
			{
				for(Iterator it = columnsList.keys();it.hasNext();)
				{
					String ldapName = (String) it.next();
					FcAttributes fcAttr = (FcAttributes) columnsList.get(ldapName);
					if(attribId.compareTo(fcAttr.getAttribId())==0 && attribIdVsLdapObj.getInt(ldapName)==attribId)
					{
						if(!filledLdapNamesList.contains(ldapName))
						{
							sortedColumnsList.put(fcAttr.serializeToJSON());
							filledLdapNamesList.add(ldapName);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sortedColumnsList;
	}
	
	/**
	 * Removes attributes whose value is null, mutating each field's list in place. For
	 * CSV-import-only runs, list values of fields that the user data also holds are deduplicated.
	 * Set order is not preserved, so the values may come back reordered.
	 */
	public static void removeNullValueFields(FcFormDataContainer fcFormDataContainer,FcFormDataContainer userDataContainer,boolean csvImportOnly)
	{
		Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
		while (e.hasMoreElements()) 
		{
			FcLayoutField fcLayoutField = e.nextElement();
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			String str = fcAttributesList==null ? "null" : ""+fcAttributesList.size();
			if(fcAttributesList!=null && fcAttributesList.size()>0)
			{
				//Removing null value fields
				for(int i=0;i<fcAttributesList.size();i++)
				{
					FcAttributes fcAttr = (FcAttributes) fcAttributesList.get(i);
					Object attribValue = fcAttr.getAttribValue();
					if(attribValue==null)
					{
						fcAttributesList.remove(i);
						i--;
					}
					else if(csvImportOnly && userDataContainer.get(fcLayoutField.getFieldId()) != null  && attribValue instanceof ArrayList)
					{
						ArrayList valueList = (ArrayList) attribValue;
						// Lists of one value or fewer cannot contain duplicates and are left as
						// they are.
						if(valueList.size()>1)
						{
							Set<String> set=new HashSet<String>(valueList);
							valueList.clear();
							valueList.addAll(set);
							fcAttr.setAttributeValue(valueList);
						}
					}
				}
			}
			fcAttributesList = fcLayoutField.getFcAttributeList();
			str = fcAttributesList==null ? "null" : ""+fcAttributesList.size(); 
		}
	}
}
