/*
 * Stores and maintains form layouts and the rows that hang off them. It copies a layout, and can
 * copy it into another template category by remapping fields. It saves or updates the tab →
 * sub-tab group → sub-tab → field group → field tree, and keeps the per-login, per-group and
 * requester mapping tables (default flags, domain names, all-layouts entries) consistent with
 * those changes. It also manages template group categories, custom-field product data and
 * bulk-object result tables, and builds comma-separated lists of what depends on a layout. Every
 * method is static, so all state lives in the database or in DataObjects passed between calls,
 * where helper methods stage rows that the caller commits in one update. Many methods catch
 * exceptions, print the stack trace and return a default such as null, false, 1 or an empty
 * string, so callers usually see a fallback value rather than an exception.
 */
package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import java.sql.Connection;
import java.util.Arrays;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.layout.component.FcNamingFormat;
import com.adventnet.ds.query.Join;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import java.util.Enumeration;
import org.json.JSONException;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdministrativeGroup;
import com.adventnet.sym.adsm.common.server.layout.component.FcLcsServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcLyncServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxStore;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxStoreWithPerm;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import java.util.HashSet;
import java.util.HashMap;

/**
 * Holds only static methods and constant arrays. It implements FcLayoutConstants and
 * FcLayoutRhsConstants so that their constants, such as the IAM app id constants and
 * TEMPLATEBEHAVIOUR_NORMAL, can be used below without qualification.
 */
public class FcLayoutUpdateHandler implements FcLayoutConstants, FcLayoutRhsConstants {

    /**
     * Shared "FcLogger" logger used for progress messages; most failures below are reported
     * through printStackTrace instead.
     */
    private static Logger logg = Logger.getLogger("FcLogger");
    /**
     * Field ids with special handling in a cross-copy. In saveLayout, when either the field's own
     * id or its mapped NEW_FIELD_ID is in this array, no component data rows are created for the
     * field. Only the field row itself is copied, and it still gets its new FIELD_ID.
     */
    public static Long[] crossCopyTemplateSpecialFields = {
        2044L,
        2045L,
        2057L
    };

    /**
     * Field ids that saveLayout drops outright during a cross-copy. The check runs before any
     * mapping lookup, so these fields never reach the target layout even when a mapping entry
     * exists for them.
     */
    public static Long[] skipM365FieldsInCrossCopy = {
        22022L,
        22722L,
        22030L,
        22730L
    };

    /**
     * Public array of field ids; saveLayout converts it into a list at the start of every save,
     * next to the cross-copy special fields.
     */
    public static Long[] conflictHandledFields = {
        2014L,
        2016L,
        2018L,
        2106L,
        2107L
    };

