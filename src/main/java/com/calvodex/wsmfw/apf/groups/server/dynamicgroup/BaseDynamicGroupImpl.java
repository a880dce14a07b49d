/*
 * Handles dynamic groups, whose members are defined by a saved criteria container. Creation
 * resolves the directory configuration and lets the base class write the APFGroups row. It then
 * swaps the model for an APFDynamicGroup, saves the criteria under the DYNAMIC_GROUPS profile and
 * links it to the group with a mapping row; this order is needed because the mapping takes both
 * the new GROUP_ID and the criteria ID. Reading and deleting first make sure the model is an
 * APFDynamicGroup with its criteria ID, loading it by group ID when needed.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFErrorCode;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.groups.server.APFGroupUtils;
import com.calvodex.wsmfw.apf.groups.server.BaseGroupImpl;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;
import com.calvodex.wsmfw.apf.sync.model.APFGroup;

import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BaseDynamicGroupImpl extends BaseGroupImpl {

    private static final Logger LOGGER = Logger.getLogger(BaseDynamicGroupImpl.class.getName());

    public BaseDynamicGroupImpl(APFGroup groupObj) {
        super(groupObj);
    }

    @Override
    public void createGroup(JSONObject data) throws Exception {
        String criteriaContainerStr;
        // getString fails when the key is missing or not a string, and an empty string is rejected
        // as missing criteria.
        if (!APFGroupUtils.isValid(criteriaContainerStr = data.getString("criteriaContainer"))) {
            throw new APFException("apf.universal_directory.group.dynamic_group.error.criteria_mandatory", APFErrorCode.UNPROCESSABLE_ENTITY);
        }

        // Looks up the configurations of the application named by the directory application type.
        // The first APFAppConfig row supplies the APP_CONFIG_ID, replacing any value in the
        // request.
        SelectQuery query = new SelectQueryImpl(Table.getTable("APFApplications"));
        query.addJoin(new Join("APFApplications","APFAppConfig",new String[]{"APP_ID"},new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_NAME"));

        Criteria appNameCriteria = new Criteria(Column.getColumn("APFApplications","APP_NAME"), ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(), QueryConstants.EQUAL);
        query.setCriteria(appNameCriteria);

        DataObject dirDObj = CommonUtil.getPersistence().get(query);
        Row appConfigRow = dirDObj.getFirstRow("APFAppConfig");

        data.put("APP_CONFIG_ID", appConfigRow.get("APP_CONFIG_ID"));

        // Forced to true so the base step stores the group as dynamic whatever the request says.
        data.put("IS_DYNAMIC", true);
        super.createGroup(data);
        try {
            // create dynamic group and criteria container
            groupObj = new APFDynamicGroup(groupObj);
            JSONObject criteriaContainerObject = new JSONObject(criteriaContainerStr);
            Long criteriaId = APFGroupUtils.getCriteriaService().saveCriteria("DYNAMIC_GROUPS", null, null, null, criteriaContainerObject, new JSONObject(), true);
            ((APFDynamicGroup) groupObj).setCriteriaID(criteriaId);
            // create entries in dynamic group tables
            createDynamicGroupEntries();
        } catch (Exception e) {
            // Rolls back a partly created group. When the criteria save is what failed on a new
            // group, the criteria ID is still null and no mapping row exists, so only the base row
            // is removed; an edited group keeps its mapping row and is removed in full.
            if (groupObj instanceof APFDynamicGroup && ((APFDynamicGroup) groupObj).getCriteriaID() != null
                    || !DBUtil.getDataObject("APFDynamicGroupsCriteriaMapping", "GROUP_ID", groupObj.getGroupId()).isEmpty()) {
                deleteGroup();
            } else {
                super.deleteGroup();
            }
            // Unlike the base class, this keeps the original failure as the cause.
            throw new APFException("apf.error.group.dynamic.add_failed", APFErrorCode.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Inserts a mapping row only when none exists yet for the model's criteria ID, so a repeat
     * call for the same criteria reuses the stored row. Returns the MAPPING_ID of the first
     * mapping row, read from the new row after the add or from the stored one.
     */
    protected Long createDynamicGroupEntries() throws DataAccessException {
        DataObject dObj = DBUtil.getDataObject("APFDynamicGroupsCriteriaMapping", "CRITERIA_ID", ((APFDynamicGroup) groupObj).getCriteriaID());
        if (dObj.isEmpty()) {
            Row apfGrpRow = new Row("APFDynamicGroupsCriteriaMapping");
            apfGrpRow.set("GROUP_ID", groupObj.getGroupId());
            apfGrpRow.set("CRITERIA_ID", ((APFDynamicGroup) groupObj).getCriteriaID());
            dObj.addRow(apfGrpRow);
            CommonUtil.getPersistence().add(dObj);
        }
        Long mappingID = dObj.getFirstRow("APFDynamicGroupsCriteriaMapping").getLong("MAPPING_ID");
        return mappingID;
    }

    /**
     * Adds fixed display data to the base JSON: the source label, the icon CSS classes and a
     * success message built from the group name.
     */
    @Override
    public JSONObject fetchGroupDetail() throws Exception {
        JSONObject groupAttributes = groupObj.getAsJSONObject();
        groupAttributes.put("GROUP_PRIMARY_SOURCE", "Universal Directory");
        groupAttributes.put("GROUP_PRIMARY_SOURCE_ICON", "idmp-inline-icon icn-identity-manager-md idmp-mt-m2 idmp-mr-10");
        groupAttributes.put("statusMessage", MgmtFwResponseConstants.CreateGroup.CREATE_GROUP_SUCCESS.getMessage(groupObj.getGroupName()));
        return groupAttributes;
    }

    /**
     * A group without an ID yields an empty dynamic model, whose criteria ID is null and whose
     * profile ID is then fetched; otherwise the model is reloaded from the database by ID.
     */
    @Override
    public JSONObject fetchExtendedGroupDetail() throws Exception {
        if (!(groupObj instanceof APFDynamicGroup) || ((APFDynamicGroup) groupObj).getCriteriaID() == null) {
            groupObj = groupObj.getGroupId() == null ? new APFDynamicGroup() : new APFDynamicGroup(groupObj.getGroupId());
        }
        APFDynamicGroup dynamicGroup = (APFDynamicGroup) groupObj;
        JSONObject groupAttributes = dynamicGroup.getAsExtendedJSONObject();
        // Criteria details are limited to applications configured with the IMPORT_SYNC capability,
        // passed as an IN list of their IDs.
        Set<Long> appIdList = APFApplicationUtil.getConfiguredAppIds(null, ApplicationConstants.APFCapability.IMPORT_SYNC);
        Criteria configuredAppsCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appIdList.toArray(), QueryConstants.IN);
        groupAttributes.put("criteriaObject", APFGroupUtils.getCriteriaService().getCriteriaDetails(dynamicGroup.getCriteriaID(), dynamicGroup.getGroupProfileID(), configuredAppsCriteria));
        groupAttributes.put("CRITERIA_ID", dynamicGroup.getCriteriaID());
        return groupAttributes;
    }

    @Override
    public void deleteGroup() throws Exception {
        // Reloading by ID brings in the criteria ID needed below; a model with no group ID skips
        // the mapping and criteria steps.
        if (!(groupObj instanceof APFDynamicGroup) || ((APFDynamicGroup) groupObj).getCriteriaID() == null) {
            groupObj = groupObj.getGroupId() == null ? new APFDynamicGroup() : new APFDynamicGroup(groupObj.getGroupId());
        }

        // The mapping row goes first, then the saved criteria, then the base APFGroups row in the
        // superclass.
        if (groupObj.getGroupId() != null) {
            DeleteQuery dq = new DeleteQueryImpl("APFDynamicGroupsCriteriaMapping");
            Criteria criteria = new Criteria(Column.getColumn("APFDynamicGroupsCriteriaMapping", "GROUP_ID"), groupObj.getGroupId(), QueryConstants.EQUAL);
            dq.setCriteria(criteria);
            CommonUtil.getPersistence().delete(dq);
            APFGroupUtils.getCriteriaService().deleteCriteria(((APFDynamicGroup) groupObj).getCriteriaID());
        }
        super.deleteGroup();
    }
}
