/*
 * Helpers for the layout JSP pages. They work out how a layout field is rendered on execution and
 * creation pages, resolve a directory object's domain-qualified name from its GUID through the
 * stored object tables, and map a template category to a fixed action ID. The methods share no
 * state and each can be called on its own.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This util is layout util for webclint jsp page
 *
 */
public class FcLayoutClientUtil implements FcLayoutRhsConstants {
	
    /**
     * This methods used to display disabled and link placed display value for creation and execution
     * @param fcExecuteFormBean - form bean of execute page
     * @param fcRhsField - particular field in layout field
     * @return JSON object
     */
	public static JSONObject updateFieldForUIDisplay(FcExecuteFormBean fcExecuteFormBean, FcLayoutField fcRhsField) {
    	String fieldLabelClass = "field-label";
		String disabled = "";
		boolean canLinkPlaced = true;
		Long componentId = fcRhsField.getComponentId();
		boolean isExecutionPage = false;
		// A null form bean is treated as a creation page.
		if (fcExecuteFormBean != null) {
			isExecutionPage = fcExecuteFormBean.getIsExecuteFormPage();				
		}
		IComponent iComponent = fcRhsField.getIComponent();
		// On the execution page, unauthorized and read-only fields are both disabled with no link.
		// An authorized component 16 field whose layout field ID is above 100 keeps its input
		// enabled, but it loses the link when canDeleteField returns false.
		if (isExecutionPage) {
			if (fcRhsField.getIsAuthorized()) {
				if (fcRhsField.getIsReadOnly()) {
					disabled = "disabled=\"disabled\"";						
					canLinkPlaced = false;
				} else if (componentId.intValue() == 16 && fcRhsField.getLayoutFieldId() > 100) {
					// additional custom attribute field
					if(!((FcAdditionalCustomAttribute)iComponent).canDeleteField()) {
						canLinkPlaced = false;
					}							
				}
			} else {
				disabled = "disabled=\"disabled\"";						
				canLinkPlaced = false;
			}
		}
		else {
			// On creation pages only authorization decides the disabled state; the hidden flag
			// separately switches the label style, so a hidden unauthorized field gets both.
			if (!fcRhsField.getIsAuthorized()) {
				disabled = "disabled=\"disabled\"";						
				canLinkPlaced = false;
			} 
			if (fcRhsField.getIsHidden()) {
				fieldLabelClass = "field-label-disable";
			}
		}
		// The JSON carries the computed flags plus the component and field objects for the JSP; if
		// a put fails, the keys after it are left out.
		JSONObject fieldInfoJson = new JSONObject();
		try{
			fieldInfoJson.put("disabled", disabled);
			fieldInfoJson.put("canLinkPlaced", canLinkPlaced);
			fieldInfoJson.put("fieldLabelClass", fieldLabelClass);
			fieldInfoJson.put("IComponent", fcRhsField.getIComponent());
			fieldInfoJson.put("fcRhsField", fcRhsField);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		return fieldInfoJson;
    }
	
	
	/**
	 * Function to get the objects name from the database.
	 * 
	 * @param guid Object GUID
	 * @param domainName Object's Domain Name
	 * @param templateCategoryId
	 * @return domain qualified object name, or an empty string if not found
	 */
	public static String getObjectName(String guid, String domainName, Long templateCategoryId){
		// The empty string is returned for an unrecognized or null category, when no row matches,
		// or on any error.
		String objectName = "";
		try
		{
			String baseTableName  = "";
			String nameColumn = "";
			String domainColumn = "DOMAIN_NAME";
			String guidColumn = "OBJECT_GUID";
			String uniqueColumn = "UNIQUE_ID";
			// Each modification category selects the table and name column. The defaults name
			// DOMAIN_NAME, OBJECT_GUID and UNIQUE_ID as the domain, GUID and unique columns; the
			// mailbox branch clears the unique column, and the O365 branch replaces all three.
			if(templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0){
				baseTableName  = "ADSMContactGeneralDetails";
				nameColumn = "DISPLAY_NAME";
			}else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
				baseTableName  = "ADSMUserGeneralDetails";
				nameColumn = "DISPLAY_NAME";
			} else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0){
				baseTableName  = "ADSMGroupGeneralDetails";
				nameColumn = "GROUP_NAME";
			} else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId) == 0) {
				baseTableName  = "ADSMComputerGeneralDetails";
				nameColumn = "COMPUTER_NAME";
			} else if(templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) == 0){
				baseTableName  = "ADSMMailBoxObjects";
				nameColumn = "NAME";
				guidColumn = "OBJECT_GUID";
				uniqueColumn = "";
			} else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0) {
				baseTableName  = "ADSMOUDetails";
				nameColumn ="NAME";
			} else if(templateCategoryId.compareTo(FcExecuteActionConstants.o365DistGroupModificationTemplateCategoryId) == 0) {
				baseTableName  = "O365Groups";
				nameColumn = "DISPLAY_NAME";
				domainColumn = "O365_ACCOUNT_ID";
				guidColumn = "GROUP_ID";
				uniqueColumn = "";
			} else {
                            return objectName;
                        }
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			// UNIQUE_ID is selected only when the branch left uniqueColumn set.
			if(!uniqueColumn.equals("")){
				query.addSelectColumn(Column.getColumn(baseTableName, uniqueColumn));
			}
			query.addSelectColumn(Column.getColumn(baseTableName, nameColumn));
			query.addSelectColumn(Column.getColumn(baseTableName, guidColumn));
			// comparator 0: equal
			Criteria criteria = new Criteria(Column.getColumn(baseTableName, guidColumn), guid, 0);
			// O365 groups are filtered by account rather than domain name, so the domain name is
			// turned into its O365_ACCOUNT_ID through DomainInfoCache before filtering.
			if(baseTableName.equals("O365Groups")) {
				Long o365AccountId = (Long) DomainInfoCache.getInstance().getWAADDomainProperties(domainName).get("O365_ACCOUNT_ID");
				criteria =criteria.and( new Criteria(Column.getColumn(baseTableName, domainColumn), o365AccountId, 0));
			}
			else {
				criteria =criteria.and( new Criteria(Column.getColumn(baseTableName, domainColumn), domainName, 0));
			}
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// Only the row getRow returns is read, so if several rows match one GUID the others
			// are ignored.
			Row row = dataObject.getRow(baseTableName);
			if (row != null) {
				String displayName = (String)row.get(nameColumn);
				if (displayName != null) {
                	// For domain corp and name Sales this gives corp\Sales; a matching row with a
                	// null name gives corp\-.
                	objectName = domainName + "\\" + displayName;
                	
                } else {
                	objectName = domainName +"\\-";
                }
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return objectName;
	}
	
	/**
	 * Maps each known creation or modification category to a fixed action ID, for example
	 * userCreationTemplateCategoryId to 1005L. Any other category gives 0L, and a null category
	 * throws NullPointerException because equals is called on it.
	 */
	public static Long getTemplateModificationActionID(Long templateCategoryId) {
        if (templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId)) {
            return 1005L;
        }else if (templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)) {
            return 1142L;
        }else if (templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId)) {
            return 1905L;
        }else if (templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {
            return 1923L;
        }else if (templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId)) {
            return 1113L;
        }else if (templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId)) {
            return 1313L;
        }else if (templateCategoryId.equals(FcExecuteActionConstants.contactCreationTemplateCategoryId)) {
            return 1066L;
        }else if (templateCategoryId.equals(FcExecuteActionConstants.contactModificationTemplateCategoryId)) {
            return 1132L;
        }else if (templateCategoryId.equals(FcExecuteActionConstants.ouCreationTemplateCategoryId)) {
            return 51002L;
        }else if (templateCategoryId.equals(FcExecuteActionConstants.ouModificationTemplateCategoryId)) {
            return 51005L;
        }else if (templateCategoryId.equals(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId)) {
            return 1954L;
        } else if(templateCategoryId.equals(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId)) {
        	return 60170L;        		
        } else if (templateCategoryId.equals(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId)) {
        	return 60173L;
        } else if(templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId)) {
        	return 60108L;        		
        } else if (templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId)) {
        	return 60111L;
        } else if(templateCategoryId.equals(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId)) {
        	return 60160L;        		
        } else if (templateCategoryId.equals(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId)) {
        	return 60163L;
        } else if (templateCategoryId.equals(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId)) {
    		return 60808L;
    	} else {
            return 0L;
        }
    }

}
