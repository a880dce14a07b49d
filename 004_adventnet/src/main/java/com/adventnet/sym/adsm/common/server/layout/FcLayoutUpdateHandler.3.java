package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class FcLayoutUpdateHandler implements FcLayoutConstants, FcLayoutRhsConstants {
     private static Logger logg = Logger.getLogger("FcLogger");
     public static Long[] crossCopyTemplateSpecialFields = {2044L, 2045L, 2057L};
     public static Long[] skipM365FieldsInCrossCopy = {22022L, 22722L, 22030L, 22730L};
    // List of conflicts to be handled in cross template scenario
     public static Long[] conflictHandledFields = {2014L, 2016L, 2018L, 2106L, 2107L};

    public static Long saveLayout(FcLayout fcRhsLayout, String action, Long loginId, Hashtable crossCopyTemplateProps) throws Exception {
        logg.log(Level.INFO, " Save Layout started -- action : " + action);
        Long layoutId = fcRhsLayout.getLayoutId();

        boolean isCustomizedLayout = false;
        AdventNetResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(loginId);
        boolean crossCopyTemplate = false;
    // Creating an ArrayList from the list of cross copy special fields
        ArrayList<Long> crossCopyTemplateSpecialFieldsList = new ArrayList<Long>(Arrays.asList(crossCopyTemplateSpecialFields));
        ArrayList<Long> conflictHandledFieldsList = new ArrayList<Long>(Arrays.asList(conflictHandledFields));
        Long toBeUpdatedTemplateCategoryId = fcRhsLayout.getTemplateCategoryId();
        DataObject templateCategoryFieldsDO = null;
        if(crossCopyTemplateProps != null) {
            crossCopyTemplate = true;
            toBeUpdatedTemplateCategoryId = (Long) crossCopyTemplateProps.get("copyTemplateCategoryId");
            templateCategoryFieldsDO = FcLayoutViewHandler.getTCtoFieldsDataObject(toBeUpdatedTemplateCategoryId);
        }
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Row fcLayoutRow = null;
        // For copyTemplate the custom flag comes from the source layout, except that a
        // cross-category copy is always marked custom. All other actions compute the flag from the
        // layout contents.
        if(action.equalsIgnoreCase("copyTemplate")) {
            isCustomizedLayout = fcRhsLayout.isCustomLayout();
            if( crossCopyTemplate) {
                isCustomizedLayout = true;
            }
        }
        else {
            isCustomizedLayout = FcLayoutCommonUtil.isCustomizedLayout(fcRhsLayout);
        }
        // Update clears the existing tab and IAM app rows for this layout within dataObj. The tab
        // tree and app links built below then replace them in the single DataAccess.update at the
        // end.
        if ("Update".equals(action)) {
                Criteria cri = new Criteria(Column.getColumn("FcLayoutTab", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                dataObj.merge(CommonUtil.getPersistence().get("FcLayoutTab", cri));
                dataObj.deleteRows("FcLayoutTab", cri);
                cri = new Criteria(Column.getColumn("FcLayoutToIAMAppId", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                dataObj.merge(CommonUtil.getPersistence().get("FcLayoutToIAMAppId", cri));
                dataObj.deleteRows("FcLayoutToIAMAppId", cri);
                cri = new Criteria(Column.getColumn("FCLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                DataObject fcLayoutDataObj = CommonUtil.getPersistence().get("FCLayout", cri);
                if (fcLayoutDataObj != null) {
                    Row row = fcLayoutDataObj.getFirstRow("FCLayout");
                    String currentDomainName = (String) row.get("DOMAIN_NAME");
                    // When the domain changes, delegation, default layout mapping and help desk
                    // group mappings are adjusted right away, outside dataObj. Failures are only
                    // printed and do not stop the save.
                    if (currentDomainName != null && !currentDomainName.equalsIgnoreCase(fcRhsLayout.getDomainName())) {
                        DataSet dataSet = null;
                        Connection connection = null;
                        RelationalAPI relationalAPI = null;
                        try {
                            updateDomainForDelegatedTemplate(loginId,layoutId,toBeUpdatedTemplateCategoryId,fcRhsLayout.getDomainName());
                            updateDefaultLayoutMapping(layoutId);
                            cri = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                            DataAccess.delete("FcHDTGroupToLayoutMapping", cri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            DBUtil.closeDataSetAndConnection(dataSet, connection);
                        }
                    }
                }
                Criteria updateCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), fcRhsLayout.getLayoutId(), QueryConstants.EQUAL);
                dataObj.merge(CommonUtil.getPersistence().get("FcLayout", updateCriteria));
                fcLayoutRow = dataObj.getRow("FcLayout");
                fcLayoutRow.set("LAYOUT_NAME", fcRhsLayout.getLayoutName()); 
                fcLayoutRow.set("MODIFIED_TIME", fcRhsLayout.getModifiedTime()); 
                fcLayoutRow.set("DEFAULT_VALUE", fcRhsLayout.getDefaultValue()); 
                fcLayoutRow.set("DOMAIN_NAME", fcRhsLayout.getDomainName()); 
                fcLayoutRow.set("LAYOUT_DESCRIPTION", fcRhsLayout.getDescription()); 
                fcLayoutRow.set("IS_CUSTOM_LAYOUT", isCustomizedLayout); 
                
                fcLayoutRow.set("TEMPLATE_GROUP_CATEGORY_ID",fcRhsLayout.getTemplateGroupCategoryId()); 
                dataObj.updateRow(fcLayoutRow);
        }
        else {
            // A group category id of 0 means there is no existing group yet. One is created first,
            // and committed on its own, before the layout row refers to it.
            if(fcRhsLayout.getTemplateGroupCategoryId() == 0) {
                Long tempId = saveTemplateGroupCategory(fcRhsLayout.getTemplateCategoryId(), fcRhsLayout.getTemplateGroupCategoryName());
                fcRhsLayout.setTemplateGroupCategoryId(tempId);
            }
            fcLayoutRow = fcRhsLayout.addRow(new Row("FcLayout"));
            if( crossCopyTemplate) {
                fcLayoutRow.set("TEMPLATE_CATEGORY_ID", toBeUpdatedTemplateCategoryId);
                // A cross copy always puts the layout under the group category found for the
                // target category and this fixed key, replacing the source layout's group.
                Long copyTemplateGroupCategoryId = getTemplateGroupCategoryID(toBeUpdatedTemplateCategoryId,""+"admp.deleg.hdt_deleg.hdd_reports.default");
                fcLayoutRow.set("TEMPLATE_GROUP_CATEGORY_ID", copyTemplateGroupCategoryId);
            }
            
            fcLayoutRow.set("IS_CUSTOM_LAYOUT", isCustomizedLayout);
            dataObj.addRow(fcLayoutRow);
            // Generated values are filled in before the child rows are built. LAYOUT_ID is needed
            // for the IAM app rows and mapping rows added later.
            DataAccess.fillGeneratedValues(dataObj);
            layoutId = (Long) fcLayoutRow.get("LAYOUT_ID"); //Because layoutId has to be reused for the link
        }
        Hashtable fieldDetailsForCrossCopy = new Hashtable();
        Hashtable crossTemplateCategoryCustomFieldsHash = new Hashtable();
        // Both tables come from crossCopyTemplateProps. The empty tables above are replaced only
        // when copying across categories.
        if( crossCopyTemplate) {
                fieldDetailsForCrossCopy = (Hashtable) crossCopyTemplateProps.get("fieldDetailsForCrossCopy");
                crossTemplateCategoryCustomFieldsHash = (Hashtable) crossCopyTemplateProps.get("crossTemplateCategoryCustomFieldsHash");
            }
        ArrayList<FcLayoutTab> fcTabList = fcRhsLayout.getFcLayoutTabList();
        for (FcLayoutTab fcTab : fcTabList) {
            Row fcTabRow = fcTab.addRow(fcLayoutRow);
            dataObj.addRow(fcTabRow);
            ArrayList<FcLayoutSubTabGroup> fcSubTabGroupList = fcTab.getFcLayoutSubTabGroupList();
            int subTabGroupCount = 0;
            for (FcLayoutSubTabGroup fcSubTabGroup : fcSubTabGroupList) {
                Row fcSubTabGroupRow = fcSubTabGroup.addRow(fcTabRow);
                subTabGroupCount++;
                dataObj.addRow(fcSubTabGroupRow);
                ArrayList<FcLayoutSubTab> fcSubTabList = fcSubTabGroup.getFcLayoutSubTabList();
                int subTabCount = 0;
                for(FcLayoutSubTab fcSubTab: fcSubTabList ) {
                    Row fcSubTabRow = fcSubTab.addRow(fcSubTabGroupRow);
                    subTabCount++;
                    dataObj.addRow(fcSubTabRow);
                    if( crossCopyTemplate ) {
                        if(fcSubTab.getSubTabType().equalsIgnoreCase("mailEnabled")) {
                             if (toBeUpdatedTemplateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
                                   fcSubTabRow.set("SUB_TAB_NAME",rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_mail_enabled_user"));
                            } else if (toBeUpdatedTemplateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                                    fcSubTabRow.set("SUB_TAB_NAME",rb.getString("admp.mgmt.fc_layout_title.text_mail_enabled_user"));
                            } 
                        }
                        else if(fcSubTab.getSubTabType().equalsIgnoreCase("noMail")) {
                               if (toBeUpdatedTemplateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
                                   fcSubTabRow.set("SUB_TAB_NAME",rb.getString("admp.mgmt.fc_layout_title.text_no_mail"));
                            } else if (toBeUpdatedTemplateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                                    fcSubTabRow.set("SUB_TAB_NAME",rb.getString("admp.mgmt.user_mgmt.cre_template.text_remove_mail_props"));
                            }
                        }
                    }
                    ArrayList<FcLayoutFieldGroup> fcFieldGroupsList = fcSubTab.getFcLayoutFieldGroupsList();
                    int fieldGroupCount = 0;
                    for(FcLayoutFieldGroup fcFieldGroup: fcFieldGroupsList ) {
                        Row fcFieldGroupRow = fcFieldGroup.addRow(fcSubTabRow);
                        fieldGroupCount++;
                        dataObj.addRow(fcFieldGroupRow);
                        ArrayList <FcLayoutField> fcFieldsList = fcFieldGroup.getFcLayoutFieldsList();
                        int fieldCount = 0;
                        for(FcLayoutField fcField: fcFieldsList ) {
                            boolean isFieldCompatible = true; 
                            Properties newFieldProps = new Properties(); 
                            Long componentId = fcField.getComponentId(); 
                            if(crossCopyTemplate) {
                               // These fields are never carried into a cross-template copy. The
                               // continue skips them before any row is added, so they also do not
                               // raise fieldCount.
                               if (Arrays.asList(skipM365FieldsInCrossCopy).contains(fcField.getFieldId())) {
                                   continue;
                               }
                               // Fields with no entry in fieldDetailsForCrossCopy are kept only if
                               // they are custom fields that can be remapped. Non-custom fields
                               // without an entry are always dropped.
                               if (fieldDetailsForCrossCopy.get(fcField.getFieldId())== null) {
                                if(fcField.getIsCustomField()) {
                                    // Component 16 custom fields are not matched through their
                                    // custom id. They map onto the additional custom field of the
                                    // user creation or user modification category, and are dropped
                                    // for any other target category.
                                    if(componentId != 16) {
                                           Long customId = FcLayoutViewHandler.getCustomIdForFieldId(fcField.getFieldId());
                                           // A custom id of 0, or one absent from
                                           // crossTemplateCategoryCustomFieldsHash, means the
                                           // target category has no matching custom field, so the
                                           // field is skipped.
                                           if(customId != 0 && crossTemplateCategoryCustomFieldsHash.get(customId) != null) {
                                               newFieldProps.put("NEW_FIELD_ID",(Long)crossTemplateCategoryCustomFieldsHash.get(customId)); 
                                               newFieldProps.put("NEW_COMPONENT_ID",componentId); 
                                               newFieldProps.put("DEFAULT_COMPONENT_ID",componentId); 
                                           } else {
                                               isFieldCompatible = false; 
                                           } 
                                    } else {
                                        if(toBeUpdatedTemplateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0 || toBeUpdatedTemplateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                                                if(toBeUpdatedTemplateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
                                                    newFieldProps.put("NEW_FIELD_ID", FcExecuteActionConstants.userCreationAdditionalCustomFieldId);
                                                } else {
                                                    newFieldProps.put("NEW_FIELD_ID", FcExecuteActionConstants.userModificationAdditionalCustomFieldId);
                                                }
                                                newFieldProps.put("NEW_COMPONENT_ID",componentId); 
                                                newFieldProps.put("DEFAULT_COMPONENT_ID",componentId); 
                                        } else {
                                            isFieldCompatible = false;    
                                        }
                                    }
                                } else {
                                    isFieldCompatible = false; 
                                }    
                            } else {
                               newFieldProps = (Properties) fieldDetailsForCrossCopy.get(fcField.getFieldId()); 
                               Long newComponentId = (Long) newFieldProps.get("NEW_COMPONENT_ID"); 
                               Long defaultComponentId = (Long) newFieldProps.get("DEFAULT_COMPONENT_ID"); 
                               // A field whose component differs from the default component of its
                               // mapping is treated as incompatible and left out of the copy.
                               if(componentId.compareTo(defaultComponentId) != 0) {
                                   isFieldCompatible = false; 
                               }
                            }
                          }
                            IComponent iComponent = fcField.getIComponent(); 
                            boolean changeComponent = false; 
                            if(isFieldCompatible) {
                            // The row is created with the source field's values. In a cross copy,
                            // FIELD_ID and possibly COMPONENT_ID are rewritten below to the target
                            // category's ids.
                            Row fcFieldRow = fcField.addRow(fcFieldGroupRow,dataObj,crossCopyTemplate);
                            if(crossCopyTemplate && !fcField.getIsCustomField()) {
                                Long newComponentId = (Long) newFieldProps.get("NEW_COMPONENT_ID"); 
                                if(componentId.compareTo(newComponentId) != 0) {
                                    changeComponent = true; 
                                 }
                                if (changeComponent) {
                                     fcFieldRow.set("COMPONENT_ID",newComponentId);
                                 }
                             }
                            fieldCount++;
                            if (iComponent != null && FcLayoutUtil.isValidComponentId(fcField.getComponentId())) {
                                // Component 24 rows are always added with the layout's domain
                                // name, whether or not this is a cross copy, and never get the
                                // cross-copy field id handling inside this branch.
                                if(fcField.getComponentId() == 24){
                                    iComponent.addRow(fcFieldRow,dataObj,fcRhsLayout.getDomainName());
                                }
                                else if( crossCopyTemplate ) {
                                    Long newFieldid = (Long) newFieldProps.get("NEW_FIELD_ID"); 
                                    // Special fields on either the source or the target side get
                                    // no component row in a cross copy. Their FIELD_ID is still
                                    // remapped below.
                                    if(!crossCopyTemplateSpecialFieldsList.contains(fcField.getFieldId()) && !crossCopyTemplateSpecialFieldsList.contains(newFieldid)) {
				        setDefaultValuesForMandatoryFields(iComponent,rb);
                                        if (changeComponent) {
                                                Long crossCopyTemplateComponentId = (Long) newFieldProps.get("NEW_COMPONENT_ID"); 
                                                iComponent.addRow(fcFieldRow,dataObj,crossCopyTemplateComponentId);
                                                setDefaultPermissionVals(fcFieldRow,dataObj,crossCopyTemplateComponentId,rb);
                                            } else {
                                                iComponent.addRow(fcFieldRow,dataObj);
                                            }
                                    }
                                } else {               
                                    iComponent.addRow(fcFieldRow,dataObj);
                                }
                                // FIELD_ID is rewritten only after iComponent.addRow has run. This
                                // keeps any component rows built from fcFieldRow working from the
                                // row as it was first created.
                                if(crossCopyTemplate) {
                                    Long newFieldId = (Long) newFieldProps.get("NEW_FIELD_ID");
                                    fcFieldRow.set("FIELD_ID", newFieldId );
                                // Only the first copied field of a field group sets the sub tab's
                                // LHS_SUB_TAB_ID. The value is looked up from the target
                                // category's field mapping, and the sub tab row is left as it was
                                // if no mapping exists.
                                if(fieldCount == 1 && templateCategoryFieldsDO != null) {
                                     Criteria crit = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "FIELD_ID"),newFieldId ,QueryConstants.EQUAL);
                                     Row row = (Row)templateCategoryFieldsDO.getRow("FcTemplateCategoryToFields", crit);
                                     if (row != null) {
                                         fcSubTabRow.set("LHS_SUB_TAB_ID",(Long)row.get("LHS_SUB_TAB_ID"));
                                     }
                                }
                            }
                            }
                        }
                            
                      }
                        // In a cross copy, empty containers are pruned from the bottom up: field
                        // group, then sub tab, then sub tab group, then tab. Each parent's counter
                        // is lowered so the next level can see that it is empty too.
                        if(crossCopyTemplate && fieldCount == 0) {
                            fieldGroupCount--;
                            dataObj.deleteRow(fcFieldGroupRow);
                        }
                    }
                    // The comparisons ignore case, so sub tabs of type "nomail" or "nolcs" are
                    // kept even with no field groups, while other empty sub tabs are deleted.
                    if (crossCopyTemplate && !fcSubTab.getSubTabType().equalsIgnoreCase("nomail") && !fcSubTab.getSubTabType().equalsIgnoreCase("nolcs") && fieldGroupCount == 0) {
                        subTabCount--;
                        dataObj.deleteRow(fcSubTabRow);
                    }

                 }
                if (crossCopyTemplate && subTabCount ==0) {
                    subTabGroupCount--;
                    dataObj.deleteRow(fcSubTabGroupRow);
                }
            }
            if (crossCopyTemplate && subTabGroupCount ==0) {
                dataObj.deleteRow(fcTabRow);
            }
        }
        JSONArray selectedIamAppsJsonArr  = fcRhsLayout.getSelectedIamAppsJsonArray();
        int length = selectedIamAppsJsonArr.length();
        for(int i=0; i<length; i++) {
            Integer iamAppId = selectedIamAppsJsonArr.getInt(i);
            // In a cross copy, IAM apps the target category does not support are dropped. The
            // Office 365 app is also dropped when the target is the user modification category.
            if( crossCopyTemplate ) {
                    ArrayList<Integer> supportedIamAppsList = getSupportedIamAppsList(toBeUpdatedTemplateCategoryId);
                    if(!supportedIamAppsList.contains(iamAppId)) {
                        continue;
                    } else if(toBeUpdatedTemplateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                          if (iamAppId.intValue() == OFFICE_365_APPID.intValue()) {
                            continue;
                          } 
                    }
             }
            Row selectedIamAppsRow = new Row("FcLayoutToIAMAppId");
            selectedIamAppsRow.set("LAYOUT_ID", layoutId);
            selectedIamAppsRow.set("IAMAPP_ID", iamAppId);
            dataObj.addRow(selectedIamAppsRow);
        }
        // New layouts get a per-login mapping row only when the login is not already authorized
        // for all layouts of the category. Updates never add these rows.
        if ( !"Update".equals(action) && !FcTemplateAuthorization.isAllLayoutsAuthorized(loginId, toBeUpdatedTemplateCategoryId, "FcHDTtoAllLayoutMapping")) {
            Row row = new Row("FcHDTtoLayoutMapping");
            row.set("LOGIN_ID", loginId);
            row.set("TEMPLATE_CATEGORY_ID", toBeUpdatedTemplateCategoryId);
            row.set("LAYOUT_ID", layoutId);
            dataObj.addRow(row);
        }
        if ( !"Update".equals(action) && !FcTemplateAuthorization.isAllLayoutsAuthorized(loginId, toBeUpdatedTemplateCategoryId, "FcRequesterAllLayoutMapping")) {
            Row row = new Row("FcRequestertoLayoutMapping");
            row.set("LOGIN_ID", loginId);
            row.set("TEMPLATE_CATEGORY_ID", toBeUpdatedTemplateCategoryId);
            row.set("LAYOUT_ID", layoutId);
            dataObj.addRow(row);
        }
        // All the row changes collected in dataObj are written here in one update. The
        // domain-change steps and the group category save happened earlier, on their own.
        DataAccess.update(dataObj);
        updateResultData(loginId);
        return layoutId;
    }
    /**
     * This method adds a new template group category and returns its generated id. It returns null
     * if a DataAccessException occurs, and in that case the caller stores null as the layout's
     * group id.
     */
    public static Long saveTemplateGroupCategory(Long templateCategoryId, String templateGroupCategoryName)  {
	Long id=null;
        try {
			Row fcTemplateGroupCategory = new Row("FcTemplateGroupCategory");
			fcTemplateGroupCategory.set("TEMPLATE_GROUP_CATEGORY_NAME", templateGroupCategoryName);
			fcTemplateGroupCategory.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			dataObj.addRow(fcTemplateGroupCategory);
			// The id is read after fillGeneratedValues and before add, so the value returned is
			// the key generated for this row.
			DataAccess.fillGeneratedValues(dataObj);
			id = (Long) fcTemplateGroupCategory.get("TEMPLATE_GROUP_CATEGORY_ID");
			CommonUtil.getPersistence().add(dataObj);
        } catch (DataAccessException e) {
			e.printStackTrace();
        } 
		return id;
    }
}