    /**
     * Copies a layout. The source is loaded into an FcLayout, renamed and retimestamped, then
     * saved as a new layout through saveLayout with action "copyTemplate". Its rule group is
     * copied afterwards when the destination category supports rules. When copyTemplateCategoryId
     * is given and differs from the layout's own category, the call is a cross-copy: field mapping
     * tables are collected into crossCopyTemplateProps for saveLayout and saveMgmtRule. Failures
     * surface only as an Exception whose message is a resource key.
     */
    public static Long copyLayout(Long layoutId, String newLayoutName, Long loginId, Long copyTemplateCategoryId) throws Exception {
        Long newLayoutId = null;
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            FcLayout fcLayout = new FcLayout(layoutId, rb);
            fcLayout.setLayoutName(newLayoutName);
            String layoutDomain = fcLayout.getDomainName();
            // A blank or whitespace-only domain is stored as null, so the copy is not tied to an
            // empty domain name; a non-blank domain is kept unchanged.
            if(layoutDomain != null && layoutDomain.trim().length() == 0) {
                fcLayout.setDomainName(null);
            }
            // Both timestamps are set to the current epoch milliseconds, and CREATED_BY becomes
            // the copying login rather than the source layout's creator.
            fcLayout.setModifiedTime(new Date().getTime());
            fcLayout.setCreatedTime(new Date().getTime());
            fcLayout.setCreatedBy(loginId);
            
            // The direction of the field mapping depends on the source category. A source that
            // isModifyObjectCategory reports as a modification category maps modification field
            // ids to creation ids, and any other source maps the reverse way (see
            // getFieldDetailsForCrossCopy).
            boolean isModification = FcLayoutUtil.isModifyObjectCategory(fcLayout.getTemplateCategoryId());
            Long toBeUpdatedTemplateCategoryId = fcLayout.getTemplateCategoryId();
            Hashtable crossCopyTemplateProps = null;
            // A cross-copy happens only when a target category is supplied and differs from the
            // source's. An equal id falls through to a plain copy with crossCopyTemplateProps left
            // null.
            if(copyTemplateCategoryId != null && toBeUpdatedTemplateCategoryId.compareTo(copyTemplateCategoryId) != 0) {
                //crossCopy
                toBeUpdatedTemplateCategoryId = copyTemplateCategoryId;
                crossCopyTemplateProps = new Hashtable();
                Hashtable fieldDetailsForCrossCopy = getFieldDetailsForCrossCopy(isModification);
                Hashtable crossTemplateCategoryCustomFieldsHash = FcLayoutViewHandler.getCustomIdsForTemplateCategory(copyTemplateCategoryId);
                // saveLayout reads these three keys back by the same names, and saveMgmtRule
                // receives the same Hashtable.
                crossCopyTemplateProps.put("copyTemplateCategoryId", copyTemplateCategoryId);
                crossCopyTemplateProps.put("fieldDetailsForCrossCopy", fieldDetailsForCrossCopy);
                crossCopyTemplateProps.put("crossTemplateCategoryCustomFieldsHash", crossTemplateCategoryCustomFieldsHash);
                boolean isADSelected = Boolean.FALSE;
                JSONArray selectedIamAppsJsonArr = fcLayout.getSelectedIamAppsJsonArray();
                // The source must have the required IAM app among its selected apps. The scan
                // stops at the first match, and when nothing matches the cross-copy error key is
                // thrown before saveLayout runs, so no rows are written.
                for(int idx = 0; idx < selectedIamAppsJsonArr.length(); idx++) {
                    Integer iamAppId = selectedIamAppsJsonArr.getInt(idx);
                    if(iamAppId.equals(ACTIVE_DIRECTORY_APPID)) {
                        isADSelected = Boolean.TRUE;
                        break;
                    }
                }
                if(!isADSelected) {
                    throw new Exception("admp.mgmt.user_mgmt.cre_template.statmsg.template_cross_copy_error");
                }
            }
            // Passing null props (plain copy) makes saveLayout keep the layout's own category;
            // non-null props switch it into cross-copy mode.
            newLayoutId = saveLayout(fcLayout, "copyTemplate",loginId,crossCopyTemplateProps);
            
            // Rule availability is looked up for the destination category. The rules themselves
            // are read from the source layoutId, serialized to JSON and saved against newLayoutId
            // in the destination category.
            Properties props = FcLayoutViewHandler.getTemplateCategoryDetails(toBeUpdatedTemplateCategoryId);
            if((Boolean)props.get("IS_RULE_AVAILABLE")){
                MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup(layoutId,rb);
                MgmtRuleHandler.saveMgmtRule(mgmtRuleGroup.serializeToJsonObject().toString(),newLayoutId,layoutDomain,toBeUpdatedTemplateCategoryId,"",crossCopyTemplateProps);
            }
            logg.log(Level.INFO, " Successfully copied the layout: "+layoutId +" New LayoutId "+newLayoutId);
            return newLayoutId;
        } catch (Exception ex) {
            ex.printStackTrace();
            // The cross-copy error key is rethrown unchanged so the caller can show that specific
            // message. The check is case-insensitive on the caught exception's message.
            if("admp.mgmt.user_mgmt.cre_template.statmsg.template_cross_copy_error".equalsIgnoreCase(ex.getMessage())) {
                throw new Exception("admp.mgmt.user_mgmt.cre_template.statmsg.template_cross_copy_error");
            }
            // Any other failure is reported with the generic save-error key, including a failure
            // in rule copying after the new layout was already saved; the real cause appears only
            // in the printed stack trace.
            String exception = "admp.mgmt.fc_layout_common.text_status_msg_error_occurred_while_saving_the_template";
            throw new Exception(exception);
        }
    }

    /**
     * Applies one domain change to four mapping table pairs: login, login group, requester login
     * and requester policy. Each pair is the all-layouts table, the per-layout table and its id
     * column. Each call catches its own errors, so a failure on one pair does not stop the others.
     */
    public static void changeDomainForDefaultTemplate(long templateCategoryId, long layoutId, String domainName) {
        changeDomainForDefaultTemplate(templateCategoryId, layoutId, domainName,
                "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
        changeDomainForDefaultTemplate(templateCategoryId, layoutId, domainName,
                "FcHDTGroupToAllLayoutMapping", "FcHDTGroupToLayoutMapping", "GROUP_ID");
        changeDomainForDefaultTemplate(templateCategoryId, layoutId, domainName,
                "FcRequesterAllLayoutMapping", "FcRequestertoLayoutMapping", "LOGIN_ID");
        changeDomainForDefaultTemplate(templateCategoryId, layoutId, domainName,
                "FcRequesterPolicyAllLayoutMap", "FcRequesterPolicytoLayoutMap", "POLICY_ID");
    }

    /**
     * Works on rows of tableName that mark layoutId as a default layout. A row with no domain gets
     * domainName. A row in a different domain is deleted when its id has all-layouts authorization
     * and the pair is not the FcHDTtoAllLayoutMapping pair; otherwise it moves to the new domain
     * and loses its default flag. Rows already in domainName (compared case-insensitively) and a
     * null domainName leave the rows untouched. All changes are committed together, then result
     * data is refreshed for the login ids collected along the way.
     */
    public static void changeDomainForDefaultTemplate(long templateCategoryId, long layoutId, String domainName,
            String allLayoutMappingTableName,String tableName, String columnName) {
        try {
            // The query selects all columns of the per-layout table, restricted by the
            // default-layout flag and the layout id.
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn(tableName, "IS_DEFAULT_LAYOUT"), true, 0);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "LAYOUT_ID"), layoutId, 0));

            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);

            Iterator it = dataObject.getRows(tableName);
            ArrayList<Row> toBeDeletedRowList = new ArrayList<Row>();
            ArrayList<Long> loginIdList = new ArrayList<Long>();
            while(it.hasNext()) {
                Row row = (Row) it.next();
                String oldDomainName = (String)row.get("DOMAIN_NAME");
                // columnName is LOGIN_ID, GROUP_ID or POLICY_ID depending on the pair, so this
                // variable can hold a group or policy id despite its name.
                Long loginId = (Long)row.get(columnName);
                // Ids are collected for updateResultData only for the login pair, because
                // updateResultData works on login ids.
                if(allLayoutMappingTableName.equals("FcHDTtoAllLayoutMapping")) {
                    loginIdList.add(loginId);
                }
                // A row with no domain is assigned to the new domain and keeps its default flag.
                if(oldDomainName == null && domainName != null) {
                    row.set("DOMAIN_NAME", domainName);
                    dataObject.updateRow(row);
                } else if(domainName != null && !domainName.equalsIgnoreCase(oldDomainName)){
                     boolean isAllLayoutsAuthorizedForHDT = FcTemplateAuthorization.isAllLayoutsAuthorized(loginId,
                        templateCategoryId, allLayoutMappingTableName, columnName, Boolean.TRUE);
                     // For the login pair the row is never deleted, even for an authorized id; it
                     // always takes the update branch instead.
                     if(isAllLayoutsAuthorizedForHDT && !allLayoutMappingTableName.equals("FcHDTtoAllLayoutMapping")) {
                         toBeDeletedRowList.add(row);
                     } else {
                        row.set("DOMAIN_NAME", domainName);
                        row.set("IS_DEFAULT_LAYOUT", Boolean.FALSE);
                        dataObject.updateRow(row);
                     }
                }
            }
            // Deletions are collected during the walk and applied only after it finishes, keeping
            // the row iteration separate from row removal.
            for(int i=0; i<toBeDeletedRowList.size(); i++) {
                dataObject.deleteRow(toBeDeletedRowList.get(i));
            }
            // One persistence update commits both the updated and the deleted rows.
            CommonUtil.getPersistence().update(dataObject);
            // The list is not de-duplicated, so a login that appears in several rows is refreshed
            // once per row.
            for(Long id : loginIdList) {
                updateResultData(id);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles whether layoutId is this login's default layout for the category by writing
     * FcHDTtoDefaultLayoutMapping, and returns a status message key. If another layout is the
     * current default, that default is removed and this layout is added. If this layout is the
     * current default, it is removed. If there is no default, this layout is added. Any exception
     * yields the error key instead.
     */
    public static String toggleDefaultLayoutId(long loginId, long templateCategoryId, long layoutId) {
        String domainName = FcLayoutViewHandler.getLayoutDomainName(layoutId);
        Long currentDefaultTemplate_hdt = null;
        String statusMsg = "";
        try {
            // An empty domain string is treated the same as null and takes the list-based branch.
            if(domainName != null && !domainName.equals("")) {
                currentDefaultTemplate_hdt = FcDefaultLayoutHandler.getAuthorizedDefaultLayoutId(loginId,
                    templateCategoryId, "FcHDTtoLayoutMapping", domainName, true);
            } else {
                ArrayList<Long> defaultTemplateList = FcDefaultLayoutHandler.getAuthorizedDefaultLayoutIdList(loginId,
                    templateCategoryId, "FcHDTtoLayoutMapping", true);
                // Without a domain, a layout already in the authorized default list counts as the
                // current default, so the toggle removes it. Otherwise every listed default
                // mapping is deleted and the current default stays null, so the final branch adds
                // this layout. Example: defaults [7, 9] and layoutId 5 → mappings for 7 and 9 are
                // removed and 5 is added.
                if(defaultTemplateList.contains(layoutId)) {
                    currentDefaultTemplate_hdt = layoutId;
                } else if(defaultTemplateList.size() > 0){
                    for(Long id : defaultTemplateList) {
                        deleteHdtToLayoutMapping(loginId, id, "FcHDTtoDefaultLayoutMapping");
                    }
                }
            }
            // layoutId is a primitive long, so != and == unbox the Long and compare values, not
            // references.
            if(currentDefaultTemplate_hdt != null && currentDefaultTemplate_hdt != layoutId) {
                deleteHdtToLayoutMapping(loginId, currentDefaultTemplate_hdt, "FcHDTtoDefaultLayoutMapping");
                // After the old default mapping is removed, no explicit row is added when
                // getDefaultLayoutIdForHdt already returns this layout for the login.
                Long groupDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutIdForHdt(loginId,
                    templateCategoryId, domainName);
                if(groupDefaultLayoutId == null || groupDefaultLayoutId != layoutId) {
                    addHdtToLayoutMapping(loginId, templateCategoryId, layoutId, true,
                        "FcHDTtoDefaultLayoutMapping", domainName);
                }
                statusMsg = "admp.mgmt.fc_layout_common.text_status_msg_successfully_set_default_template";
            } else if(currentDefaultTemplate_hdt != null && currentDefaultTemplate_hdt == layoutId) {
                deleteHdtToLayoutMapping(loginId, currentDefaultTemplate_hdt, "FcHDTtoDefaultLayoutMapping");
                statusMsg = "admp.mgmt.fc_layout_common.text_status_msg_successfully_remove_default_template";
            } else if(currentDefaultTemplate_hdt == null) {
                addHdtToLayoutMapping(loginId, templateCategoryId, layoutId, true,
                    "FcHDTtoDefaultLayoutMapping", domainName);
                statusMsg = "admp.mgmt.fc_layout_common.text_status_msg_successfully_set_default_template";
            }
            // Result data is refreshed after whichever branch ran; it is skipped only when an
            // exception occurred.
            updateResultData(loginId);
        } catch(Exception ex) {
            ex.printStackTrace();
            statusMsg = "admp.mgmt.fc_layout_common.text_status_msg_error_while_setting_default_template";
        }
        return statusMsg;
    }

    /**
     * Inserts one mapping row for login, category and layout into the named table. Errors are
     * printed and swallowed, so callers cannot detect a failed insert.
     */
    public static void addHdtToLayoutMapping(long loginId, long templateCategoryId, long layoutId, boolean isDefaultLayout,
                                             String hdtLayoutMappingTable, String domainName) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row(hdtLayoutMappingTable);
            r.set("LOGIN_ID", loginId);
            r.set("TEMPLATE_CATEGORY_ID",templateCategoryId);
            r.set("LAYOUT_ID", layoutId);
            // DOMAIN_NAME is written only when given, so a null domain leaves the column at its
            // table default.
            if (domainName != null) {
                r.set("DOMAIN_NAME", domainName);
            }
            // FcHDTtoDefaultLayoutMapping rows get no IS_DEFAULT_LAYOUT value; in
            // toggleDefaultLayoutId a row's presence in that table is what marks the default.
            if(!hdtLayoutMappingTable.equalsIgnoreCase("FcHDTtoDefaultLayoutMapping")) {
                r.set("IS_DEFAULT_LAYOUT", isDefaultLayout);
            }
            dataObject.addRow(r);
            // The new row is committed immediately in its own add call.
            CommonUtil.getPersistence().add(dataObject);

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the mapping row for the layout and login, sets its default flag and domain, and writes
     * it back. Unlike the add and delete helpers, exceptions propagate to the caller, and a
     * matching row is expected to exist.
     */
    public static void updateHdtToLayoutMapping(long loginId, long layoutId, boolean isDefaultLayout,
                                             String hdtLayoutMappingTable, String domainName) throws Exception {

        Criteria criteria = new Criteria(Column.getColumn(hdtLayoutMappingTable, "LAYOUT_ID"), layoutId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(hdtLayoutMappingTable, "LOGIN_ID"), loginId, 0));
        // In FcHDTtoLayoutMapping only USER_DATA rows are targeted; the RESULT_DATA rows for the
        // same pair are left for updateResultData.
        if(hdtLayoutMappingTable.equalsIgnoreCase("FcHDTtoLayoutMapping")) {
            criteria = criteria.and(new Criteria(Column.getColumn(hdtLayoutMappingTable, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
        }
        DataObject updateDO = CommonUtil.getPersistence().get(hdtLayoutMappingTable, criteria);
        Row r = updateDO.getRow(hdtLayoutMappingTable);
        // The default flag is skipped for FcHDTtoDefaultLayoutMapping, matching
        // addHdtToLayoutMapping.
        if(!hdtLayoutMappingTable.equalsIgnoreCase("FcHDTtoDefaultLayoutMapping")) {
            r.set("IS_DEFAULT_LAYOUT", isDefaultLayout);
        }
        if (domainName != null) {
            r.set("DOMAIN_NAME", domainName);
        }
        updateDO.updateRow(r);
        CommonUtil.getPersistence().update(updateDO);

    }

    /**
     * Deletes mapping rows for the layout and login from the named table. Errors are printed and
     * swallowed.
     */
    public static void deleteHdtToLayoutMapping(long loginId, long layoutId, String hdtLayoutMappingTable) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(hdtLayoutMappingTable, "LAYOUT_ID"), layoutId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(hdtLayoutMappingTable, "LOGIN_ID"), loginId, 0));
            // As in updateHdtToLayoutMapping, only USER_DATA rows are removed from
            // FcHDTtoLayoutMapping.
            if(hdtLayoutMappingTable.equalsIgnoreCase("FcHDTtoLayoutMapping")) {
                criteria = criteria.and(new Criteria(Column.getColumn(hdtLayoutMappingTable, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
            }
            // The criteria alone name the target table, so this delete touches only rows of
            // hdtLayoutMappingTable.
            CommonUtil.getPersistence().delete(criteria);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    

    /**
     * Checks whether a customized template is in use or not 
     * @param layoutId id of the template
     * @param technicianId not required for creator
     * @return boolean isUsed
     */
    public static boolean isTemplateUsed(Long layoutId, Long technicianId){
		DataObject dataObj = null;
		try{
			// The first check is direct references: a layout id used by workflow requests,
			// automations, automation policies or orchestration templates, or reported in use by
			// isMgmtTempInUse, makes the result true right away.
			ArrayList usingLayoutIds = new ArrayList();
			usingLayoutIds.addAll(AutomationUtil.getWFReqLayoutIds());
			usingLayoutIds.addAll(AutomationUtil.getAutomationLayoutIds());
			usingLayoutIds.addAll(AutomationUtil.getAutomationPolicyLayoutIds());
			usingLayoutIds.addAll(OrchestrationUtil.getOrchestrationTemplateLayoutIds());
			if(usingLayoutIds.contains(layoutId) || OrchestrationUtil.isMgmtTempInUse(layoutId)){
				return true;
			}
			//To check whether this template is delegated to technicians other than the creator and the admin
			ArrayList loginIdsList = new ArrayList(2);
			// loginIdsList holds the logins whose mappings do not count as delegation: always the
			// admin, plus the creator only when the caller is the creator. Example: creator 5 and
			// caller 5 exclude {5, admin}; creator 5 and caller 8 exclude only admin, so the
			// creator's own mapping counts.
			Long createdBy = FcLayoutViewHandler.getCreator(layoutId);
			if(technicianId.equals(createdBy)){
				loginIdsList.add(createdBy);
			}
			loginIdsList.add(CommonUtil.ADMIN_LOGIN_ID);
			Criteria crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
			// Only mappings belonging to logins outside the excluded list are fetched.
			crit= crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"),loginIdsList.toArray(),QueryConstants.NOT_IN));
			dataObj= CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", crit);
			ArrayList delegatedIds = new ArrayList();
			// Another login having this layout as its default means the layout is in use.
			// Otherwise a plain mapping counts only when that login has an FcHDTtoAllLayoutMapping
			// entry for the category with IS_ALL_SELECTED false. Mappings of logins without such
			// an entry do not make the layout used.
			if(!dataObj.isEmpty()){
				Iterator iterator = dataObj.getRows("FcHDTtoLayoutMapping",new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "IS_DEFAULT_LAYOUT"),true,QueryConstants.EQUAL));
				if(iterator.hasNext()){
					return true;
				}else{
					// Distinct login ids are gathered so the all-layouts lookup below uses each
					// login once.
					iterator = dataObj.getRows("FcHDTtoLayoutMapping");
					while(iterator.hasNext()){
						Row row = (Row)iterator.next();
						Long loginId = (Long)row.get("LOGIN_ID");
						if(!delegatedIds.contains(loginId)){
							delegatedIds.add(loginId);
						}
					}
					Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
					Criteria allLayoutCrit = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL);
					allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "IS_ALL_SELECTED"),false,QueryConstants.EQUAL));
					allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"),delegatedIds.toArray(),QueryConstants.IN));
					dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", allLayoutCrit);
					// At least one delegated login that picks layouts individually for this
					// category marks the layout as used.
					if(!dataObj.isEmpty()){
						return true;
					}
				}
			}
			//To check whether this template is delegated to technician groups
			delegatedIds = new ArrayList();
			// Group mappings are checked without excluding admin or creator and without the
			// default-flag shortcut; they count only when the group has an all-layouts entry with
			// IS_ALL_SELECTED false.
			crit = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
			dataObj= CommonUtil.getPersistence().get("FcHDTGroupToLayoutMapping", crit);
			if(!dataObj.isEmpty()){
				Iterator iterator = dataObj.getRows("FcHDTGroupToLayoutMapping");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					Long groupId = (Long)row.get("GROUP_ID");
					if(!delegatedIds.contains(groupId)){
						delegatedIds.add(groupId);
					}
				}
				Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
				Criteria allLayoutCrit = new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL);
				allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "IS_ALL_SELECTED"),false,QueryConstants.EQUAL));
				allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "GROUP_ID"),delegatedIds.toArray(),QueryConstants.IN));
				dataObj = CommonUtil.getPersistence().get("FcHDTGroupToAllLayoutMapping", allLayoutCrit);
				if(!dataObj.isEmpty()){
					return true;
				}
			}
			//Checking the same for Requester Layouts
			delegatedIds = new ArrayList();
			// Requester mappings use the same exclusion list and the same two-step test as the
			// login mappings, and this step decides the final result.
			crit = new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
			crit= crit.and(new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "LOGIN_ID"),loginIdsList.toArray(),QueryConstants.NOT_IN));
			dataObj= CommonUtil.getPersistence().get("FcRequestertoLayoutMapping", crit);
			// No requester mapping left after exclusions means nothing else made the layout used,
			// so the result is false.
			if(dataObj.isEmpty()){
				return false;
			}else{
				Iterator iterator = dataObj.getRows("FcRequestertoLayoutMapping",new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "IS_DEFAULT_LAYOUT"),true,QueryConstants.EQUAL));
				if(iterator.hasNext()){
					return true;
				}else{
					iterator = dataObj.getRows("FcRequestertoLayoutMapping");
					while(iterator.hasNext()){
						Row row = (Row)iterator.next();
						Long loginId = (Long)row.get("LOGIN_ID");
						if(!delegatedIds.contains(loginId)){
							delegatedIds.add(loginId);
						}
					}
					Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
					Criteria allLayoutCrit = new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL);
					allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "IS_ALL_SELECTED"),false,QueryConstants.EQUAL));
					allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "LOGIN_ID"),delegatedIds.toArray(),QueryConstants.IN));
					dataObj = CommonUtil.getPersistence().get("FcRequesterAllLayoutMapping", allLayoutCrit);
					if(dataObj.isEmpty()){
						return false;
					}else{
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any error reports the layout as in use, so a failed check never reports a used
			// layout as free.
			return true;
		}
	}

    /**
     * Delete the layout
     * @param layoutId
     * @return boolean
     */
    public static boolean deleteLayout(Long layoutId){
		
		// The result is false only when an exception occurs; a missing layout or a layout that is
		// not normal still returns true.
		boolean isDeleted = true;
		try{
		    // Only layouts whose DEFAULT_VALUE equals TEMPLATEBEHAVIOUR_NORMAL match, so other
		    // layouts are never deleted here.
		    Criteria crit = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
		    crit = crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_NORMAL, QueryConstants.EQUAL));
		    DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);
		    if(!dataObj.isEmpty()){
				// Rule ids are gathered while the layout row still exists, and the rules are
				// removed through MgmtRuleHandler after the layout delete.
				ArrayList<Long> ruleIds = getLayoutMappingRules(layoutId);
				logg.log(Level.INFO,"RuleIDs Mapped to this layout is : "+ruleIds);
				CommonUtil.getPersistence().delete(crit);
				logg.log(Level.INFO," Successfully deleted the layout");

				// Rules are deleted only when at least one mapping was found, which avoids calling
				// deleteMgmtRules with an empty array.
				if(!ruleIds.isEmpty()){
					MgmtRuleHandler.deleteMgmtRules(ruleIds.toArray(new Long[ruleIds.size()]));
					logg.log(Level.INFO," Successfully deleted the layout rules");
				}
			}
		} catch (Exception e) {
		    isDeleted = false;
		    e.printStackTrace();
		}
		return isDeleted;
    }

    /**
     * Change the template category
     * @param layoutId
     * @param templateGroupCategoryId (new)
     * @return boolean
     */
    public static boolean changeCategory(Long layoutId, Integer templateGroupCategoryId){
	
	    // Sets the layout's TEMPLATE_GROUP_CATEGORY_ID with a single update query. The new id is
	    // not checked, and a layout id matching no row still returns true.
	    boolean isChanged = true;
	    try{
			UpdateQuery updateQuery = new UpdateQueryImpl("FcLayout");
			Criteria criteria = new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			// Only the group category column changes; the layout's TEMPLATE_CATEGORY_ID stays as
			// it is.
			updateQuery.setUpdateColumn("TEMPLATE_GROUP_CATEGORY_ID",templateGroupCategoryId);
			CommonUtil.getPersistence().update(updateQuery);
			logg.log(Level.INFO," Successfully Changed the layout");
	    }catch(Exception e){
			isChanged = false;
			e.printStackTrace();
	    }
		return isChanged;
    }

    /** 
     * Add New Category.
     * @param templateGroupCategoryName
     */
    public static JSONObject addNewCategory(String templateGroupCategoryName,AdventNetResourceBundle rb,Long templateCategoryId){
    	// Always returns a JSON object. On success it carries templateGroupCategoryId, message and
    	// status; on an exception the object may lack some or all of these keys.
    	JSONObject resultParams=new JSONObject();
    	try{
    		// The name is first looked up inside this template category, so the same subcategory
    		// name can exist under different categories.
    		Long templateGroupCategoryId=getTemplateGroupCategoryID(templateCategoryId,templateGroupCategoryName);
    		// A new row is created only when the name is unused in the category and is not
    		// "Default" (ignoring case); every other case returns the already-exists warning. A
    		// null name fails at equalsIgnoreCase before its null check and ends in the catch
    		// below.
    		if(templateGroupCategoryId==null && !templateGroupCategoryName.equalsIgnoreCase("Default") && templateGroupCategoryName!=null && !templateGroupCategoryName.isEmpty()){
	    		DataObject dataObj=CommonUtil.getPersistence().constructDataObject();
	    		Row row=new Row("FcTemplateGroupCategory");
	    		row.set("TEMPLATE_GROUP_CATEGORY_NAME",templateGroupCategoryName);
	    		row.set("TEMPLATE_CATEGORY_ID",templateCategoryId);
	        	dataObj.addRow(row);
	        	// fillGeneratedValues assigns TEMPLATE_GROUP_CATEGORY_ID before the add, so the id
	        	// is available for the response.
	        	DataAccess.fillGeneratedValues(dataObj);
	         	templateGroupCategoryId=(Long)row.get("TEMPLATE_GROUP_CATEGORY_ID");
	         	CommonUtil.getPersistence().add(dataObj);
	         	resultParams.put("templateGroupCategoryId",templateGroupCategoryId);
	         	resultParams.put("message",rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.success_created_subcategory"));
	         	resultParams.put("status","success");
	    	}else{
	    		resultParams.put("message",rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.subcategory_already_exists"));
	    		resultParams.put("status", "warning");
	    	}
    	}catch(Exception e){
    		// Errors are only printed, so the caller gets whatever keys were put before the
    		// failure.
    		e.printStackTrace();
    	}
        return resultParams;
    }

    /**
     * Update Selected Category Name.
     * @param templateCategoryId
     * @param templateGroupCategoryId
     * @param templateGroupCategoryName
     * @param rb
     * @return
     */
    public static JSONObject updateCategoryName(Long templateCategoryId,Long templateGroupCategoryId,String templateGroupCategoryName, AdventNetResourceBundle rb){
    	// Status starts as "error" with the error message, and only the two branches below change
    	// it. An exception leaves the error values in place.
    	JSONObject result=new JSONObject();
    	String message=rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_updating_subcategory");
    	String status="error";
    	try{
    		// A rename is allowed only when no subcategory in the category already has the new
    		// name. Renaming a group to its own current name therefore finds itself and returns
    		// the warning.
    		Long isTemplateGroupCategoryIdAvailable=getTemplateGroupCategoryID(templateCategoryId,templateGroupCategoryName);
    		if(isTemplateGroupCategoryIdAvailable==null && !templateGroupCategoryName.equalsIgnoreCase("Default")){
    			UpdateQuery updateQuery = new UpdateQueryImpl("FcTemplateGroupCategory");
    			Criteria criteria = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_ID"),templateGroupCategoryId,QueryConstants.EQUAL);
    			updateQuery.setCriteria(criteria);
    			updateQuery.setUpdateColumn("TEMPLATE_GROUP_CATEGORY_NAME",templateGroupCategoryName);
    			CommonUtil.getPersistence().update(updateQuery);
    			// After the database update, FcLayoutUtil is given the new name so that its own
    			// record of the group name matches the stored row.
    			FcLayoutUtil.updateGroupCategoryName(templateGroupCategoryId, templateGroupCategoryName);
    			message=rb.getString("admp.mgmt.fc_layout_common.layout_mgmt_status.success_updated_GroupCategory");
	        	status="success";
    		}else{
    			message=rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.subcategory_already_exists");
    			status="warning";
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	result.put("message",message);
    	result.put("status",status);
    	return result;
    }

	/**
	 * Remove Selected Category.
	 * @param templateCategoryId
	 * @param templateGroupCategoryId
	 * @param rb
	 * @return
	 */
	public static JSONObject removeCategory(Long templateCategoryId,Long templateGroupCategoryId, AdventNetResourceBundle rb){
    	// Deletes a subcategory after moving its layouts to the category's default subcategory.
    	// Status starts as "error" and changes to "success" only when the delete completes.
    	JSONObject result=new JSONObject();
    	String message=rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_deleting_subcategory");
    	String status="error";
    	try{
    		// The default subcategory is the row whose stored name is this resource key, looked up
    		// within the same template category.
    		Long defaultCategoryID=getTemplateGroupCategoryID(templateCategoryId,"admp.deleg.hdt_deleg.hdd_reports.default");
    		// The default subcategory itself can never be removed.
    		if(templateGroupCategoryId.equals(defaultCategoryID)){
    			result.put("message",rb.getString("admp.mgmt.fc_layout_common.layout_mgmt_status.cannot_delete_default_group_category"));
    			result.put("status", "error");
    			return result;
    		}
    		// Layouts in the deleted group are reassigned to the default group before the count
    		// check below.
    		UpdateQuery updateQuery = new UpdateQueryImpl("FcLayout");
    		Criteria criteria = new Criteria(Column.getColumn("FcLayout","TEMPLATE_GROUP_CATEGORY_ID"),templateGroupCategoryId,QueryConstants.EQUAL);
    		updateQuery.setCriteria(criteria);
    		updateQuery.setUpdateColumn("TEMPLATE_GROUP_CATEGORY_ID",defaultCategoryID);
    		CommonUtil.getPersistence().update(updateQuery);
    		
    		/*Get count of layouts which has the group category as the deleting one*/
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("FcLayout"));
			// Counts layouts still pointing at the group. The count runs after the reassignment,
			// so it blocks deletion only if layouts still reference the group after that update.
			sq.addSelectColumn(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID").count());
			Criteria countCrit = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"),templateGroupCategoryId,QueryConstants.EQUAL);
			sq.setCriteria(countCrit);
    		if(DBUtil.getCount(sq).intValue()>0){
    			result.put("message",rb.getString("admp.mgmt.fc_layout_common.layout_mgmt_status.templates_have_same_group_category_cannot_delete"));
    			result.put("status","error");
    			return result;
    		}
    		/*If the group category has no templates then only allow the group category deletion*/
    		Criteria crit = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_ID"),templateGroupCategoryId,QueryConstants.EQUAL);
    		// Only this path removes the group row and then drops its name from FcLayoutUtil.
    		CommonUtil.getPersistence().delete(crit);
    		FcLayoutUtil.removeGroupCategoryName(templateGroupCategoryId);
    		logg.log(Level.INFO," Successfully deleted the Category");
    		message=rb.getString("admp.mgmt.fc_layout_common.layout_mgmt_status.success_deleted_GroupCategory");
    		status="success";
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	result.put("message",message);
    	result.put("status",status);
    	return result;
    }

    /**
     * Returns the TEMPLATE_GROUP_CATEGORY_ID of the named group in the given category, or null
     * when there is no match or an error occurs. The lookup reads through cached persistence.
     */
    public static Long getTemplateGroupCategoryID(Long templateCategoryID,String templateGroupCategoryName){
    	Long templateGroupCategoryId=null;
    	try{
    		// The name criteria passes a fourth constructor argument of true, which changes how
    		// the name is compared from the plain three-argument form used elsewhere.
    		Criteria cri = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_NAME"), templateGroupCategoryName, QueryConstants.EQUAL,true);
    		cri=cri.and(new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_CATEGORY_ID"), templateCategoryID, QueryConstants.EQUAL));
    		DataObject dataObject=CommonUtil.getCachedPersistence().get("FcTemplateGroupCategory", cri);
    		// When several rows match, the id comes from the row that getRow returns.
    		if(!dataObject.isEmpty()){
    			Row r=dataObject.getRow("FcTemplateGroupCategory");
        		templateGroupCategoryId = (Long)r.get("TEMPLATE_GROUP_CATEGORY_ID");
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return templateGroupCategoryId;
    }

    /**
     * Get the rule IDs which are mapped to specified Layout ID
     * @param layoutId
     * @return ruleID's in List
     */
    public static ArrayList getLayoutMappingRules(Long layoutId) {
        ArrayList<Long> ruleIds = new ArrayList<Long>();
        try {
		    Criteria cri = new Criteria(Column.getColumn("FcRulesToLayoutsMapping", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
		    SelectQuery query = new SelectQueryImpl(Table.getTable("FcRulesToLayoutsMapping"));
		    query.setCriteria(cri);
		    // UNIQUE_ID is selected alongside RULE_ID; only RULE_ID is read back.
		    query.addSelectColumn(Column.getColumn("FcRulesToLayoutsMapping", "UNIQUE_ID"));
		    query.addSelectColumn(Column.getColumn("FcRulesToLayoutsMapping", "RULE_ID"));
		    DataObject dObj = CommonUtil.getPersistence().get(query);
		    if (!dObj.isEmpty()) {
				Iterator iterator=dObj.getRows("FcRulesToLayoutsMapping");
				Row ruleMappingRow=null;
				while(iterator.hasNext()){
				    ruleMappingRow=(Row)iterator.next();
				    Long rule_id=(Long)ruleMappingRow.get("RULE_ID");
				    ruleIds.add(rule_id);
				}
		    }
		}catch (Exception ex) {
		  ex.printStackTrace();
		}
		return ruleIds;
    }

    /**
     * Saves the layout without cross copy template properties
     *
	 * @param  fcRhsLayout layout to save
     * @param  action save action
     * @param  loginId login id of the user
     * @return Long associated template id
     * @throws Exception
     */
	public static Long saveLayout(FcLayout fcRhsLayout,String action,Long loginId) throws Exception{
		return saveLayout(fcRhsLayout, action,loginId, null);
	}

    /**
     * Writes a whole FcLayout into one DataObject and commits it with a single DataAccess.update.
     * With action "Update" it rewrites an existing layout: old tab and IAM-app rows are marked
     * deleted, the FcLayout row is updated in place, and the delegated mappings are adjusted when
     * the domain changes. Any other action inserts a new FcLayout row with a generated id. The tab
     * tree and IAM-app rows are then added, and new layouts get login and requester mapping rows.
     * Non-null crossCopyTemplateProps remap fields into another category, drop incompatible ones
     * and prune emptied containers. Returns the layout id.
     */
    public static Long saveLayout(FcLayout fcRhsLayout, String action, Long loginId, Hashtable crossCopyTemplateProps) throws Exception {
        logg.log(Level.INFO, " Save Layout started -- action : " + action);
        Long layoutId = fcRhsLayout.getLayoutId();

        boolean isCustomizedLayout = false;
        // The resource bundle supplies localized sub-tab names and placeholder texts used in
        // cross-copy.
        AdventNetResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(loginId);
        boolean crossCopyTemplate = false;
    // Creating an ArrayList from the list of cross copy special fields
        ArrayList<Long> crossCopyTemplateSpecialFieldsList = new ArrayList<Long>(Arrays.asList(crossCopyTemplateSpecialFields));
        ArrayList<Long> conflictHandledFieldsList = new ArrayList<Long>(Arrays.asList(conflictHandledFields));
        // The target category defaults to the layout's own. Cross-copy replaces it, which changes
        // the category written to the layout row, the supported IAM apps and the mapping rows.
        Long toBeUpdatedTemplateCategoryId = fcRhsLayout.getTemplateCategoryId();
        DataObject templateCategoryFieldsDO = null;
        // Non-null props alone switch on cross-copy mode. templateCategoryFieldsDO holds the
        // target category's field rows, used to pick each sub-tab's LHS_SUB_TAB_ID.
        if(crossCopyTemplateProps != null) {
            crossCopyTemplate = true;
            toBeUpdatedTemplateCategoryId = (Long) crossCopyTemplateProps.get("copyTemplateCategoryId");
            templateCategoryFieldsDO = FcLayoutViewHandler.getTCtoFieldsDataObject(toBeUpdatedTemplateCategoryId);
        }
        // One DataObject collects every add, update and delete for this save, so the commit at the
        // end applies them together.
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Row fcLayoutRow = null;
        // For a copy, the custom flag is copied from the source layout and forced true in a
        // cross-copy. For other actions it is computed from the layout's content by
        // FcLayoutCommonUtil.
        if(action.equalsIgnoreCase("copyTemplate")) {
            isCustomizedLayout = fcRhsLayout.isCustomLayout();
            if( crossCopyTemplate) {
                isCustomizedLayout = true;
            }
        }
        else {
            isCustomizedLayout = FcLayoutCommonUtil.isCustomizedLayout(fcRhsLayout);
        }
        if ("Update".equals(action)) {
                // On update, the stored tab rows are merged in and then marked deleted in memory;
                // the tree added later in the same DataObject replaces them at commit time.
                Criteria cri = new Criteria(Column.getColumn("FcLayoutTab", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                dataObj.merge(CommonUtil.getPersistence().get("FcLayoutTab", cri));
                // deleteRows marks the merged FcLayoutTab rows for deletion in the pending
                // DataObject only.
                dataObj.deleteRows("FcLayoutTab", cri);
                cri = new Criteria(Column.getColumn("FcLayoutToIAMAppId", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                dataObj.merge(CommonUtil.getPersistence().get("FcLayoutToIAMAppId", cri));
                dataObj.deleteRows("FcLayoutToIAMAppId", cri);
                // The stored layout row is read to compare its current domain with the incoming
                // one.
                cri = new Criteria(Column.getColumn("FCLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                DataObject fcLayoutDataObj = CommonUtil.getPersistence().get("FCLayout", cri);
                if (fcLayoutDataObj != null) {
                    Row row = fcLayoutDataObj.getFirstRow("FCLayout");
                    String currentDomainName = (String) row.get("DOMAIN_NAME");
                    // A domain change is detected only when the stored domain is non-null and
                    // differs case-insensitively. A layout moving from no domain to a domain skips
                    // this block.
                    if (currentDomainName != null && !currentDomainName.equalsIgnoreCase(fcRhsLayout.getDomainName())) {
                        DataSet dataSet = null;
                        Connection connection = null;
                        RelationalAPI relationalAPI = null;
                        try {
                            // On a domain change, per-login mappings are adjusted, every default
                            // mapping for the layout is removed, and all group mappings for it are
                            // deleted. These calls write to the database directly, outside the
                            // pending DataObject, and their failures are only printed.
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
                // The stored FcLayout row is merged in and only the listed columns are
                // overwritten. TEMPLATE_CATEGORY_ID and the created time and creator keep their
                // stored values.
                Criteria updateCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), fcRhsLayout.getLayoutId(), QueryConstants.EQUAL);
                dataObj.merge(CommonUtil.getPersistence().get("FcLayout", updateCriteria));
                fcLayoutRow = dataObj.getRow("FcLayout");
                fcLayoutRow.set("LAYOUT_NAME", fcRhsLayout.getLayoutName()); 
                fcLayoutRow.set("MODIFIED_TIME", fcRhsLayout.getModifiedTime()); 
                fcLayoutRow.set("DEFAULT_VALUE", fcRhsLayout.getDefaultValue()); 
                fcLayoutRow.set("DOMAIN_NAME", fcRhsLayout.getDomainName()); 
                fcLayoutRow.set("LAYOUT_DESCRIPTION", fcRhsLayout.getDescription()); 
                // IS_CUSTOM_LAYOUT is the value computed above, not one read from fcRhsLayout.
                fcLayoutRow.set("IS_CUSTOM_LAYOUT", isCustomizedLayout); 
                
                fcLayoutRow.set("TEMPLATE_GROUP_CATEGORY_ID",fcRhsLayout.getTemplateGroupCategoryId()); 
                dataObj.updateRow(fcLayoutRow);
        }
        else {
            // Group category id 0 means none was chosen, so a new group is created from
            // getTemplateGroupCategoryName and its id is stored on the layout before the row is
            // built.
            if(fcRhsLayout.getTemplateGroupCategoryId() == 0) {
                Long tempId = saveTemplateGroupCategory(fcRhsLayout.getTemplateCategoryId(), fcRhsLayout.getTemplateGroupCategoryName());
                fcRhsLayout.setTemplateGroupCategoryId(tempId);
            }
            // addRow builds the FcLayout row from the layout's own values. A cross-copy then
            // replaces its category and places it in the target category's default group, looked
            // up by the default-name key.
            fcLayoutRow = fcRhsLayout.addRow(new Row("FcLayout"));
            if( crossCopyTemplate) {
                fcLayoutRow.set("TEMPLATE_CATEGORY_ID", toBeUpdatedTemplateCategoryId);
                Long copyTemplateGroupCategoryId = getTemplateGroupCategoryID(toBeUpdatedTemplateCategoryId,""+"admp.deleg.hdt_deleg.hdd_reports.default");
                fcLayoutRow.set("TEMPLATE_GROUP_CATEGORY_ID", copyTemplateGroupCategoryId);
            }
            
            fcLayoutRow.set("IS_CUSTOM_LAYOUT", isCustomizedLayout);
            dataObj.addRow(fcLayoutRow);
            // fillGeneratedValues assigns the new LAYOUT_ID before commit, so tab rows and mapping
            // rows added below can refer to it.
            DataAccess.fillGeneratedValues(dataObj);
            layoutId = (Long) fcLayoutRow.get("LAYOUT_ID"); //Because layoutId has to be reused for the link
        }
        // Outside cross-copy these stay empty and are never read.
        Hashtable fieldDetailsForCrossCopy = new Hashtable();
        Hashtable crossTemplateCategoryCustomFieldsHash = new Hashtable();
        if( crossCopyTemplate) {
                fieldDetailsForCrossCopy = (Hashtable) crossCopyTemplateProps.get("fieldDetailsForCrossCopy");
                crossTemplateCategoryCustomFieldsHash = (Hashtable) crossCopyTemplateProps.get("crossTemplateCategoryCustomFieldsHash");
            }
        // Each child row is built from its parent row. The counters track the children that
        // survive in this pass so that emptied containers can be removed in cross-copy.
        ArrayList<FcLayoutTab> fcTabList = fcRhsLayout.getFcLayoutTabList();
        for (FcLayoutTab fcTab : fcTabList) {
            // fcTab.addRow links the tab row to fcLayoutRow, which is either the updated existing
            // row or the newly generated one.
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
                    // In a cross-copy, mail-enabled and no-mail sub-tabs are renamed to the target
                    // category's localized titles. Target categories other than user creation and
                    // user modification keep the copied names.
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
                        // Each field starts as compatible with empty props; the cross-copy checks
                        // below may mark it incompatible or fill NEW_FIELD_ID and the component
                        // ids.
                        for(FcLayoutField fcField: fcFieldsList ) {
                            boolean isFieldCompatible = true; 
                            Properties newFieldProps = new Properties(); 
                            Long componentId = fcField.getComponentId(); 
                            if(crossCopyTemplate) {
                               // continue skips the field before fieldCount is incremented, so a
                               // group of only such fields ends up empty and is pruned.
                               if (Arrays.asList(skipM365FieldsInCrossCopy).contains(fcField.getFieldId())) {
                                   continue;
                               }
                               // A field with no entry in the cross-copy mapping can still be
                               // copied only if it is a custom field. Other unmapped fields are
                               // incompatible.
                               if (fieldDetailsForCrossCopy.get(fcField.getFieldId())== null) {
                                if(fcField.getIsCustomField()) {
                                    // Custom fields not using component 16 are mapped through
                                    // their custom id to the target category's field with the same
                                    // custom id, keeping the component. A missing custom id (0) or
                                    // no counterpart in the target makes the field incompatible.
                                    if(componentId != 16) {
                                           Long customId = FcLayoutViewHandler.getCustomIdForFieldId(fcField.getFieldId());
                                           if(customId != 0 && crossTemplateCategoryCustomFieldsHash.get(customId) != null) {
                                               newFieldProps.put("NEW_FIELD_ID",(Long)crossTemplateCategoryCustomFieldsHash.get(customId)); 
                                               newFieldProps.put("NEW_COMPONENT_ID",componentId); 
                                               newFieldProps.put("DEFAULT_COMPONENT_ID",componentId); 
                                           } else {
                                               isFieldCompatible = false; 
                                           } 
                                    } else {
                                        // Custom fields using component 16 map to the fixed
                                        // additional custom field of the user creation or user
                                        // modification category. Other target categories reject
                                        // them.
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
                               // Mapped fields take their new ids from the mapping entry. They are
                               // compatible only when their current component equals the entry's
                               // DEFAULT_COMPONENT_ID. Example: an entry with default component 5
                               // and new component 7 copies a field using 5 and switches it to 7,
                               // but drops a field using 6.
                               newFieldProps = (Properties) fieldDetailsForCrossCopy.get(fcField.getFieldId()); 
                               Long newComponentId = (Long) newFieldProps.get("NEW_COMPONENT_ID"); 
                               Long defaultComponentId = (Long) newFieldProps.get("DEFAULT_COMPONENT_ID"); 
                               if(componentId.compareTo(defaultComponentId) != 0) {
                                   isFieldCompatible = false; 
                               }
                            }
                          }
                            IComponent iComponent = fcField.getIComponent(); 
                            boolean changeComponent = false; 
                            // An incompatible field adds no row and does not raise fieldCount,
                            // which feeds the pruning checks below.
                            if(isFieldCompatible) {
                            // addRow receives the cross-copy flag, so the field row can be built
                            // differently for a copy into another category.
                            Row fcFieldRow = fcField.addRow(fcFieldGroupRow,dataObj,crossCopyTemplate);
                            // Component switching applies only to non-custom fields. Custom fields
                            // keep their component, since their NEW_COMPONENT_ID was set to the
                            // current component above.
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
                            // Component data rows are created only when the field has an
                            // IComponent and a valid component id. Component 24 always gets the
                            // layout's domain name, in both normal and cross-copy saves.
                            if (iComponent != null && FcLayoutUtil.isValidComponentId(fcField.getComponentId())) {
                                if(fcField.getComponentId() == 24){
                                    iComponent.addRow(fcFieldRow,dataObj,fcRhsLayout.getDomainName());
                                }
                                else if( crossCopyTemplate ) {
                                    // Component data is copied only when neither the old nor the
                                    // new field id is one of the special fields.
                                    Long newFieldid = (Long) newFieldProps.get("NEW_FIELD_ID"); 
                                    if(!crossCopyTemplateSpecialFieldsList.contains(fcField.getFieldId()) && !crossCopyTemplateSpecialFieldsList.contains(newFieldid)) {
				        // Before the component row is built, its mandatory values are reset to
				        // blank placeholders so that values from the source category are not
				        // carried over.
				        setDefaultValuesForMandatoryFields(iComponent,rb);
                                        // When the component changes, the row is built for the new
                                        // component id and default permission rows for that
                                        // component are added under the field.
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
                                // The field row gets its target-category FIELD_ID here, after its
                                // component rows were built. This sits inside the component check,
                                // so only fields with a valid component are renumbered.
                                if(crossCopyTemplate) {
                                    Long newFieldId = (Long) newFieldProps.get("NEW_FIELD_ID");
                                    fcFieldRow.set("FIELD_ID", newFieldId );
                                // The first copied field of each field group sets the sub-tab's
                                // LHS_SUB_TAB_ID from the target category's field mapping. Each
                                // later group of the same sub-tab overwrites the value.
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
                        // In a cross-copy, a field group left with no copied fields is deleted,
                        // and fieldGroupCount is decremented so that its sub-tab can be pruned as
                        // well.
                        if(crossCopyTemplate && fieldCount == 0) {
                            fieldGroupCount--;
                            dataObj.deleteRow(fcFieldGroupRow);
                        }
                    }
                    // An emptied sub-tab is deleted unless its type is nomail or nolcs
                    // (case-insensitive); those two types are kept even without field groups.
                    if (crossCopyTemplate && !fcSubTab.getSubTabType().equalsIgnoreCase("nomail") && !fcSubTab.getSubTabType().equalsIgnoreCase("nolcs") && fieldGroupCount == 0) {
                        subTabCount--;
                        dataObj.deleteRow(fcSubTabRow);
                    }

                 }
                // A sub-tab group whose sub-tabs were all removed is deleted as well.
                if (crossCopyTemplate && subTabCount ==0) {
                    subTabGroupCount--;
                    dataObj.deleteRow(fcSubTabGroupRow);
                }
            }
            // A tab with no remaining sub-tab groups is deleted, completing the pruning from field
            // group up to tab.
            if (crossCopyTemplate && subTabGroupCount ==0) {
                dataObj.deleteRow(fcTabRow);
            }
        }
        // One FcLayoutToIAMAppId row is added per selected app. On update, these replace the rows
        // marked deleted earlier.
        JSONArray selectedIamAppsJsonArr  = fcRhsLayout.getSelectedIamAppsJsonArray();
        int length = selectedIamAppsJsonArr.length();
        for(int i=0; i<length; i++) {
            Integer iamAppId = selectedIamAppsJsonArr.getInt(i);
            if( crossCopyTemplate ) {
                    // In a cross-copy, apps the target category does not support are skipped; the
                    // supported list is re-read for every app id.
                    ArrayList<Integer> supportedIamAppsList = getSupportedIamAppsList(toBeUpdatedTemplateCategoryId);
                    if(!supportedIamAppsList.contains(iamAppId)) {
                        continue;
                    } else if(toBeUpdatedTemplateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                          // For the user modification target, one further app id constant is also
                          // skipped even when the category supports it.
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
        // A new layout is mapped to the saving login in FcHDTtoLayoutMapping unless that login is
        // authorized for all layouts of the category. Updates never add this row.
        if ( !"Update".equals(action) && !FcTemplateAuthorization.isAllLayoutsAuthorized(loginId, toBeUpdatedTemplateCategoryId, "FcHDTtoAllLayoutMapping")) {
            Row row = new Row("FcHDTtoLayoutMapping");
            row.set("LOGIN_ID", loginId);
            row.set("TEMPLATE_CATEGORY_ID", toBeUpdatedTemplateCategoryId);
            row.set("LAYOUT_ID", layoutId);
            dataObj.addRow(row);
        }
        // The same rule applies to FcRequestertoLayoutMapping, checked against the requester
        // all-layouts table.
        if ( !"Update".equals(action) && !FcTemplateAuthorization.isAllLayoutsAuthorized(loginId, toBeUpdatedTemplateCategoryId, "FcRequesterAllLayoutMapping")) {
            Row row = new Row("FcRequestertoLayoutMapping");
            row.set("LOGIN_ID", loginId);
            row.set("TEMPLATE_CATEGORY_ID", toBeUpdatedTemplateCategoryId);
            row.set("LAYOUT_ID", layoutId);
            dataObj.addRow(row);
        }
        // Single commit of the whole layout, including rows added, updated or deleted in memory
        // above.
        DataAccess.update(dataObj);
        // Result-data mappings are refreshed after the commit so they reflect the saved layout; an
        // exception here propagates even though the layout is already stored.
        updateResultData(loginId);
        return layoutId;
    }

    /**
     * Inserts a group category row and returns its generated id. There is no duplicate-name check,
     * unlike addNewCategory. Only DataAccessException is caught, which returns null.
     */
    public static Long saveTemplateGroupCategory(Long templateCategoryId, String templateGroupCategoryName)  {
	Long id=null;
        try {
			Row fcTemplateGroupCategory = new Row("FcTemplateGroupCategory");
			fcTemplateGroupCategory.set("TEMPLATE_GROUP_CATEGORY_NAME", templateGroupCategoryName);
			fcTemplateGroupCategory.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			dataObj.addRow(fcTemplateGroupCategory);
			DataAccess.fillGeneratedValues(dataObj);
			// The id is read after fillGeneratedValues and before add, so it is known even if the
			// add fails; that failure is printed and the id is still returned.
			id = (Long) fcTemplateGroupCategory.get("TEMPLATE_GROUP_CATEGORY_ID");
			CommonUtil.getPersistence().add(dataObj);
        } catch (DataAccessException e) {
			e.printStackTrace();
        } 
		return id;
    }

    /**
     * Called by saveLayout when a layout's domain changes. If the saving login has an
     * FcHDTtoAllLayoutMapping entry for the category whose IS_ALL_SELECTED is not true, its own
     * rows for the layout move to the new domain and every other login's rows for the layout are
     * deleted. Otherwise all rows for the layout are deleted, including the saving login's.
     * Example: logins 3 and 4 mapped, saving login 3 has such an entry → login 3's row gets the
     * new domain and login 4's row is removed.
     */
    public static void updateDomainForDelegatedTemplate(Long loginId, Long layoutId, Long templateCategoryId, String layoutDomain) {
        try {
            String allLayoutMappingTableName = "FcHDTtoAllLayoutMapping";
            String layoutMappingTableName = "FcHDTtoLayoutMapping";

            //To check whether the logged in tech has an entry in FcHDTtoAllLayoutMapping table without 'All' selected
            Criteria cri = new Criteria(Column.getColumn(allLayoutMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL);
            // The all-layouts entry must belong to this login and this category.
            cri = cri.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "LOGIN_ID"),loginId,QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "IS_ALL_SELECTED"),Boolean.valueOf(true),QueryConstants.NOT_EQUAL));

            SelectQuery query = new SelectQueryImpl(Table.getTable(allLayoutMappingTableName));
            query.setCriteria(cri);
            query.addSelectColumn(Column.getColumn(allLayoutMappingTableName, "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn(allLayoutMappingTableName, "TEMPLATE_CATEGORY_ID"));
            query.addSelectColumn(Column.getColumn(allLayoutMappingTableName, "TYPE_OF_DATA"));

            // Only whether any such row exists matters; the selected columns are not read.
            DataObject dObject = CommonUtil.getPersistence().get(query);

            if(!dObject.isEmpty()) {
                //If technician has such an entry then update the layout domain name
                cri = new Criteria(Column.getColumn(layoutMappingTableName, "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
                // Only the saving login's rows in this category are moved to the new domain.
                cri = cri.and(new Criteria(Column.getColumn(layoutMappingTableName, "LOGIN_ID"),loginId,QueryConstants.EQUAL));
                cri = cri.and(new Criteria(Column.getColumn(layoutMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL));

                UpdateQuery updateQuery = new UpdateQueryImpl(layoutMappingTableName);
                updateQuery.setCriteria(cri);
                updateQuery.setUpdateColumn("DOMAIN_NAME", layoutDomain);

                // Runs directly against the database rather than through a DataObject.
                DataAccess.update(updateQuery);

                //Delete from FcHDTtoLayoutMapping where layout_id = layoutId and login_id != loginId
                cri = new Criteria(Column.getColumn(layoutMappingTableName, "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
                // Other logins lose their mapping to this layout.
                cri = cri.and(new Criteria(Column.getColumn(layoutMappingTableName, "LOGIN_ID"),loginId,QueryConstants.NOT_EQUAL));

                DataAccess.delete(layoutMappingTableName, cri);
            } else {
                //Delete from FcHDTtoLayoutMapping where layout_id = layoutId
                cri = new Criteria(Column.getColumn(layoutMappingTableName, "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
                // Without such an entry, every mapping row for the layout is removed, including
                // the saving login's.
                DataAccess.delete(layoutMappingTableName, cri);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes every FcHDTtoDefaultLayoutMapping row for the layout, for all logins. Errors are
     * printed and swallowed.
     */
    public static void updateDefaultLayoutMapping(Long layoutId) {
        try {
            Criteria cri = new Criteria(Column.getColumn("FcHDTtoDefaultLayoutMapping", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            DataAccess.delete("FcHDTtoDefaultLayoutMapping", cri);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every FcLayout row in the given domain through the persistence returned by
     * getPersistenceNT. Returns true even when nothing matched, and false only on an exception.
     */
    public static boolean deleteDomainTemplates(String domainName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistenceNT().delete(criteria);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stages an FcFields row for a new custom field in the caller's DataObject; nothing is written
     * until the caller commits.
     */
    public static void saveCustomFieldInProductData(Long fieldId, Long componentId, String displayName, Long fieldGroupId, String dataType, DataObject dataObj) throws Exception{
        Row fieldRow = new Row("FcFields");
        // ATTRIB_DISPLAY_TEXT is derived from the display name by FcLayoutUtil, while FIELD_NAME
        // keeps the display name as given.
        String attribDisplayText = FcLayoutUtil.getAttribDisplayText(displayName);
        fieldRow.set("FIELD_ID", fieldId);
        fieldRow.set("FIELD_GROUP_ID", fieldGroupId);
        fieldRow.set("FIELD_NAME", displayName);
        fieldRow.set("DEFAULT_COMPONENT_ID", componentId);
        fieldRow.set("ATTRIB_DISPLAY_TEXT", attribDisplayText);
        fieldRow.set("IS_CUSTOM_FIELD", true);
        
        // VALIDATION_IDS is set only when the VALIDATION_ID parameter is non-empty and dataType is
        // exactly "INTEGER" or "BIGINT". This comparison is case-sensitive and tolerates a null
        // dataType.
        String validationId = ADSMPersUtil.getSyMParameter("VALIDATION_ID");
        if(validationId != null && !validationId.equals("") && ("INTEGER".equals(dataType) || "BIGINT".equals(dataType))){
            
            fieldRow.set("VALIDATION_IDS", validationId);
        }
        // The log below runs when the row is staged, before the caller's commit.
        dataObj.addRow(fieldRow);
        logg.log(Level.INFO," Successfully Added the Custom Field.. Field Id : "+fieldId+"... Field Name : "+displayName);
    }

    /**
     * Renames a field in FcFields and recomputes its display text, committing at once. A row for
     * the field id is expected to exist.
     */
    public static void updateFieldNameInProductData(Long fieldId, String fieldName) throws Exception {
        String attribDisplayText = FcLayoutUtil.getAttribDisplayText(fieldName);
        Criteria updateCriteria = new Criteria(Column.getColumn("FcFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
        DataObject updateDO = CommonUtil.getPersistence().get("FcFields", updateCriteria);
        Row fieldRow = null;
        fieldRow = updateDO.getRow("FcFields");
        fieldRow.set("FIELD_NAME", fieldName);
        fieldRow.set("ATTRIB_DISPLAY_TEXT", attribDisplayText);
        updateDO.updateRow(fieldRow);
        CommonUtil.getPersistence().update(updateDO);
    }

    /**
     * Sets ATTRIB_DISPLAY_TEXT on every layout's FcLayoutFields row for the field and commits them
     * together.
     */
    public static void updateFieldNameInConfiguredData(Long fieldId, String fieldName) throws Exception {
        Criteria updateCriteria = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
        DataObject updateDO = CommonUtil.getPersistence().get("FcLayoutFields", updateCriteria);
        Iterator it = updateDO.getRows("FcLayoutFields");
        while(it.hasNext()) {
            Row row = (Row)it.next();
            // Here the raw field name is stored. The product-data rename above stores the text
            // from getAttribDisplayText instead.
            row.set("ATTRIB_DISPLAY_TEXT", fieldName);
            updateDO.updateRow(row);
        }
        CommonUtil.getPersistence().update(updateDO);
    }

    /**
     * Stages one field-to-attribute row in the caller's DataObject.
     */
    public static void mapFieldToAttribute(Long fieldId, Integer attributeId, DataObject dataObj) throws Exception {
            Row fieldRow = new Row("FcFieldToAttributes");
            fieldRow.set("FIELD_ID", fieldId);
            fieldRow.set("ATTRIB_ID", attributeId);
            dataObj.addRow(fieldRow);
    }

    /**
     * Stages the field's link to the template category; the caller commits it.
     */
    public static void mapFieldToTemplateCategoryId(Long fieldId, Long templateCategoryId, DataObject dataObj) throws Exception {
            Row fieldRow = new Row("FcTemplateCategoryToFields");
            fieldRow.set("FIELD_ID", fieldId);
            fieldRow.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
            // The field is placed under the category's custom LHS sub-tab returned by
            // FcLayoutUtil.
            fieldRow.set("LHS_SUB_TAB_ID", FcLayoutUtil.getCustomLhsSubTabId(templateCategoryId));
            dataObj.addRow(fieldRow);
    }

    /**
     * Stages one FcFieldsToComponents row per supported component.
     */
    public static void mapFieldToComponents(Long fieldId, ArrayList<Long> supportedComponents, DataObject dataObj) throws Exception {
        for (Long componentId : supportedComponents)
        {
            mapFieldToComponent(fieldId, componentId, dataObj);
        }
    }

    /**
     * Stages a single field-to-component row.
     */
    public static void mapFieldToComponent(Long fieldId, Long componentId, DataObject dataObj) throws Exception {
        Row fieldRow = new Row("FcFieldsToComponents");
        fieldRow.set("FIELD_ID", fieldId);
        fieldRow.set("COMPONENT_ID", componentId);
        dataObj.addRow(fieldRow);
    }

    /**
     * For each supported component, stages six menu rows (see the per-component overload below).
     * Example: two components → 12 rows.
     */
    public static void mapFieldToDialogMenus(Long fieldId, ArrayList<Long> supportedComponents, DataObject dataObj) throws Exception {
        for (Long componentId : supportedComponents)
        {
            mapFieldToDialogMenus(fieldId, componentId, dataObj);
        }
    }

    /**
     * Links the mandatory, read-only and help-card menus to the field and component in both the
     * total-menus table and the view-menus table, three rows in each.
     */
    public static void mapFieldToDialogMenus(Long fieldId, Long componentId, DataObject dataObj) throws Exception {
            mapFieldToTotalDialogMenus(fieldId, componentId, FcExecuteActionConstants.mandatoryMenuId, dataObj);
            mapFieldToTotalDialogMenus(fieldId, componentId, FcExecuteActionConstants.readOnlyMenuId, dataObj);
            mapFieldToTotalDialogMenus(fieldId, componentId, FcExecuteActionConstants.helpCardMenuId, dataObj);
            
            mapFieldToViewDialogMenus(fieldId, componentId, FcExecuteActionConstants.mandatoryMenuId, dataObj);
            mapFieldToViewDialogMenus(fieldId, componentId, FcExecuteActionConstants.readOnlyMenuId, dataObj);
            mapFieldToViewDialogMenus(fieldId, componentId, FcExecuteActionConstants.helpCardMenuId, dataObj);
    }

    /**
     * Stages one FcDialogTotalMenus row for the field, component and menu.
     */
    public static void mapFieldToTotalDialogMenus(Long fieldId, Long componentId, Long dialogMenuId, DataObject dataObj) throws Exception {
        Row fieldRow = new Row("FcDialogTotalMenus");
        fieldRow.set("FIELD_ID",fieldId);
        fieldRow.set("COMPONENT_ID",componentId);
        fieldRow.set("DIALOG_MENU_ID",dialogMenuId);
        dataObj.addRow(fieldRow);
    }

    /**
     * Stages one FcDialogViewMenus row, mirroring the total-menus row.
     */
    public static void mapFieldToViewDialogMenus(Long fieldId, Long componentId, Long dialogMenuId, DataObject dataObj) throws Exception {
        Row fieldRow = new Row("FcDialogViewMenus");
        fieldRow.set("FIELD_ID",fieldId);
        fieldRow.set("COMPONENT_ID",componentId);
        fieldRow.set("DIALOG_MENU_ID",dialogMenuId);
        dataObj.addRow(fieldRow);
    }

    /**
     * Deletes the field's FcFields row directly; exceptions propagate to the caller.
     */
    public static void deleteCustomFieldInProductData(Long fieldId) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("FcFields","FIELD_ID"),fieldId,QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(cri);
    }

    /**
     * Removes the field from every layout at once by deleting all its FcLayoutFields rows;
     * exceptions propagate.
     */
    public static void deleteCustomFieldInAllLayout(Long fieldId) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"),fieldId,QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(cri);
    }

    /**
     * Deletes the field's rule detail rows. Unlike the two deletes above, failures are only
     * printed.
     */
    public static void deleteCustomFieldInRulesDetails(Long fieldId){
        try{
        Criteria cri = new Criteria(Column.getColumn("FcFieldsInRuleDetails","FIELD_ID"),fieldId,QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(cri);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Creates and commits a field group under the sub-tab and returns its generated id.
     */
    public static Long createFieldGroup(Long subTabId, AdventNetResourceBundle rb) {
        // Starts at 1 and stays 1 when anything below fails, so callers receive 1 instead of an
        // error.
        Long fieldGroupId = 1L;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row fieldGroupRow = new Row("FcLayoutFieldGroups");
            fieldGroupRow.set("SUB_TAB_ID", subTabId);
            // The group name comes from the localized custom-attributes text, with sequence 1.
            fieldGroupRow.set("FIELD_GROUP_NAME", rb.getString("admp.mgmt.fc_layout_title.text_custom_attributes"));
            fieldGroupRow.set("FIELD_GROUP_SEQ", 1);
            dataObj.addRow(fieldGroupRow);
            // The row is added and then fillGeneratedValues is called on the same DataObject to
            // read back FIELD_GROUP_ID.
            CommonUtil.getPersistence().add(dataObj);
            DataAccess.fillGeneratedValues(dataObj);
            fieldGroupId = (Long) fieldGroupRow.get("FIELD_GROUP_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldGroupId;
    }

    /**
     * Stages the category, attribute, custom id and field link in the caller's DataObject.
     */
    public static void addCustomToAttributeMapping(Long templateCategoryId, Integer attributeId, Long customId, Long fieldId, DataObject dataObj) throws Exception {
        Row row = new Row("FcCustomToAttributes");
        row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
        row.set("ATTRIB_ID", attributeId);
        row.set("CUSTOM_ID", customId);
        row.set("FIELD_ID", fieldId);
        dataObj.addRow(row);
    }

    /**
     * Stages a new FcLayoutFields row in the caller's DataObject. dataType must be non-null here,
     * because it is compared with equalsIgnoreCase.
     */
    public static void addNewField(Long fieldId,Long fieldGroupId, Integer attribSeq,Long componentId, String displayName, String greyText, boolean isCustomField,String dataType, DataObject dataObj) throws Exception {
            Row fieldRow = new Row("FcLayoutFields");
            fieldRow.set("FIELD_ID", fieldId);
            fieldRow.set("ATTRIB_SEQ",attribSeq);
            fieldRow.set("COMPONENT_ID",componentId);
            fieldRow.set("FIELD_GROUP_ID",fieldGroupId);
            fieldRow.set("ATTRIB_DISPLAY_TEXT",displayName);
            fieldRow.set("IS_CUSTOM_FIELD",isCustomField);

            // Same validation rule as saveCustomFieldInProductData, but the data type check
            // ignores case.
            String validationId = ADSMPersUtil.getSyMParameter("VALIDATION_ID");
            if(validationId != null && !validationId.equals("") && (dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("BIGINT"))){

                fieldRow.set("VALIDATION_IDS", validationId);
            }

            dataObj.addRow(fieldRow);
            // fillGeneratedValues assigns LAYOUT_FIELD_ID right away so that the grey-text row
            // below can refer to this field before the commit.
            DataAccess.fillGeneratedValues(dataObj);
            Long layoutFieldId = (Long)fieldRow.get("LAYOUT_FIELD_ID");
            // Only component 1 gets a grey-text data row.
            if(componentId.intValue()==1) {
                addGreyTextInFields(componentId, layoutFieldId, greyText, dataObj);
            }
    }

    /**
     * Stages a grey-text row in the layout data table that FcDefaultLayout returns for the
     * component, linked by LAYOUT_FIELD_ID.
     */
    public static void addGreyTextInFields(Long componentId, Long layoutFieldId, String greyText, DataObject dataObj)throws Exception{
        String tableName = FcDefaultLayout.getInstance().getLayoutDataTableName(componentId);
        Row fieldRow = new Row(tableName);
        fieldRow.set("LAYOUT_FIELD_ID", layoutFieldId);
        fieldRow.set("GREY_TEXT",greyText);
        dataObj.addRow(fieldRow);
    }

    /**
     * Adds a new custom field to the category's default layouts, staging every row in one
     * DataObject. It always writes the layout returned for true and writes the one returned for
     * false when that differs. For the user creation category it also writes the layout with
     * execution type 2. Finally it writes the all-fields default when that differs from the first
     * layout.
     */
    public static void addCustomFieldInDefaultLayout(Long templateCategoryId, Long fieldId, Long componentId, String displayName, String greyText, String dataType, DataObject dataObj) throws Exception{
        // layoutId is the reference that the other default layouts are compared against, to avoid
        // adding the field twice to the same layout.
        Long layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, true);
        addCustomFieldInDefaultLayout(templateCategoryId,fieldId,componentId,displayName,greyText,dataType,dataObj,layoutId);

        Long creationDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
        if( !(layoutId.equals(creationDefaultLayoutId)) ) {
            addCustomFieldInDefaultLayout(templateCategoryId, fieldId, componentId, displayName, greyText, dataType, dataObj, creationDefaultLayoutId);
        }
        // Only the user creation category has this extra default layout.
        if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            Long bulkEditDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, Integer.valueOf(2));
            addCustomFieldInDefaultLayout(templateCategoryId, fieldId, componentId, displayName, greyText, dataType, dataObj, bulkEditDefaultLayoutId);
        }

        // The all-fields system default layout is compared only with the first layout, not with
        // the others.
        Long allFieldsDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, Integer.valueOf(FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE.intValue()));
        if( !(layoutId.equals(allFieldsDefaultLayoutId)) ) {
            addCustomFieldInDefaultLayout(templateCategoryId, fieldId, componentId, displayName, greyText, dataType, dataObj, allFieldsDefaultLayoutId);
        }
    }

    /**
     * Appends the field at the end of the layout's custom field group.
     */
    public static void addCustomFieldInDefaultLayout(Long templateCategoryId, Long fieldId, Long componentId, String displayName, String greyText, String dataType, DataObject dataObj,Long layoutId)throws Exception{
            Long fieldGroupId = null;
            // The sequence starts at 1 and stays there when the group is new or empty.
            Integer attribSeq = 1;
            FcLayoutFieldGroup fieldGroupObj = FcLayoutUtil.getCustomFieldGroup(layoutId);

            // With no custom field group, one is created and committed immediately, outside the
            // caller's DataObject.
            if(fieldGroupObj == null) {
                fieldGroupId = createNewFieldGroupInCustomTab(layoutId);
                logg.log(Level.INFO,"There is no Field Group under Custom in the default Layout.. Layout Id : "+layoutId+".. Template Category Id : "+templateCategoryId+"... New Field Group Id : "+fieldGroupId);
            }else { 
                fieldGroupId = fieldGroupObj.getFieldGroupId();
                ArrayList<FcLayoutField> fcLayoutFieldList = fieldGroupObj.getOrderedFcLayoutFieldsList();
                int length = fcLayoutFieldList.size();
                if(length > 0){
                    FcLayoutField lastField = fcLayoutFieldList.get(fcLayoutFieldList.size()-1);
                    // The new field follows the last field in sequence order. Example: last
                    // ATTRIB_SEQ 4 → the new field gets 5.
                    attribSeq = lastField.getAttribSeq() + 1;
                }
            }
            // The field is always marked as custom.
            addNewField(fieldId,fieldGroupId,attribSeq, componentId, displayName, greyText, true,dataType, dataObj);
    }

    /**
     * Builds the layout in memory and, for each sub-tab group flagged as custom, creates a field
     * group in that group's first sub-tab. Returns the id created last, or null when no custom
     * group exists.
     */
    public static Long createNewFieldGroupInCustomTab(Long layoutId) {
        // Uses the default resource bundle, because no login is available here, for the new group
        // name.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        FcLayout fcLayout = new FcLayout(layoutId, rb);
        Long fieldGroupId = null;
        ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
        for (int i=0;i < fcLayoutTabList.size() ; i++){
            FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);
            ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
            for (int j =0;j < fcLayoutSubTabGroupList.size(); j++){
                FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);
                // Each custom sub-tab group gets its own new field group, but only the id from the
                // last one is returned.
                Boolean isCustomTab = fcLayoutSubTabGroup.getIsCustomTab();
                if(isCustomTab) {
                    ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                    // A custom sub-tab group must have at least one sub-tab; get(0) throws on an
                    // empty list.
                    FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(0);
                    Long subTabId = fcLayoutSubTab.getSubTabId();
                    fieldGroupId = createFieldGroup(subTabId, rb);
                }
            }
        }
        return fieldGroupId;
    }

    /**
     * Applies the naming-format defaults to both user creation default layouts, the template
     * variant and the execute variant.
     */
    public static void setDefaultNamingFormatSettings(ArrayList defaultValuesList, Long loginId) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        Long userCreationTemplateDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(FcExecuteActionConstants.userCreationTemplateCategoryId, false);
        Long userCreationExecuteDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(FcExecuteActionConstants.userCreationTemplateCategoryId, true);
        setDefaultNamingFormatSettings(defaultValuesList,loginId,userCreationTemplateDefaultLayoutId,rb);
        setDefaultNamingFormatSettings(defaultValuesList,loginId,userCreationExecuteDefaultLayoutId,rb);
        // Both layouts are evicted from LayoutCache after their rows are updated, so later reads
        // rebuild them from the database.
        LayoutCache.getInstance().remove(userCreationTemplateDefaultLayoutId);
        LayoutCache.getInstance().remove(userCreationExecuteDefaultLayoutId);
    }

	/**
	 * Each list entry is Properties with ATTRIB_COLUMN_NAME and FORMAT_ID. The column name is
	 * resolved to a field id in the user creation category; if that field in this layout is a
	 * naming-format field, both its in-memory component and its stored layout-data row get the
	 * format id. All rows are committed once at the end.
	 */
	public static void setDefaultNamingFormatSettings(ArrayList defaultValuesList, Long loginId, Long layoutId, AdventNetResourceBundle rb) throws Exception {
		FcLayout fcLayout = new FcLayout(layoutId, rb);
		FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
		// The form data container indexes the layout's fields by field id for the lookups below.
		fcFormDataContainer.init(fcLayout);
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		for(int index = 0; index < defaultValuesList.size(); index++){
			Properties defaultValueProp = (Properties)defaultValuesList.get(index);
			String attribColumnName = defaultValueProp.getProperty("ATTRIB_COLUMN_NAME");
			// FORMAT_ID must be a numeric string; anything else throws NumberFormatException,
			// which propagates to the caller.
			Long formatId = Long.valueOf(defaultValueProp.getProperty("FORMAT_ID"));
			// Column names that resolve to no field are skipped.
			Long fieldId = getFieldIdFromAttribColumnName(attribColumnName, FcExecuteActionConstants.userCreationTemplateCategoryId);
			if(fieldId != null) {
				FcLayoutField field = fcFormDataContainer.get(fieldId);
				// A resolved field is expected to be in this layout, because get returns the field
				// used directly here.
				if(field.isNamingFormatField()) {
					IComponent component = field.getIComponent();
					FcNamingFormat fcNamingFormat = (FcNamingFormat)component;
					fcNamingFormat.setFormatId(formatId);
					String layoutDatatableName = FcDefaultLayout.getInstance().getLayoutDataTableName(field.getComponentId());
					Criteria crit = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID") ,field.getLayoutFieldId()  , 0);
					// The stored layout-data row is merged into the pending DataObject and then
					// edited there, so all entries share the single final update.
					dataObj.merge(CommonUtil.getPersistence().get(layoutDatatableName, crit));
					Row r = dataObj.getRow(layoutDatatableName, crit);
					r.set("FORMAT_ID", formatId);
					dataObj.updateRow(r);
				}
			}
		}
		// One commit covers the format changes of every listed field.
		CommonUtil.getPersistence().update(dataObj);
	}

	/**
	 * Finds the field mapped to an attribute whose ATTRIB_COLUMN_NAME matches in either attribute
	 * details table, within the category and for the required IAM app. Returns the first row's
	 * FIELD_ID, or null when nothing matches or an error occurs.
	 */
	public static Long getFieldIdFromAttribColumnName(String attribColumnName, Long templateCategoryId) {
		Long fieldId = null;
		Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), attribColumnName,0);
		// The chained calls group as ((basic or extended) and category) and app, so either
		// attribute table can supply the match.
		criteria = criteria.or(new Criteria(Column.getColumn("ADSMExtendedAttributeDetails", "ATTRIB_COLUMN_NAME"), attribColumnName,0));
		criteria = criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"), templateCategoryId,0));
		criteria = criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","IAMAPP_ID"), ACTIVE_DIRECTORY_APPID,0));

		SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		// The category mapping join uses join type 2 and the two attribute tables use type 1, so
		// attribute rows may come from either table.
		query.addJoin(new Join("FcFieldToAttributes", "FcTemplateCategoryToFields",new String[] {"FIELD_ID"}, new String[] { "FIELD_ID" }, 2));
		query.addJoin(new Join("FcFieldToAttributes", "ADSMAttributeDetails",new String[] {"ATTRIB_ID"}, new String[] { "ATTRIB_ID" }, 1));
		query.addJoin(new Join("FcFieldToAttributes", "ADSMExtendedAttributeDetails",new String[] {"ATTRIB_ID"}, new String[] { "ATTRIB_ID" }, 1));

		query.setCriteria(criteria);
		try{
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// The field id is returned only when rows came back and at least one attribute details
			// table is present in the result.
			if((!dataObject.isEmpty()) && (dataObject.containsTable("ADSMExtendedAttributeDetails") || dataObject.containsTable("ADSMAttributeDetails"))) {
				Row r = dataObject.getFirstRow("FcFieldToAttributes");
				fieldId = (Long)r.get("FIELD_ID");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return fieldId;
	}

	/**
	 * This method will insert a row into FcBulkObjectCreationDetails.
	 * 
	 * @return the generated object creation id
	 */
	public static Long getNewObjectCreationId() {
		// Starts at 1 and stays 1 when the insert fails, so callers receive 1 instead of an error.
		Long objectCreationId = 1L;
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row objectCreationIdRow = new Row("FcBulkObjectCreationDetails");
			dataObj.addRow(objectCreationIdRow);
			DataAccess.fillGeneratedValues(dataObj);
			// The id is generated before add, and only the generated key is written; the row has
			// no other values set here.
			objectCreationId = (Long)objectCreationIdRow.get("OBJECT_CREATION_ID");
			CommonUtil.getPersistence().add(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectCreationId;
	}

/**
 * Updates a bulk object's status and message on its FcBulkObjectIndexDetails row, then writes each
 * {columnId, value} entry of jsonArr. columnId is looked up in ColumnDefinition to find the table
 * and column, and the value goes onto that table's result-data row for the object. Each entry is
 * read and committed separately, so an error stops the remaining entries while earlier writes
 * stay.
 */
public static void updateBulkMgmtStatus(Long objectIndexId,String creationStatus,String creationMessage, JSONArray jsonArr) {
		
		try {
			// Update a row in FcBulkObjectIndexDetails table with the attribute creation status and creation message
			Criteria updateCriteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), objectIndexId, 0);
			// The status row is committed before any JSON entry is processed.
			DataObject updateDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", updateCriteria);
			Row objectDetailsRow = updateDO.getRow("FcBulkObjectIndexDetails");
			objectDetailsRow.set("CREATION_STATUS", creationStatus);
			objectDetailsRow.set("CREATION_MESSAGE", creationMessage);
			updateDO.updateRow(objectDetailsRow);
			CommonUtil.getPersistence().update(updateDO);
			
				
			// getInt and getString throw when a key is missing; that ends the loop through the
			// outer catch.
			for(int i = 0; i<jsonArr.length(); i++){
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					int columnId = jsonObj.getInt("columnId");
					String value = jsonObj.getString("value");
					
					if(value!=null){
					// The column id is resolved to its table and column name through the
					// ColumnDefinition metadata table.
					Criteria crit = new Criteria(Column.getColumn("ColumnDefinition", "COLUMN_ID"),columnId, 0);
				
					DataObject dataObj = CommonUtil.getPersistence().get("ColumnDefinition", crit);
					Row columnDetailsRow = dataObj.getRow("ColumnDefinition");
					String columnName = (String)columnDetailsRow.get("COLUMN_NAME");
					String tableName = (String)columnDetailsRow.get("TABLE_NAME");
					
					// Only the result-data row (OBJECT_INDEX_TYPE resultDataId) for the object is
					// changed.
					Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexId,0);
					criteria  = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId,0));
					DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
					Row toBeUpdatedRow = dataObject.getRow(tableName);
							
					toBeUpdatedRow.set(columnName, value);
					dataObject.updateRow(toBeUpdatedRow);
					// Every entry is a separate persistence update.
					CommonUtil.getPersistence().update(dataObject);
				
					}
			}
				
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

/**
 * Sets VALIDATION_STATUS_MESSAGE on the object's FcBulkObjectIndexDetails row and commits; errors
 * are printed and swallowed.
 */
public static void updateValidationStatusMsg(Long objectIndexId, String validationStatusMsg)
{
	try {
		Criteria updateCriteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), objectIndexId, 0);
		DataObject updateDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", updateCriteria);
		Row objectDetailsRow = updateDO.getRow("FcBulkObjectIndexDetails");
		objectDetailsRow.set("VALIDATION_STATUS_MESSAGE", validationStatusMsg);
		updateDO.updateRow(objectDetailsRow);
		CommonUtil.getPersistence().update(updateDO);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Single-id form of the list overload below.
 */
public static void updatePwdInUserMgmtAction(Long objectIndexId, String password)
{
	try {
		ArrayList<Long> objectIndexIds = new ArrayList<>();
		objectIndexIds.add(objectIndexId);
		updatePwdInUserMgmtAction(objectIndexIds, password);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Sets PASSWORD on every FcBulkUserSingleVals row of the given object ids with one update query,
 * whatever their OBJECT_INDEX_TYPE.
 */
public static void updatePwdInUserMgmtAction(ArrayList<Long> objectIndexIds, String password)
{
	try {
		// An empty id list sends no query at all.
		if(objectIndexIds.size() > 0) {
			Long[] ids = objectIndexIds.toArray(new Long[objectIndexIds.size()]);
			UpdateQuery query = new UpdateQueryImpl("FcBulkUserSingleVals");
			// The criteria compare OBJECT_INDEX_ID with the whole id array using operator 8.
			Criteria updateCriteria = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), ids, 8);
			query.setCriteria(updateCriteria);
			query.setUpdateColumn("PASSWORD", password);
			CommonUtil.getPersistence().update(query);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * This method will update the Custom field result data entry in the respective single value table
 * if the field is a single value field.
 * @param objectIndexId - The object index id of the row to be updated.
 * @param templateCategoryId - The template category id of the field.
 * @param columnName - The name of the Result Data column in which the data has to be updated.
 * @param value  - The result data value that is to be inserted into the column.
 */
public static void updateBulkMgmtFieldEntry(Long objectIndexId,Long templateCategoryId, String columnName, String value) 
{
	updateBulkMgmtFieldEntry(objectIndexId, templateCategoryId, columnName, value, null);
}

/**
 * Writes one value into the result-data row of the right table for the object.
 * customAttribLdapName narrows the row to one custom attribute when given.
 */
public static void updateBulkMgmtFieldEntry(Long objectIndexId,Long templateCategoryId, String columnName, String value, String customAttribLdapName)
{
		try 
		{
			// The table defaults to the category's single-value table. OU_NAME instead uses the
			// container table and CUSTOM_ATTRIB_VALUE the category's custom attribute table.
			String tableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
			if(columnName.equalsIgnoreCase("OU_NAME")) {
				tableName = "FcBulkUserSelectContainerVals";
			}
			else if(columnName.equalsIgnoreCase("CUSTOM_ATTRIB_VALUE")) {
				tableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
			}
			Criteria updateCriteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
			updateCriteria  = updateCriteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId,0));
			// Without an attribute name, every custom attribute row of the object matches, and
			// only the row returned by getRow is changed.
			if(customAttribLdapName != null) {
				updateCriteria  = updateCriteria.and(new Criteria(Column.getColumn(tableName,"CUSTOM_ATTRIB_NAME"), customAttribLdapName,0));
			}
			// Only result-data rows are read, so rows of other OBJECT_INDEX_TYPE values stay
			// untouched.
			DataObject updateDO = CommonUtil.getPersistence().get(tableName, updateCriteria);
			Row objectDetailsRow = updateDO.getRow(tableName);
			objectDetailsRow.set(columnName, value);
			updateDO.updateRow(objectDetailsRow);
			CommonUtil.getPersistence().update(updateDO);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
}

/**
 * List form of updateBulkMgmtFieldEntry: writes the same value into every matching result-data row
 * and commits once. It has no custom-attribute table case.
 */
public static void updateBulkMgmtFieldEntries(ArrayList<Long> objectIndexIds,Long templateCategoryId, String columnName, String value)
{
try
{
	// OU_NAME goes to the container table; every other column stays in the category's single-value
	// table.
	String tableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
	if(columnName.equalsIgnoreCase("OU_NAME")) {
		tableName = "FcBulkUserSelectContainerVals";
	}
	// All given ids are matched in one query using operator 8 on the id array.
	Criteria updateCriteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexIds.toArray(),8);
	updateCriteria  = updateCriteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId,0));
	DataObject updateDO = CommonUtil.getPersistence().get(tableName, updateCriteria);
	// Every matching row is changed, not just the first, before the single update.
	Iterator it = updateDO.getRows(tableName);
	while(it.hasNext()) {
		Row objectDetailsRow = (Row)it.next();
		objectDetailsRow.set(columnName, value);
		updateDO.updateRow(objectDetailsRow);
	}
	CommonUtil.getPersistence().update(updateDO);
	
} catch (Exception e) {
	e.printStackTrace();
}
}

/**
 * This method will replace the multivalued field result data entries in the given table
 * if the field is a multi value field.
 * @param objectIndexId - The object index id of the rows to be replaced.
 * @param tableName - The table name corresponding to the template category id of the multivalued field.
 * @param columnName - The name of the Result Data column in which the data has to be updated.
 * @param list  - The result data values that are to be inserted into the column.
 * @param ldapAttribName - ldapName value of the attribute for which the values are to be updated, used for the custom attribute table.
 */
public static void updateBulkMgmtMultiValueFieldEntry(Long objectIndexId, String tableName, String columnName, ArrayList list, String ldapAttribName)
{
	try
	{
		// Only result-data rows are replaced; rows of other OBJECT_INDEX_TYPE values remain.
		Criteria updateCriteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
		updateCriteria  = updateCriteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId,0));
		if(ldapAttribName != null) {
			updateCriteria  = updateCriteria.and(new Criteria(Column.getColumn(tableName,"CUSTOM_ATTRIB_NAME"), ldapAttribName,0));
		}
		// The delete is committed on its own before the inserts, so an empty list leaves the field
		// with no rows.
		CommonUtil.getPersistence().delete(updateCriteria);
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		for(int i=0; i < list.size(); i++){
			Row row=new Row(tableName);
			String value = (String)list.get(i);
			row.set("OBJECT_INDEX_ID", objectIndexId);
			row.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.resultDataId);
			row.set(columnName,value );
			// CUSTOM_ATTRIB_NAME is filled only for the custom attribute table, and only from
			// ldapAttribName.
			if(tableName.equalsIgnoreCase(AddUserHandler.FC_BULK_CUSTOM_ATTRB_TABLE)) {
				row.set("CUSTOM_ATTRIB_NAME", ldapAttribName );
			}
			dataObj.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObj);
	}catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * This method will update the FcBulkObjectCreationDetails table with the object creation 
 * details such as Layout id, DomainName, Container Name and the container GUID.
 * @param objectCreationId
 * @param domainName
 * @param containerName
 * @param layoutId
 */
public static void updateObjectCreationIdDetails(Long objectCreationId, String domainName, String containerName, Long layoutId){
	try {
		Criteria updateCriteria = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
		DataObject updateDO = CommonUtil.getPersistence().get("FcBulkObjectCreationDetails", updateCriteria);
		Row objectDetailsRow = updateDO.getRow("FcBulkObjectCreationDetails");
		objectDetailsRow.set("DOMAIN_NAME", domainName);
		objectDetailsRow.set("CONTAINER_NAME", containerName);
		// The GUID is resolved from the container DN within domainName through OUUtil.
		if((containerName != null) && (containerName.length()>0)){
			String containerGUID = OUUtil.getOUGUIDFromDN(containerName, domainName);
			objectDetailsRow.set("CONTAINER_GUID", containerGUID);
		}
		objectDetailsRow.set("LAYOUT_ID", layoutId);
		updateDO.updateRow(objectDetailsRow);
		CommonUtil.getPersistence().update(updateDO);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Stages rule mapping rows for a new custom field in the caller's DataObject. The match criteria
 * id set is picked by dataType, case-insensitively: DATETIME or UTCTIME, MULTIVALUE, BIGINT or
 * INTEGER, BOOLEAN, and the string set for any other type.
 */
public static void addCustomFieldToModificationRules(Long templateCategoryId, Long fieldId, DataObject dataObj, String dataType){
	try {
		// critId always gets one of the five arrays below before it is used.
		Integer critId[] ;
		Integer dateCritId[] = {1,10,11,12,13};
		Integer strCritId[] = {1,2,3,4,5,
				6,7,8,9};
		Integer otherCritId[] = {1}; // For Boolean type
		Integer multiValCritId[] = {2}; 
		Integer bigIntCritId[] = {1,2,3,4,5,
				7,8,9,10,11,12,13}; 
		
		// A null dataType throws here, and the catch only prints it, so no rows are staged.
		if(dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("UTCTIME")){
			critId = dateCritId;
		}else if(dataType.equalsIgnoreCase("MULTIVALUE")){
			critId = multiValCritId;
		}else if(dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INTEGER")){
			critId = bigIntCritId;
		}else if(dataType.equalsIgnoreCase("BOOLEAN"))
		{
			critId = otherCritId;
		}	else{
			critId = strCritId;
		}
		
		// A result mapping row with the "set" and "to" text keys is staged for five categories:
		// user modification, contact modification, user creation, group modification and computer
		// creation.
		if( (templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId) || (templateCategoryId == FcExecuteActionConstants.contactModificationTemplateCategoryId)
				|| (templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId) || (templateCategoryId == FcExecuteActionConstants.groupModificationTemplateCategoryId)
				|| (templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId) ){
			Row row = new Row("FcFieldsInRuleResultMapping");
			row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
			row.set("FIELD_ID", fieldId);
			row.set("PREFIX_TEXT","admp.mgmt.fc_layout.common_text.set");
			row.set("SUFFIX_TEXT","admp.mgmt.fc_layout.common_text.to");
			dataObj.addRow(row);
		}
		
		// Condition rows are added only for user creation, user modification and computer
		// creation: one FcFieldsInRuleConditionMapping row plus one FcFieldsInRuleMatchCriterias
		// row per criteria id. Example: a BOOLEAN field in user creation stages one result row,
		// one condition row and one criteria row; in contact modification it stages only the
		// result row.
		if( (templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId) || (templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId) || (templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId) ){
			Row row = new Row("FcFieldsInRuleConditionMapping");
			row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
			row.set("FIELD_ID", fieldId);
			dataObj.addRow(row);
			// Criteria rows are keyed by field id alone, without the category.
			for(Integer id: critId){
				Row r = new Row("FcFieldsInRuleMatchCriterias");
				r.set("FIELD_ID", fieldId);
				r.set("MATCH_CRITERIA_ID", id);
				dataObj.addRow(r);
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

    /**
     * Method to update template Layout.
     *
     * @param  fcRhsLayout         FcLayout
     *
     * @param  rb                 AdventNetResourceBundle
     *
     * @param  tamplateCategoryId Long
     *
     * @param  templateId         Long
     *
     * @param  addField            Boolean
     *
     * @param  selectedIamApps     ArrayList
     *
     * @param  bulkEditedIamApps   ArrayList
     *
     * @return                    Hashtable<String,Object>
     *
     * @throws  Exception
     */
    public static Hashtable<String, Object> updateLayout(FcLayout fcRhsLayout, AdventNetResourceBundle rb, Long tamplateCategoryId, Long templateId,
    Boolean addField, ArrayList selectedIamApps, ArrayList bulkEditedIamApps) throws Exception {
        // Holds IS_SUCCESS and STATUS for the caller; STATUS is either the built status message or
        // an exception message.
        Hashtable<String, Object> resultHash = new Hashtable<String, Object>();
        /*
         * toBeAddedField holds the fields (FcLayoutField) that are available in the
         * given layout but not in the Template. Structure of the Hashtable is as
         * follows Key : sub tab type and Value : ArrayList which contains FcLayoutFields.
         */
        Hashtable<String, ArrayList<FcLayoutField>> toBeAddedField = new Hashtable<String, ArrayList<FcLayoutField>>();
        // All edits go into the stored layout data for templateId plus its FcLayout row, and are
        // committed once at the end of the try block.
        DataObject dataObj = FcLayoutViewHandler.getFcLayoutDO(templateId,tamplateCategoryId);
    	Criteria updateCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), templateId, 0);
	    // Merging the FcLayout row lets MODIFIED_TIME be updated in the same commit.
	    dataObj.merge(CommonUtil.getPersistence().get("FcLayout", updateCriteria));
        // Each field's component records problems in errorHandler, keyed by field id.
        try {
            Hashtable<Long, JSONObject> errorHandler = new Hashtable<Long, JSONObject>();
            ArrayList<FcLayoutTab> fcTabList = fcRhsLayout.getFcLayoutTabList();
            /*
             * Update Row using IComponent implementation 
             */
            for (FcLayoutTab fcTab : fcTabList) {
                ArrayList<FcLayoutSubTabGroup> fcSubTabGroupList = fcTab.getFcLayoutSubTabGroupList();
                for (FcLayoutSubTabGroup fcSubTabGroup : fcSubTabGroupList) {
                    ArrayList<FcLayoutSubTab> fcSubTabList = fcSubTabGroup.getFcLayoutSubTabList();
                    for (FcLayoutSubTab fcSubTab : fcSubTabList) {
                        ArrayList<FcLayoutFieldGroup> fcFieldGroupsList = fcSubTab.getFcLayoutFieldGroupsList();
                        for (FcLayoutFieldGroup fcFieldGroup : fcFieldGroupsList) {
                            ArrayList<FcLayoutField> fcFieldsList = fcFieldGroup.getFcLayoutFieldsList();
                            for (FcLayoutField fcField : fcFieldsList) {
                                /*
                                 * Updates the fields row according to the component.
                                 */
                                if(fcField.getIsEnabledForBulkEdit()) {
                                    IComponent iComponent = fcField.getIComponent();
                                    // Fields without a component object or with an invalid
                                    // component id are skipped without an error entry.
                                    if (iComponent != null && FcLayoutUtil.isValidComponentId(fcField.getComponentId())) {
                                        Boolean isSuccess = false;
                                        // Component 24 receives the layout's domain name, as it
                                        // does in saveLayout.
                                        if(fcField.getComponentId().intValue() == 24){
                                            isSuccess = iComponent.updateRow(fcField, dataObj, errorHandler, rb, fcRhsLayout.getDomainName());
                                        }
                                        else {
                                            isSuccess = iComponent.updateRow(fcField, dataObj, errorHandler, rb);
                                        }
                                        // A failed update is classified by the field's
                                        // errorHandler entry. FIELD_UNAVAILABILITY with addField
                                        // queues the field for adding. SEVERE with addField throws
                                        // and aborts the whole update before any commit. WARNING
                                        // is left in errorHandler for the status message. Without
                                        // addField, FIELD_UNAVAILABILITY and SEVERE are ignored.
                                        if (!isSuccess) {
                                            JSONObject json = errorHandler.get(fcField.getFieldId());
                                            if (json != null && json.has("SEVERITY")) {
                                                String errorSeverity = json.getString("SEVERITY");
                                                if (errorSeverity.equalsIgnoreCase("FIELD_UNAVAILABILITY") && addField) {
                                                    addFieldtoHash(fcSubTab.getSubTabType(), fcField, toBeAddedField);
                                                }else if (errorSeverity.equalsIgnoreCase("SEVERE") && addField) {
                                                    throw new Exception(json.getString("MESSAGE"));
                                                }else if(errorSeverity.equalsIgnoreCase("WARNING")){
                                                }
                                            } else {
                                                // With no error entry, the failure is taken as a
                                                // component mismatch: the field's row in the
                                                // template is looked up to compare component ids.
                                                Long defCompId = fcField.getComponentId();
                                                Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcField.getFieldId(), 0);
                                                Row r =  dataObj.getRow("FcLayoutFields",cri);
                                                Long templateCompId = (Long)r.get("COMPONENT_ID");
                                                Long templateLayoutFieldId = (Long)r.get("LAYOUT_FIELD_ID");
                                                // The template uses a different component for this field
                                                if (!defCompId.equals(templateCompId)) {
                                                // A clone is updated instead of the original, so the
                                                // incoming layout's field keeps its own component
                                                // and layout field id.
                                                FcLayoutField fcField1 = fcField.clone();
                                                fcField1.setComponentId(templateCompId);
                                                fcField1.setLayoutFieldId(templateLayoutFieldId);
                                                String dataProviderClassName = FcDefaultLayout.getInstance().getDataProviderClass(templateCompId);
                                                // The data provider for the template's component is
                                                // loaded by class name and instantiated for this
                                                // field alone; it receives the incoming component id
                                                // to convert the value.
                                                Class dataProviderClass = Class.forName(dataProviderClassName);
                                                iComponent = (IComponent) dataProviderClass.newInstance();
                                                iComponent.updateRowWithComponentSwitch(fcField1, defCompId, dataObj, errorHandler, rb);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Missing fields are added after all updates, so they get sequence numbers after the
            // existing fields in each group.
            if (!toBeAddedField.isEmpty()) {
                addMissingFieldsToLayout(dataObj, templateId, rb, fcRhsLayout.getDomainName(), tamplateCategoryId, fcRhsLayout, toBeAddedField);
            }
            // MODIFIED_TIME is set to the current epoch milliseconds on every successful pass.
            Row fcLayoutRow = dataObj.getRow("FcLayout");
	        fcLayoutRow.set("MODIFIED_TIME", Long.valueOf(new Date().getTime()));
	        dataObj.updateRow(fcLayoutRow);
            // The IAM-app changes are staged in the same DataObject before the single commit.
            updateIamAppIdsToDO( dataObj, selectedIamApps, bulkEditedIamApps, templateId);
            CommonUtil.getPersistence().update(dataObj);
            resultHash.put("IS_SUCCESS", Boolean.TRUE);
            // STATUS gets the localized success text plus any warnings (see
            // constructStatusMessage).
            resultHash.put("STATUS", constructStatusMessage(errorHandler, rb));
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was committed on this path, because the update call is the last step inside
            // the try block.
            resultHash.put("IS_SUCCESS", Boolean.FALSE);
            resultHash.put("STATUS", e.getMessage());
        }
        return resultHash;
    }

    /**
     * Adds the fields to the Layout, if the fields are not available in the layout, but
     * available in the default.
     *
     * @param  rb
     *
     * @param    fcRhsLayout
     * @param    toBeAddedFields
     *
     * @throws DataAccessException
     */
    private static void addMissingFieldsToLayout(DataObject dataObj,Long templateId, AdventNetResourceBundle rb, String domainName, Long tamplateCategoryId, FcLayout fcRhsLayout,
                                                 Hashtable<String, ArrayList<FcLayoutField>> toBeAddedFields) throws DataAccessException {
        // The tab list is rebuilt from the pending DataObject, so it reflects the layout as
        // modified so far, not only as stored.
        ArrayList<FcLayoutTab> tabList = FcLayoutViewHandler.updateTabList(domainName, rb, dataObj, tamplateCategoryId, templateId);
        Enumeration <String> enumerator = toBeAddedFields.keys();
        ArrayList<FcLayoutFieldGroup> filedGroupList = new ArrayList<FcLayoutFieldGroup>();
        /*
         * Construct Hashtable,
         * Key : String (sub tab type)
         * Value : Properties which
         *  	   FIELD_GROUP_ID : FIELD_GROUP_ID of the last field group in the sub tab
         *  	   LAST_FIELD_GROUP_LARGEST_SEQUENCE_ID : largest ATTRIB_SEQ of the fields in that field group
         */
        Hashtable<String,Properties> lastfieldGroupHash = new Hashtable<String,Properties>();
        // For each sub-tab type, records the last field group of the first sub-tab of that type
        // found and the largest ATTRIB_SEQ in that group. Example: groups G1 and G2 with G2
        // holding sequences 1, 4 and 2 → G2 and 4.
        for (FcLayoutTab fcTab : tabList) {
            ArrayList<FcLayoutSubTabGroup> fcSubTabGroupList = fcTab.getFcLayoutSubTabGroupList();
            for (FcLayoutSubTabGroup fcSubTabGroup : fcSubTabGroupList) {
                ArrayList<FcLayoutSubTab> fcSubTabList = fcSubTabGroup.getFcLayoutSubTabList();
                for (FcLayoutSubTab fcSubTab : fcSubTabList) {
                    ArrayList<FcLayoutFieldGroup> fcFieldGroupsList = fcSubTab.getFcLayoutFieldGroupsList();
                    Iterator itr = fcFieldGroupsList.iterator();
                    while(itr.hasNext()) {
                        FcLayoutFieldGroup fcFieldGroup = (FcLayoutFieldGroup)itr.next();
                        // !itr.hasNext() selects the last group of the sub-tab, and containsKey
                        // keeps the first sub-tab of a type from being overwritten by later ones.
                        if (!lastfieldGroupHash.containsKey(fcSubTab.getSubTabType()) && !itr.hasNext()) {
                            Integer lastfieldGroupSequenceId = 0;
                            for (FcLayoutField fcField : fcFieldGroup.getFcLayoutFieldsList()) {
                                if (fcField.getAttribSeq() > lastfieldGroupSequenceId) {
                                    lastfieldGroupSequenceId =  fcField.getAttribSeq();
                                }
                            }
                            Properties prop = new Properties();
                            prop.put("FIELD_GROUP_ID", fcFieldGroup.getFieldGroupId());
                            prop.put("LAST_FIELD_GROUP_LARGEST_SEQUENCE_ID", lastfieldGroupSequenceId);
                            lastfieldGroupHash.put(fcSubTab.getSubTabType(), prop);
                        }
                    }
                }
            }
        }
        while (enumerator.hasMoreElements()) {
            String tabType = enumerator.nextElement();
            // Sub-tab types with no recorded field group are skipped, so their queued fields are
            // not added.
            Properties prop = lastfieldGroupHash.get(tabType);
            if (prop != null) {
                Long fieldGroupId = (Long)prop.get("FIELD_GROUP_ID");
                Integer lastfieldGroupSequenceId = (Integer) prop.get("LAST_FIELD_GROUP_LARGEST_SEQUENCE_ID");
                ArrayList<FcLayoutField> fieldList = toBeAddedFields.get(tabType);
                Properties domainProp = new Properties();
                domainProp.setProperty("domainName", domainName);
                // The field group row must already be in the DataObject; otherwise nothing is
                // added for that type.
                if (fieldGroupId != null) {
                    Criteria cri = new Criteria(Column.getColumn("FcLayoutFieldGroups", "FIELD_GROUP_ID"), fieldGroupId, 0);
                    try {
                    Row fieldsGroupRow = dataObj.getRow("FcLayoutFieldGroups",cri);
                    if(fieldsGroupRow != null) {
                    for (int i=0; i < fieldList.size(); i++) {
                            FcLayoutField fcField = fieldList.get(i);
                            // Each added field takes the next sequence after the largest one.
                            // Example: largest 4 and two fields → 5 and 6.
                            fcField.setAttribSeq(++lastfieldGroupSequenceId);
                            /*
                             * Component 156 is added to the layout as component 42,
                             * without validations.
                             */
                            if(fcField.getComponentId().equals(156L)){
                                fcField.setComponentId(42L);
                                fcField.setValidationIds("");
                            }
                            // The field row is staged under the group row, and component data is
                            // added with the domain passed in a Properties object.
                            Row fcFieldRow = fcField.addRow(fieldsGroupRow,dataObj);
                            IComponent iComponent = fcField.getIComponent();
                            if (iComponent != null && FcLayoutUtil.isValidComponentId(fcField.getComponentId())) {
                              iComponent.addRow(fcFieldRow,dataObj, domainProp);
	                        }
                    }
                    }
                    }
                    catch ( Exception e) {
                        // An error is printed per sub-tab type, and the loop continues with the
                        // next type.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Groups queued fields by sub-tab type, creating the list on first use. The put is repeated
     * for an existing list, which leaves the same list in place.
     */
    private static void addFieldtoHash(String subTabType, FcLayoutField fcField, Hashtable<String, ArrayList<FcLayoutField>> toBeAddedField) {
        ArrayList<FcLayoutField> fcFeildList = toBeAddedField.get(subTabType);
        if (fcFeildList == null) {
            fcFeildList = new ArrayList<FcLayoutField>();
        }
        fcFeildList.add(fcField);
        toBeAddedField.put(subTabType, fcFeildList);
    }

    /**
     * Builds the success message followed by every WARNING message in errorHandler,
     * comma-separated. Example: warnings "A" and "B" → "<success text>, A, B"; with no warnings
     * only the success text is returned. Order follows Hashtable enumeration, not field order.
     */
    public static String constructStatusMessage(Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) {
        StringBuilder statusMsg = new StringBuilder();
        Enumeration<Long> enumeration = errorHandler.keys();
        Boolean hasWarning = Boolean.FALSE;
        try {
            while (enumeration.hasMoreElements()) {
                Long fieldID = enumeration.nextElement();
                JSONObject json = errorHandler.get(fieldID);

                // Entries lacking SEVERITY or MESSAGE, and severities other than WARNING, add
                // nothing.
                if (json != null && json.has("SEVERITY") && json.has("MESSAGE")) {
                    String errorSeverity = json.getString("SEVERITY");
                    if (errorSeverity.equalsIgnoreCase("WARNING")) {
                        hasWarning = Boolean.TRUE;
                        // The separator goes only between messages; the leading one is added after
                        // the loop.
                        if (statusMsg.length() > 0) { 
                            statusMsg.append(", ");
                        }
                        statusMsg.append(json.getString("MESSAGE"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The leading ", " is inserted before the success text is prepended, so it ends up between
        // them.
        if (hasWarning) {
            statusMsg.insert(0, ", ");
        }
        statusMsg.insert(0, rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_updated_the_template"));
        return statusMsg.toString();
    }

    /**
     * Stages IAM-app changes for a bulk edit. Only apps in bulkEditedIamApps are touched: each is
     * added when selected and not stored yet, and removed when it is not selected. Apps outside
     * the bulk-edited list keep their stored state. Example: stored [2], edited [1, 2, 3],
     * selected [1] → 1 is added, 2 is removed, and 3 is removed if present.
     */
    private static void updateIamAppIdsToDO(DataObject dataObj, ArrayList selectedIamApps, ArrayList bulkEditedIamApps, Long templateId) throws DataAccessException {
        ArrayList existingIamAppIds = new ArrayList();
        Criteria cri = new Criteria(Column.getColumn("FcLayoutToIAMAppId", "LAYOUT_ID"), templateId, 0);
	    // The stored rows are merged first so that removals below can find them in memory.
	    dataObj.merge(CommonUtil.getPersistence().get("FcLayoutToIAMAppId", cri));
	    Iterator it = dataObj.getRows("FcLayoutToIAMAppId", cri );
	    while(it.hasNext()){
	        Row r1 = (Row)it.next();
	        existingIamAppIds.add((Integer)r1.get("IAMAPP_ID"));
	    }
        // Elements are cast to Integer, so both lists must hold Integers for contains to match the
        // stored ids.
        for(int i=0;i< bulkEditedIamApps.size();i++){
            Integer iamAppsIds =(Integer)bulkEditedIamApps.get(i);
            if(selectedIamApps.contains(iamAppsIds) && !existingIamAppIds.contains(iamAppsIds)){
	        	Row selectedIamAppsRow = new Row("FcLayoutToIAMAppId");
	        	selectedIamAppsRow.set("LAYOUT_ID", templateId);
	        	selectedIamAppsRow.set("IAMAPP_ID", iamAppsIds);
	        	dataObj.addRow(selectedIamAppsRow);    
            }
        }
        
        // Removal is decided from the edited and selected lists alone, whether or not the app is
        // stored.
        ArrayList<Integer> toBeRemovedIamAppIDs = new ArrayList<Integer>();
        for(int i=0; i< bulkEditedIamApps.size();i++){
            if(!selectedIamApps.contains(bulkEditedIamApps.get(i))){
                toBeRemovedIamAppIDs.add((Integer)bulkEditedIamApps.get(i));
            }
        }
        // Matching rows are marked deleted in the DataObject; the caller's commit removes them.
        if(!toBeRemovedIamAppIDs.isEmpty()){
            cri = new Criteria(Column.getColumn("FcLayoutToIAMAppId", "LAYOUT_ID"), templateId, 0);
           	cri = cri.and(new Criteria(Column.getColumn("FcLayoutToIAMAppId", "IAMAPP_ID"),toBeRemovedIamAppIDs.toArray(),8));
	        Iterator it1 = dataObj.getRows("FcLayoutToIAMAppId", cri );
	        while(it1.hasNext()){
	            Row r1 = (Row)it1.next();
	            dataObj.deleteRow(r1);
	        }
        }
  }

    /**
	 * This method will update the result data in the mapping table after updating
	 * the layout data in cutomer tables.
	 * @param loginId
	 * @throws Exception
	 */
	public static void updateResultData(Long loginId) throws Exception {
		// Loads the login's RESULT_DATA rows from the all-layouts table.
		Criteria criteria = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, 0);
	      criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
	      DataObject dataObject = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria);
	      
	      criteria = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, 0);
		  criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
	      // The per-layout result rows are merged into the same DataObject, so
	      // TechnicianDataHandler sees both tables together.
	      dataObject.merge(CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", criteria));
	      
	      TechnicianDataHandler.updateHDTLayoutMappingResultData(loginId, dataObject);
	      // One commit writes whatever TechnicianDataHandler changed; exceptions propagate to the
	      // caller.
	      DataAccess.update(dataObject);
	}

	/**
	 * Creates a per-creation table holding a password per object index id. The returned name is
	 * non-empty only when the table was created by this call; an existing table, a null or
	 * non-positive id, or an error returns "".
	 */
	public static String createBulkUserLayoutTempTable(Long creationId) {
		String createdTable = "";
		try {
			if((creationId != null) && (creationId > 0)) {
				// Example: creation id 42 → table "ADSMUserBUCDetails_42".
				String tableName = "ADSMUserBUCDetails_"+creationId;
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				// The table is created only when no definition with that name exists yet.
				if(td == null) {
					TableDefinition tableDef = new TableDefinition(false);
					tableDef.setTableName(tableName);
					ColumnDefinition colDef = new ColumnDefinition();
					colDef.setTableName(tableName);
					colDef.setColumnName("OBJECT_INDEX_ID");
					colDef.setDataType("BIGINT");
					colDef.setNullable(false);
					colDef.setUnique(true);
					tableDef.addColumnDefinition(colDef);
					
					colDef = new ColumnDefinition();
					colDef.setTableName(tableName);
					colDef.setColumnName("PASSWORD");
					colDef.setDataType("SCHAR");
					colDef.setMaxLength(100);
					colDef.setNullable(true);
					tableDef.addColumnDefinition(colDef);
					
					PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
					pkDef.setName(tableName+"_PK");
					pkDef.setTableName(tableName);
					pkDef.addColumnName("OBJECT_INDEX_ID");
					tableDef.setPrimaryKey(pkDef);
					// OBJECT_INDEX_ID is a non-null unique BIGINT and the primary key, and
					// PASSWORD is a nullable SCHAR of at most 100; the table is created in module
					// "adsm".
					CommonUtil.getPersistence().createTable("adsm", tableDef);
					logg.log(Level.INFO, "Successfully created the temptable : "+tableName);
					createdTable = tableName;
				}
				else {
					logg.log(Level.INFO, "TempTable already exists : "+tableName);
				}
			}		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return createdTable;
	}

	/**
	 * Copies OBJECT_INDEX_ID and PASSWORD of a creation's single-value rows into the temp table
	 * created above. Nothing happens when the id is null or not positive, the name is empty, or
	 * the table does not exist.
	 */
	public static void copyIntoBulkUserLayoutTempTable(Long creationId, String tableName) {	
		try 
		{
	      	 if((creationId != null) && (creationId > 0) && (tableName != null) && !tableName.equals("")) {
	      		 TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
	      		 if(td != null) {
		      		DataObject updateObject = CommonUtil.getPersistence().constructDataObject();		  
		      		SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails")); 
					query.addSelectColumn(Column.getColumn(null, "*"));
					query.addJoin(new Join(Table.getTable("FcBulkObjectIndexDetails"), Table.getTable("FcBulkUserSingleVals"), new String[] {"OBJECT_INDEX_ID"}, new String[] {"OBJECT_INDEX_ID"}, 2));
					Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), creationId, 0);
					// Only single-value rows with OBJECT_INDEX_TYPE 2 are copied.
					crit =crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), 2L, 0));
					query.setCriteria(crit);
					// Rows are read in OBJECT_INDEX_ID order.
					query.addSortColumn(new SortColumn(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), true));
					DataObject dataObj = CommonUtil.getPersistence().get(query);
					
					Iterator it = dataObj.getRows("FcBulkUserSingleVals");
					while(it.hasNext())
					{
						Row r = (Row)it.next();
						String pwd = (String)r.get("PASSWORD");
						Long objIdxId = (Long)r.get("OBJECT_INDEX_ID");
						Row row = new Row(tableName);
						row.set("OBJECT_INDEX_ID", objIdxId);
						row.set("PASSWORD", pwd);
						updateObject.addRow(row);
					}
					// All copied rows are inserted in one add. A row already present in the
					// primary-key table makes that add fail, and the failure is only printed.
					CommonUtil.getPersistence().add(updateObject);
	      		 } else {
	      			 logg.log(Level.INFO, "TempTable not exists : "+tableName);
	      		 }
	      	 }
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

	/**
	 * 
	 * @param isModification 
	 * isModification 		values
	 * 		true			It holds the Creation fieldDetails
	 * 		false			It holds the Modification fieldDetails
	 * @return 
	 * fieldDetails with FieldId as Key and the value is Properties which holds NewFieldId and ComponentIds 
	 */
	public static Hashtable getFieldDetailsForCrossCopy(boolean isModification)
    {
        // Stays empty, or partly filled, when reading the mapping table fails.
        Hashtable fieldDetails = new Hashtable();
        try
        {
            // The whole mapping table is read through cached persistence, with null criteria.
            DataObject dataObject = CommonUtil.getCachedPersistence().get("FcUserCreationModificationFieldsMapping", (Criteria)null);
            Iterator it = dataObject.getRows("FcUserCreationModificationFieldsMapping");
            while(it.hasNext()){
                Row r = (Row)it.next();
                // Each row yields one entry keyed by the source field id. Example: row with
                // modification field 10 (component 3) and creation field 20 (component 5),
                // isModification true → key 10 → NEW_FIELD_ID 20, NEW_COMPONENT_ID 5,
                // DEFAULT_COMPONENT_ID 3. saveLayout then keeps field 10 only if it uses component
                // 3 and switches it to 5.
                if(isModification){
                    Properties newFieldProps = new Properties();
                    newFieldProps.put("NEW_FIELD_ID", (Long)r.get("CREATION_FIELD_ID"));
                    newFieldProps.put("NEW_COMPONENT_ID", (Long)r.get("CREATION_COMPONENT_ID"));
                    newFieldProps.put("DEFAULT_COMPONENT_ID", (Long)r.get("MODIFICATION_COMPONENT_ID"));
                    fieldDetails.put((Long)r.get("MODIFICATION_FIELD_ID"), newFieldProps);
                }
                else{
                    Properties newFieldProps = new Properties();
                    newFieldProps.put("NEW_FIELD_ID", (Long)r.get("MODIFICATION_FIELD_ID"));
                    newFieldProps.put("NEW_COMPONENT_ID", (Long)r.get("MODIFICATION_COMPONENT_ID"));
                    newFieldProps.put("DEFAULT_COMPONENT_ID", (Long)r.get("CREATION_COMPONENT_ID"));
                    fieldDetails.put((Long)r.get("CREATION_FIELD_ID"), newFieldProps);
                }
            }
            return fieldDetails;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return fieldDetails;
    }

    /* This method is implemented to get the list of IAMApp Ids */ 
    public static ArrayList<Integer> getSupportedIamAppsList(Long templateCategoryId) {
        // Stays empty when the lookup fails; in a cross-copy, saveLayout then skips every selected
        // app.
        ArrayList<Integer> supportedIamAppsList = new ArrayList();
        //Getting IAM App Id Values
        try {
            Criteria crit = new Criteria(Column.getColumn("FcTemplateCategoryToIAMApps", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
            // The supported apps are read per category from cached persistence.
            DataObject dataObject = CommonUtil.getCachedPersistence().get("FcTemplateCategoryToIAMApps", crit);
            Iterator it = dataObject.getRows("FcTemplateCategoryToIAMApps");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                supportedIamAppsList.add((Integer)r.get("IAMAPP_ID"));
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return supportedIamAppsList;
    }

    //Sets default values for the mandatory fields of the given component.
    public static void setDefaultValuesForMandatoryFields(final IComponent iComponent, final AdventNetResourceBundle rb) {

        // Each branch blanks the values of one component type. Components of any other type are
        // left unchanged.
        if (iComponent instanceof FcMailBoxServer) {
            final FcMailBoxServer componentObj = (FcMailBoxServer) iComponent;

            componentObj.setServerDN("0");
            componentObj.setServerName("");
        } else if (iComponent instanceof FcAdministrativeGroup){
            final FcAdministrativeGroup componentObj = (FcAdministrativeGroup) iComponent;
            final ArrayList<FcOption> fcOptionList = new ArrayList();

            // The administrative group gets a single option whose value is empty and whose label
            // is the localized choose-group text.
            fcOptionList.add(0, new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.choose_admin_group"), true));
            componentObj.setFcOptionList(fcOptionList);

        } else if (iComponent instanceof FcMailBoxStoreWithPerm) {
            // FcMailBoxStoreWithPerm is tested before FcMailBoxStore, so an object matching both
            // takes this branch.
            final FcMailBoxStoreWithPerm componentObj = (FcMailBoxStoreWithPerm) iComponent;
            final ArrayList<FcOption> fcOptionList = new ArrayList();

            componentObj.setStoreName("");
            componentObj.setStoreDN("0");
        } else if (iComponent instanceof FcMailBoxStore) {
            final FcMailBoxStore componentObj = (FcMailBoxStore) iComponent;

            componentObj.setStoreName("");
            componentObj.setStoreDN("0");
        }else if (iComponent instanceof FcLcsServer) {
            final FcLcsServer componentObj = (FcLcsServer) iComponent;

            componentObj.setLabel("");
            componentObj.setValue("");
        }else if (iComponent instanceof FcLyncServer) {
            final FcLyncServer componentObj = (FcLyncServer) iComponent;

            componentObj.setLabel("");
            componentObj.setValue("");
        }
    }

    /**
     * Adds default permission rows under a cross-copied field whose new component's forward
     * location is one of three names; other components get no rows. Each row is linked by the
     * field row's LAYOUT_FIELD_ID, so that id must already be generated.
     */
    public static void setDefaultPermissionVals(final Row fcFieldRow, final DataObject dataObj, final Long crossCopyTemplateComponentId, final AdventNetResourceBundle rb) {
        // The forward location for the new component id decides whether permission rows are
        // needed.
        final String dpClassName = FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);

        try {
            // All three locations get a non-share permission row for the %userName% placeholder
            // with the localized allow, full-control and this-folder texts.
            if (dpClassName.equalsIgnoreCase("FcProfilePathWithPerm") || dpClassName.equalsIgnoreCase("FcTsProfilePathWithPerm") || dpClassName.equalsIgnoreCase("FcTsHomeFolderWithPerm")) {
                Row r = new Row("FcPermissionVals");
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                r.set("ACE_TYPE", 0L);
                r.set("ACE_TYPE_STRING", rb.getString("admp.common.permission.text_allow"));
                r.set("DISTINGUISHED_NAME", "%userName%");
                r.set("OBJECT_NAME", "%userName%");
                r.set("ACCESS_MASK", 2032127L);
                r.set("ACCESS_MASK_STRING", rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control"));
                r.set("INHERIT_TYPE_FLAG", 3L);
                r.set("APPLIES_TO_STRING", rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_folder_subfolders_and_files"));
                r.set("IS_SHARE_PERMISSION", false);
                dataObj.addRow(r);
            }
            // FcTsHomeFolderWithPerm also gets a second row flagged as a share permission, with
            // its own mask and inherit flag.
            if (dpClassName.equalsIgnoreCase("FcTsHomeFolderWithPerm")) {
                Row r = new Row("FcPermissionVals");
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                r.set("ACE_TYPE", 0L);
                r.set("ACE_TYPE_STRING", rb.getString("admp.common.permission.text_allow"));
                r.set("DISTINGUISHED_NAME", "%userName%");
                r.set("OBJECT_NAME", "%userName%");
                r.set("ACCESS_MASK", 268435456L);
                r.set("ACCESS_MASK_STRING", rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control"));
                r.set("INHERIT_TYPE_FLAG", 0L);
                r.set("APPLIES_TO_STRING", rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_folder_subfolders_and_files"));
                r.set("IS_SHARE_PERMISSION", true);
                dataObj.addRow(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the subjects of workflow requests that use the layout, joined with ", ". It follows
     * task inputs whose templateName variable equals layoutId, then task ids, task sets, monitors
     * and requests. Each step stops the chain when it returns nothing, which gives an empty
     * string.
     */
    public static String getWFList(String layoutId) {
        ArrayList<String> taskIdList = new ArrayList<>();
        ArrayList<String> taskSetIdList = new ArrayList<>();
        ArrayList<String> reqMonitorIdList = new ArrayList<>();
        ArrayList<String> requestIdList = new ArrayList<>();
        String workFlowListString = "";
        try {
            String variableName = "templateName";
            // The layout id is matched as a string VALUE of the templateName variable.
            Criteria varValCriteria = new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard","VARIABLE_NAME"), variableName, 0);
            varValCriteria = varValCriteria.and(new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard","VALUE"), layoutId, 0));
            
            DataObject taskInputDO = CommonUtil.getPersistence().get("ReqMonitorTaskInputToADSMBoard", varValCriteria);
            if(!taskInputDO.isEmpty()) {
                Iterator layoutToTaskIterator =  taskInputDO.getRows("ReqMonitorTaskInputToADSMBoard");
                String taskIdValue = new String();
                while (layoutToTaskIterator.hasNext()) {
                    Row taskIdRow = (Row) layoutToTaskIterator.next();
                    taskIdValue = taskIdRow.get("REQ_MONITOR_TASK_ID")!=null ? taskIdRow.get("REQ_MONITOR_TASK_ID").toString() :"";
                    // Null or empty ids are skipped at every step, so only real ids reach the next
                    // IN query.
                    if(!taskIdValue.isEmpty()) {
                        taskIdList.add(taskIdValue);
                    }
                }
                // Task ids are matched with operator 8 against the string array built from the
                // collected list.
                Criteria taskCriteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), StrUtil.getStringArray(taskIdList), 8);
                DataObject reqMonitorTaskDO = CommonUtil.getPersistence().get("ADSMReqMonitorTask", taskCriteria);
                if(!reqMonitorTaskDO.isEmpty()) {
                    Iterator taskToTaskSetIterator =  reqMonitorTaskDO.getRows("ADSMReqMonitorTask");
                    String taskSetValue = new String();
                    while(taskToTaskSetIterator.hasNext()) {
                        Row taskSetRow = (Row) taskToTaskSetIterator.next();
                        taskSetValue = taskSetRow.get("REQ_MONITOR_TASKSET_ID") != null ? taskSetRow.get("REQ_MONITOR_TASKSET_ID").toString() : "";
                        if(!taskSetValue.isEmpty()) {
                            taskSetIdList.add(taskSetValue);
                        }
                    }
                    Criteria taskSetCriteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), StrUtil.getStringArray(taskSetIdList), 8);
                    DataObject reqMonitorTaskSetDO = CommonUtil.getPersistence().get("ADSMReqMonitorTaskSet", taskSetCriteria);
                    if(!reqMonitorTaskSetDO.isEmpty()) {
                        Iterator taskSetToMonitorIterator =  reqMonitorTaskSetDO.getRows("ADSMReqMonitorTaskSet");
                        String reqMonitorIdValue = new String();
                        while(taskSetToMonitorIterator.hasNext()) {
                            Row reqMonitorRow = (Row) taskSetToMonitorIterator.next();
                            reqMonitorIdValue = reqMonitorRow.get("REQ_MONITOR_ID") != null ? reqMonitorRow.get("REQ_MONITOR_ID").toString() : "";
                            if(!reqMonitorIdValue.isEmpty()) {
                                reqMonitorIdList.add(reqMonitorIdValue);
                            }
                        }
                        Criteria reqMonitorCriteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), StrUtil.getStringArray(reqMonitorIdList), 8);
                        DataObject requestToReqMonitorDO = CommonUtil.getPersistence().get("ADSMRequestsToReqMonitorMap", reqMonitorCriteria);
                        if(!requestToReqMonitorDO.isEmpty()) {
                            Iterator requesToReqMonitorIterator =  requestToReqMonitorDO.getRows("ADSMRequestsToReqMonitorMap");
                            String reqestIdValue = new String();
                            while(requesToReqMonitorIterator.hasNext()) {
                                Row requestIdRow = (Row) requesToReqMonitorIterator.next();
                                reqestIdValue = requestIdRow.get("REQUEST_ID") != null ? requestIdRow.get("REQUEST_ID").toString() : "";
                                if(!reqestIdValue.isEmpty()) {
                                    requestIdList.add(reqestIdValue);
                                }
                            }
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
                            query.addSelectColumn(Column.getColumn(null, "*"));
                            query.addJoin(new Join("ADSMRequests", "ADSMRequestDetails", new String[]{
                                "REQUEST_ID"
                            }, new String[]{
                               "REQUEST_ID"
                            }, 2));
                            // Requests are filtered by STATUS against the closed and cancelled
                            // status constants and joined to their details to read SUBJECT.
                            Criteria requestCriteria = new Criteria(Column.getColumn("ADSMRequests", "STATUS"), new int[]{WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED,WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED} , 9);
                            requestCriteria = requestCriteria.and(new Criteria(Column.getColumn("ADSMRequestDetails", "REQUEST_ID"), StrUtil.getStringArray(requestIdList), 8));
                            query.setCriteria(requestCriteria);
                            DataObject requestDetailsDO = CommonUtil.getPersistence().get(query);
                            if(!requestDetailsDO.isEmpty()) {
                                Iterator taskToSubjectIterator =  requestDetailsDO.getRows("ADSMRequestDetails");
                                String subjectValue = new String();
                                while(taskToSubjectIterator.hasNext()) {
                                    Row subjectRow = (Row) taskToSubjectIterator.next();
                                    subjectValue = subjectRow.get("SUBJECT") != null ? subjectRow.get("SUBJECT").toString() : "";
                                    if(!subjectValue.isEmpty()) {
                                        workFlowListString = workFlowListString + subjectValue + ", ";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        // Removes the trailing ", ". Example: "A, B, " (length 6) → "A, B". Subjects are not
        // de-duplicated.
        if(workFlowListString.length() > 2) {
           workFlowListString = workFlowListString.substring(0,workFlowListString.length()-2);
        }
        return workFlowListString;
    }

    /**
     * Lists automation names whose request actions take this layout as their template input,
     * joined with ", ". The chain runs from action input details to request actions to
     * automations, and stops with "" at the first empty step.
     */
    public static String getAutomationList(String layoutId) {
        ArrayList<String> actionDetailsList = new ArrayList<>();
        ArrayList<String> automationIdList = new ArrayList<>();
        String automationListString = "";
        try {
            // The layout id is matched as the VALUE of the "template" variable.
            String variableName = "template";
            Criteria varValCriteria = new Criteria(Column.getColumn("AutoReqActionInputDetails","VARIABLE_NAME"), variableName, 0);
            varValCriteria = varValCriteria.and(new Criteria(Column.getColumn("AutoReqActionInputDetails","VALUE"), layoutId, 0));
            DataObject actionInputsDO = CommonUtil.getPersistence().get("AutoReqActionInputDetails", varValCriteria);
            if(!actionInputsDO.isEmpty()) {
                Iterator layoutToDetailsIterator =  actionInputsDO.getRows("AutoReqActionInputDetails");
                String detailsIdValue = new String();
                while (layoutToDetailsIterator.hasNext()) {
                    Row actionDetailsRow = (Row) layoutToDetailsIterator.next();
                    detailsIdValue = actionDetailsRow.get("AUTO_REQACTION_DETAILS_ID")!=null ? actionDetailsRow.get("AUTO_REQACTION_DETAILS_ID").toString() : "";
                    if(!detailsIdValue.isEmpty()) {
                        actionDetailsList.add(detailsIdValue);
                    }
                }
                Criteria detailsCriteria = new Criteria(Column.getColumn("ADSMAutomationRequestActions", "AUTO_REQACTION_DETAILS_ID"), StrUtil.getStringArray(actionDetailsList), 8);
                DataObject requestActionsDO = CommonUtil.getPersistence().get("ADSMAutomationRequestActions", detailsCriteria);
                if(!requestActionsDO.isEmpty()) {
                    Iterator detailToAutomationIterator =  requestActionsDO.getRows("ADSMAutomationRequestActions");
                    String automationIdValue = new String();
                    while(detailToAutomationIterator.hasNext()) {
                        Row automationIdRow = (Row) detailToAutomationIterator.next();
                        automationIdValue = automationIdRow.get("AUTOMATION_ID") != null ? automationIdRow.get("AUTOMATION_ID").toString() : "";
                        if(!automationIdValue.isEmpty()) {
                            automationIdList.add(automationIdValue);
                        }
                    }
                    Criteria automationCriteria = new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), StrUtil.getStringArray(automationIdList), 8);
                    DataObject automationDO = CommonUtil.getPersistence().get("ADSMAutomation", automationCriteria);
                    if(!automationDO.isEmpty()) {
                        Iterator automationToNameIterator =  automationDO.getRows("ADSMAutomation");
                        String autoNameValue = new String();
                        while(automationToNameIterator.hasNext()) {
                            Row subjectRow = (Row) automationToNameIterator.next();
                            autoNameValue = subjectRow.get("AUTOMATION_NAME") != null ? subjectRow.get("AUTOMATION_NAME").toString() : "";
                            if(!autoNameValue.isEmpty()) {
                                automationListString = automationListString + autoNameValue + ", ";
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Drops the trailing ", " added after the last name.
        if(automationListString.length() > 2) {
            automationListString = automationListString.substring(0,automationListString.length()-2);
        }
        return automationListString;
    }

    /**
     * Lists automation policy names that use the layout. The chain runs from task inputs whose
     * "template" variable equals layoutId, to task set details, task sets and policies. It stops
     * with "" at the first empty step.
     */
    public static String getAutomationPolicyList(String layoutId) {
        ArrayList<String> taskDetailsList = new ArrayList<>();
        ArrayList<String> policyList = new ArrayList<>();
        ArrayList<String> taskSetList = new ArrayList<>();
        String automationPolicyListString = "";
        try {
            // Uses the same variable name as getAutomationList, but against the task input table.
            String variableName = "template";
            Criteria varValCriteria = new Criteria(Column.getColumn("ADSMTaskInputDetails","VARIABLE_NAME"), variableName, 0);
            varValCriteria = varValCriteria.and(new Criteria(Column.getColumn("ADSMTaskInputDetails","VALUE"), layoutId, 0));
            DataObject taskInputsDO = CommonUtil.getPersistence().get("ADSMTaskInputDetails", varValCriteria);
            if(!taskInputsDO.isEmpty()) {
                Iterator layoutTotaskIterator =  taskInputsDO.getRows("ADSMTaskInputDetails");
                String detailsIdValue = new String();
                while (layoutTotaskIterator.hasNext()) {
                    Row taskDetailsRow = (Row) layoutTotaskIterator.next();
                    detailsIdValue = taskDetailsRow.get("ADTASK_DETAILS_ID")!=null ? taskDetailsRow.get("ADTASK_DETAILS_ID").toString() : "";
                    if(!detailsIdValue.isEmpty()) {
                        taskDetailsList.add(detailsIdValue);
                    }
                }
                Criteria taskDetailsCriteria = new Criteria(Column.getColumn("ADSMTaskSetDetails", "ADTASK_DETAILS_ID"), StrUtil.getStringArray(taskDetailsList), 8);
                DataObject taskSetDetailDO = CommonUtil.getPersistence().get("ADSMTaskSetDetails", taskDetailsCriteria);
                if(!taskSetDetailDO.isEmpty()) {
                    Iterator taskToTaskSetIterator =  taskSetDetailDO.getRows("ADSMTaskSetDetails");
                    String taskSetValue = new String();
                    while(taskToTaskSetIterator.hasNext()) {
                        Row taskSetRow = (Row) taskToTaskSetIterator.next();
                        taskSetValue = taskSetRow.get("ADTASK_SET_ID") != null ? taskSetRow.get("ADTASK_SET_ID").toString() : "";
                        if(!taskSetValue.isEmpty()) {
                            taskSetList.add(taskSetValue);
                        }
                    }
                    Criteria taskCriteria = new Criteria(Column.getColumn("ADSMTaskSet", "ADTASK_SET_ID"), StrUtil.getStringArray(taskSetList), 8);
                    DataObject taskSetDO = CommonUtil.getPersistence().get("ADSMTaskSet", taskCriteria);
                    if(!taskSetDO.isEmpty()) {
                        Iterator taskToPolicyIdIterator =  taskSetDO.getRows("ADSMTaskSet");
                        String policyIdValue = new String();
                        while(taskToPolicyIdIterator.hasNext()) {
                            Row autoPolicyRow = (Row) taskToPolicyIdIterator.next();
                            policyIdValue = autoPolicyRow.get("AUTO_POLICY_ID") != null ? autoPolicyRow.get("AUTO_POLICY_ID").toString() : "";
                            if(!policyIdValue.isEmpty()) {
                                policyList.add(policyIdValue);
                            }
                        }
                        Criteria policyCriteria = new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), StrUtil.getStringArray(policyList), 8);
                        DataObject automationPolicyDO = CommonUtil.getPersistence().get("ADSMAutomationPolicy", policyCriteria);
                        if(!automationPolicyDO.isEmpty()) {
                            Iterator policyIdToNameIterator =  automationPolicyDO.getRows("ADSMAutomationPolicy");
                            String autoPolicyNameValue = new String();
                            while(policyIdToNameIterator.hasNext()) {
                                Row policyNameRow = (Row) policyIdToNameIterator.next();
                                autoPolicyNameValue = policyNameRow.get("AUTO_POLICY_NAME") != null ? policyNameRow.get("AUTO_POLICY_NAME").toString() : "";
                                if(!autoPolicyNameValue.isEmpty()) {
                                    automationPolicyListString = automationPolicyListString + autoPolicyNameValue + ", ";
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Drops the trailing ", " added after the last policy name.
        if(automationPolicyListString.length() > 2) {
            automationPolicyListString = automationPolicyListString.substring(0,automationPolicyListString.length()-2);
        }
        return automationPolicyListString;
    }

	/**
	 * Returns the full names of requester logins delegated this layout, comma-separated, in
	 * HashSet order. A mapped login counts when the layout is its default, or when it has an
	 * FcRequesterAllLayoutMapping entry for the category with IS_ALL_SELECTED false. Admin is
	 * excluded, and so is the creator when the caller is the creator.
	 */
	public static String getDelegatedWFTechniciansForLayout(String layoutId,
			Long technicianId, AdventNetResourceBundle rb) {
		
		StringBuilder	delegatedWFTechnicians = new StringBuilder();
		HashSet<Long>	delegatedIds = new HashSet<Long>();
		DataObject		dataObj = null;
		DataObject		hdtToLayoutDO = null;
		Row				row = null;
		
		try {
			Long		templateId = Long.parseLong(layoutId);
			Long		templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(templateId);
			Long		createdBy = FcLayoutViewHandler.getCreator(templateId);
			
			Criteria	crit = null;
			
			// Mirrors the exclusion list used in isTemplateUsed.
			ArrayList	excludedLoginIds = new ArrayList(2);
			
			excludedLoginIds.add(CommonUtil.ADMIN_LOGIN_ID);
			
			if(technicianId.equals(createdBy))
			{
				excludedLoginIds.add(createdBy);
			}
			
			// The requester mapping rows are filtered with operator 9 against the excluded ids.
			crit = new Criteria(Column.getColumn("FcRequestertoLayoutMapping","LAYOUT_ID"),templateId,0);
			
			crit = crit.and(new Criteria(Column.getColumn("FcRequestertoLayoutMapping","LOGIN_ID"),excludedLoginIds.toArray(),9));
			
			hdtToLayoutDO = CommonUtil.getPersistence().get("FcRequestertoLayoutMapping",crit);
			
			ArrayList<Long> loginIds = new ArrayList<Long>();
			
			if(!hdtToLayoutDO.isEmpty())
			{
				// Logins that have this layout as default are delegated with no further check.
				Iterator	iterator = hdtToLayoutDO.getRows("FcRequestertoLayoutMapping",new Criteria(Column.getColumn("FcRequestertoLayoutMapping","IS_DEFAULT_LAYOUT"),true,0));
				
				while(iterator.hasNext())
				{
					row = (Row)iterator.next();
					
					Long	loginId = (Long)row.get("LOGIN_ID");
					
					if(!delegatedIds.contains(loginId))
					{
						delegatedIds.add(loginId);
					}
				}
				
				// All remaining mapped logins, including the default ones, are collected for the
				// all-layouts test.
				iterator = hdtToLayoutDO.getRows("FcRequestertoLayoutMapping");
				
				while(iterator.hasNext())
				{
					row = (Row)iterator.next();
					
					Long	loginId = (Long)row.get("LOGIN_ID");
					
					if(!loginIds.contains(loginId))
					{
						loginIds.add(loginId);
					}
				}
				
				// Only logins that pick layouts individually for this category are added.
				Criteria	allLayoutCrit = new Criteria(Column.getColumn("FcRequesterAllLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,0);
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping","IS_ALL_SELECTED"),false,0));
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping","LOGIN_ID"),loginIds.toArray(),8));
				
				dataObj = CommonUtil.getPersistence().get("FcRequesterAllLayoutMapping",allLayoutCrit);
				
				if(!dataObj.isEmpty())
				{
					iterator = dataObj.getRows("FcRequesterAllLayoutMapping");
					
					while(iterator.hasNext())
					{
						row = (Row)iterator.next();
						
						Long	loginId = (Long)row.get("LOGIN_ID");
						
						if(!delegatedIds.contains(loginId))
						{
							delegatedIds.add(loginId);
						}
					}
				}
				
				if(!delegatedIds.isEmpty())
				{
					Hashtable<Long,Hashtable>	loginIdVsName =  HelpdeskUtil.getLoginIdvsName(rb);
					
					// HashSet order decides the order of names, so repeated calls may list them
					// differently.
					Iterator<Long>	itr = delegatedIds.iterator();
					
					while(itr.hasNext())
					{
						Long		loginId = itr.next();
						
						Hashtable	nameMap = loginIdVsName.get(loginId);
						
						delegatedWFTechnicians.append(nameMap.get("fullName"));
						
						if(itr.hasNext())
						{
							delegatedWFTechnicians.append(", ");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return delegatedWFTechnicians.toString();
	}

	/**
	 * Same as getDelegatedWFTechniciansForLayout but for the FcHDT login tables, followed by login
	 * groups. Group names are appended after the login names. A group counts when it is mapped to
	 * the layout and has an all-layouts entry for the category with IS_ALL_SELECTED false.
	 */
	public static String getDelegatedTechniciansForLayout(String layoutId,Long technicianId, AdventNetResourceBundle rb) {
		
		StringBuilder	delegatedTechnicians = new StringBuilder();
		HashSet<Long>	delegatedIds = new HashSet<Long>();
		DataObject		dataObj = null;
		DataObject		hdtToLayoutDO = null;
		Row				row = null;
		
		try {
			Long		templateId = Long.parseLong(layoutId);
			Long		templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(templateId);
			Long		createdBy = FcLayoutViewHandler.getCreator(templateId);
			
			Criteria	crit = null;
			
			// Admin is always excluded; the creator is excluded only when the caller is the
			// creator.
			ArrayList	excludedLoginIds = new ArrayList(2);
			
			excludedLoginIds.add(CommonUtil.ADMIN_LOGIN_ID);
			
			if(technicianId.equals(createdBy))
			{
				excludedLoginIds.add(createdBy);
			}
			
			crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping","LAYOUT_ID"),templateId,0);
			
			crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","LOGIN_ID"),excludedLoginIds.toArray(),9));
			
			hdtToLayoutDO = CommonUtil.getPersistence().get("FcHDTtoLayoutMapping",crit);
			
			ArrayList<Long> loginIds = new ArrayList<Long>();
			
			if(!hdtToLayoutDO.isEmpty())
			{
				// Logins with this layout as default are delegated with no further check.
				Iterator	iterator = hdtToLayoutDO.getRows("FcHDTtoLayoutMapping",new Criteria(Column.getColumn("FcHDTtoLayoutMapping","IS_DEFAULT_LAYOUT"),true,0));
				
				while(iterator.hasNext())
				{
					row = (Row)iterator.next();
					
					Long	loginId = (Long)row.get("LOGIN_ID");
					
					if(!delegatedIds.contains(loginId))
					{
						delegatedIds.add(loginId);
					}
				}
				
				// Every mapped login is collected for the all-layouts check, including those
				// already added as defaults.
				iterator = hdtToLayoutDO.getRows("FcHDTtoLayoutMapping");
				
				while(iterator.hasNext())
				{
					row = (Row)iterator.next();
					
					Long	loginId = (Long)row.get("LOGIN_ID");
					
					if(!loginIds.contains(loginId))
					{
						loginIds.add(loginId);
					}
				}
				
				// A plain mapping counts only for logins with IS_ALL_SELECTED false for this
				// category.
				Criteria	allLayoutCrit = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,0);
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","IS_ALL_SELECTED"),false,0));
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","LOGIN_ID"),loginIds.toArray(),8));
				
				dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping",allLayoutCrit);
				
				if(!dataObj.isEmpty())
				{
					iterator = dataObj.getRows("FcHDTtoAllLayoutMapping");
					
					while(iterator.hasNext())
					{
						row = (Row)iterator.next();
						
						Long	loginId = (Long)row.get("LOGIN_ID");
						
						if(!delegatedIds.contains(loginId))
						{
							delegatedIds.add(loginId);
						}
					}
				}
				
				// Names are looked up through HelpdeskUtil and joined in HashSet order.
				if(!delegatedIds.isEmpty())
				{
					Hashtable<Long,Hashtable>	loginIdVsName =  HelpdeskUtil.getLoginIdvsName(rb);
					
					Iterator<Long>	itr = delegatedIds.iterator();
					
					while(itr.hasNext())
					{
						Long		loginId = itr.next();
						
						Hashtable	nameMap = loginIdVsName.get(loginId);
						
						delegatedTechnicians.append(nameMap.get("fullName"));
						
						if(itr.hasNext())
						{
							delegatedTechnicians.append(", ");
						}
					}
				}
			}
			
			// The set is cleared and reused for group ids below.
			delegatedIds.clear();
			
			// Group mappings are matched with the layout id as given in the string argument.
			crit = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping","LAYOUT_ID"),layoutId,0);
			
			dataObj = CommonUtil.getPersistence().get("FcHDTGroupToLayoutMapping",crit);
			
			// Groups are not filtered by creator or admin, and there is no default-flag shortcut.
			if(!dataObj.isEmpty())
			{
				Iterator	iterator = dataObj.getRows("FcHDTGroupToLayoutMapping");
				
				ArrayList<Long> groupIds = new ArrayList<Long>();
				
				while(iterator.hasNext())
				{
					row = (Row)iterator.next();
					
					Long	groupId = (Long)row.get("GROUP_ID");
					
					if(!groupIds.contains(groupId))
					{
						groupIds.add(groupId);
					}
				}
				
				// Only groups that pick layouts individually for this category are listed.
				Criteria	allLayoutCrit = new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,0);
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping","IS_ALL_SELECTED"),false,0));
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping","GROUP_ID"),groupIds.toArray(),8));
				
				dataObj = CommonUtil.getPersistence().get("FcHDTGroupToAllLayoutMapping",allLayoutCrit);
				
				if(!dataObj.isEmpty())
				{
					HashMap<Long,String> groupIdVsName = HelpdeskUtil.getGroupIdVsNameMap();
					
					// The separator is added only when login names were already written.
					if(delegatedTechnicians.length() > 0)
					{
						delegatedTechnicians.append(", ");
					}
					
					iterator = dataObj.getRows("FcHDTGroupToAllLayoutMapping");
					
					while(iterator.hasNext())
					{
						row = (Row)iterator.next();
						
						Long	groupId = (Long)row.get("GROUP_ID");
						
						if(!delegatedIds.contains(groupId))
						{
							delegatedIds.add(groupId);
						}
					}
					
					Iterator<Long>	itr = delegatedIds.iterator();
					
					while(itr.hasNext())
					{
						Long		groupId = itr.next();
						
						delegatedTechnicians.append(groupIdVsName.get(groupId));
						
						if(itr.hasNext())
						{
							delegatedTechnicians.append(", ");
						}
					}
				}
				
				delegatedTechnicians = new StringBuilder(delegatedTechnicians);
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return delegatedTechnicians.toString();
	}

	/**
	 * Lists orchestration profile names whose rules take this layout as an input, joined with ",
	 * ". The query is run twice: once through persistence to return "" early when nothing matches,
	 * then through RelationalAPI to read the profile names row by row.
	 */
	public static String getOrchestrationPolicyList(String layoutId) {
		String orchestrationProfileName = "";
		ArrayList<String> orchestrationProfile = new ArrayList<String>();
		DataObject obj = null;
		SelectQuery query = new SelectQueryImpl(
				Table.getTable("FcFieldsInRuleMultipleInputs"));
		// SERVER_VALUE is matched with operator 2 against a string made of a fixed JSON-style
		// prefix, the layout id and a trailing asterisk.
		Criteria crit = new Criteria(Column.getColumn(
				"FcFieldsInRuleMultipleInputs", "SERVER_VALUE"), "{\"0\":\""
				+ layoutId + "*", 2);

		// The join chain runs from rule inputs through rule details and rules to the profiles
		// linked to those rules.
		query.addJoin(new Join("FcFieldsInRuleMultipleInputs",
				"FcFieldsInRuleInputDetails", new String[] { "RULE_FIELD_SINGLE_INPUT_ID" },
				new String[] { "RULE_FIELD_SINGLE_INPUT_ID" }, 2));
		query.addJoin(new Join("FcFieldsInRuleInputDetails",
				"FcFieldsInRuleDetails",
				new String[] { "RULE_FIELD_SINGLE_INPUT_ID" },
				new String[] { "RULE_FIELD_ID" }, 2));
		query.addJoin(new Join("FcFieldsInRuleDetails",
				"ADMPMgmtRules",
				new String[] { "RULE_ID" },
				new String[] { "RULE_ID" }, 2));
		query.addJoin(new Join("ADMPMgmtRules",
				"OrchestrationProfileVsCriteria",
				new String[] { "RULE_ID" },
				new String[] { "RULE_ID" }, 2));
		query.addJoin(new Join("OrchestrationProfileVsCriteria",
				"OrchestrationProfile",
				new String[] { "ORCHESTRATION_PROFILE_ID" },
				new String[] { "ORCHESTRATION_PROFILE_ID" }, 2));
		query.addSelectColumn(Column.getColumn("FcFieldsInRuleMultipleInputs",
				"RULE_FIELD_MULTIPLE_INPUT_ID"));
		query.addSelectColumn(Column.getColumn("FcFieldsInRuleMultipleInputs",
				"SERVER_VALUE"));
		query.addSelectColumn(Column.getColumn("OrchestrationProfile",
				"ORCHESTRATION_PROFILE_ID"));
		query.addSelectColumn(Column.getColumn("OrchestrationProfile",
				"ORCHESTRATION_PROFILE_NAME"));
		
		query.setCriteria(crit);	

		try {
			obj = CommonUtil.getPersistence().get(query);
			if (obj.isEmpty()) {
				return "";
			}

		} catch (DataAccessException e) {
			// A lookup failure is rethrown unchecked, unlike the other list helpers, which return
			// "".
			throw new RuntimeException(e);
		}
		Connection connection = null;
		DataSet dataSet = null;
		// The data set and connection are closed in finally, whether reading succeeds or fails.
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query, connection);

			if (dataSet != null) {
				while (dataSet.next()) {
					orchestrationProfile.add((String) dataSet
							.getValue("ORCHESTRATION_PROFILE_NAME"));

				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		// The result is the names joined with ", ". Example: ["P1", "P2"] → "P1, P2"; a single
		// name is returned as is. Duplicates are kept.
		if (!orchestrationProfile.isEmpty()) {
			if (orchestrationProfile.size() > 1) {
				for (int i = 0; i < orchestrationProfile.size() - 1; i++) {
					orchestrationProfileName += orchestrationProfile.get(i)
							+ ", ";
				}
				orchestrationProfileName += orchestrationProfile
						.get(orchestrationProfile.size() - 1);
			} else {
				orchestrationProfileName = orchestrationProfile.get(0);
			}
		}

		return orchestrationProfileName;
	}

	/**
	 * Lists orchestration template names whose data blocks take this layout as
	 * modification_template_name input, joined with ", ". Returns "" when there is no match or on
	 * error.
	 */
	public static String getOrchestrationTemplateList(String layoutId)  {
		String orchestrationTemplateListString = "";
		try {
			StringBuilder stringBuilder = new StringBuilder();

			// Block inputs match when the attribute name is this constant and the input VALUE
			// equals the layout id string.
			String attributeName = "modification_template_name";
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("ADSIMBlockTypeInput"));
			Criteria criteria = new Criteria(Column.getColumn(
					"ADSIMBlockTypeInput", "ATTRIBUTE_NAME"), attributeName,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"ADSIMDBlockInput", "VALUE"), layoutId, 0));
			query.addJoin(new Join(Table.getTable("ADSIMBlockTypeInput"), Table
					.getTable("ADSIMDBlockInput"),
					new String[] { "BLOCK_TYPE_INPUT_ID" },
					new String[] { "BLOCK_TYPE_INPUT_ID" }, 2));
			query.addJoin(new Join(Table.getTable("ADSIMDBlockInput"), Table
					.getTable("ADSIMDataBlock"),
					new String[] { "DATA_BLOCK_ID" },
					new String[] { "DATA_BLOCK_ID" }, 2));
			query.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table
					.getTable("ADSIMDataTemplate"),
					new String[] { "TEMPLATE_ID" },
					new String[] { "TEMPLATE_ID" }, 2));
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate",
					"TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate",
					"TEMPLATE_NAME"));

			query.setCriteria(criteria);

			// Uses the persistence from the fully qualified CommonUtil class, not the imported
			// one.
			DataObject dataObj = com.calvodex.ads.fw.util.CommonUtil
					.getPersistence().get(query);

			Iterator iterator = dataObj.getRows("ADSIMDataTemplate");

			// A separator is appended only when another row follows, so no trailing ", " needs
			// trimming.
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				stringBuilder.append((String) row.get("TEMPLATE_NAME"));
				if (iterator.hasNext()) {
					stringBuilder.append(", ");
				}
			}
			orchestrationTemplateListString = stringBuilder.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return orchestrationTemplateListString;
	}

	/**
	 * Collects every dependency list for the layout into a JSON object keyed by localized labels,
	 * leaving out empty lists. Every lookup runs before any put, so an exception from any of them,
	 * such as the unchecked one from getOrchestrationPolicyList, leaves the object empty.
	 */
	public static JSONObject getTemplateDependentDetails(String layoutId, Long loginId, AdventNetResourceBundle rb) {
		JSONObject	jsonObj = new JSONObject();
		try {
			String automationPolicyList = "";
			String wfList = getWFList(layoutId);
			automationPolicyList = getAutomationPolicyList(layoutId);
			String automationList = getAutomationList(layoutId);
			String delegatedTechnicians = getDelegatedTechniciansForLayout(layoutId, loginId,rb);
			String orchestrationPolicyList = getOrchestrationPolicyList(layoutId);
			String orchestrationTemplateList = getOrchestrationTemplateList(layoutId);
			String delegatedWorkflowTechnicians = getDelegatedWFTechniciansForLayout(layoutId,loginId,rb);
			
			// Each list is added only when non-empty, so a layout with no dependents gives {}.
			if(!automationList.equals(""))
				jsonObj.put(rb.getString("admp.common.text.automation"), automationList);
			
			if(!automationPolicyList.equals(""))
				jsonObj.put(rb.getString("admp.auto.auto_policy.heading.automation_policy"), automationPolicyList);
			
			if(!delegatedTechnicians.isEmpty())
			{
				jsonObj.put(rb.getString("admp.ad_deleg.image_text.delegation"),delegatedTechnicians);
			}
			
			if(!wfList.equals(""))
				jsonObj.put(rb.getString("admp.common.text.workflow"), wfList);
			
			if(!orchestrationPolicyList.equals(""))
				jsonObj.put(rb.getString("admp.auto.mgmt_profile.orchestration_profile"), orchestrationPolicyList);
			
			if(!orchestrationTemplateList.equals(""))
				jsonObj.put(rb.getString("admp.auto.mgmt_profile.orchestration_template"), orchestrationTemplateList);
			
			if(!delegatedWorkflowTechnicians.isEmpty())
			{
				jsonObj.put(rb.getString("admp.home.feature.heading.workflow.list_workflow_technicians"),delegatedWorkflowTechnicians);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonObj;
	}

	/**
	 * Returns the delete or modify action id configured for the layout's template category.
	 * isDelete wins when both flags are true. The result is null when neither flag is set, no row
	 * exists, or an error occurs.
	 */
	public static Long getTemplateActionIdForLayoutId(String layoutId,boolean isDelete,boolean isModify) {
		Long actionId = null;
		
		try {
			Long templateId = Long.parseLong(layoutId);
			Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(templateId);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateCRUDActionDetails"));
			
			query.setCriteria(new Criteria(Column.getColumn("FcTemplateCRUDActionDetails", "TEMPLATE_CATEGORY_ID"),templateCategoryId,0));
			
			query.addSelectColumn(Column.getColumn("FcTemplateCRUDActionDetails", "UNIQUE_ID"));
			
			// Only the action column requested by the flags is selected; with neither flag set,
			// only UNIQUE_ID is read and actionId stays null.
			if(isDelete)
		    query.addSelectColumn(Column.getColumn("FcTemplateCRUDActionDetails", "DELETE_TEMPLATE_ACTION_ID"));
			
			else if(isModify)
			query.addSelectColumn(Column.getColumn("FcTemplateCRUDActionDetails", "MODIFY_TEMPLATE_ACTION_ID"));
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			
			Iterator iterator = dataObj.getRows("FcTemplateCRUDActionDetails");
			
			// Only the first configuration row of the category is used.
			if(iterator.hasNext())
			{ 
				
				Row row = (Row)iterator.next();
				
				if(isDelete)
					    actionId = (Long)row.get("DELETE_TEMPLATE_ACTION_ID");
				
				else if (isModify)
					   actionId =  (Long)row.get("MODIFY_TEMPLATE_ACTION_ID");
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return actionId;
	}
}
