/*
 * Shared create, update, delete and read behaviour for a group held in an APFGroup model and
 * persisted as one APFGroups row. createGroup validates the request JSON, fills the model, then
 * hands the model's JSON form to addGroupDBEntry. That method inserts or updates the row and
 * writes the resulting row and GROUP_ID back into the model. Subclasses extend these steps.
 */
package com.calvodex.wsmfw.apf.groups.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.common.exception.APFErrorCode;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.sync.model.APFGroup;

import java.util.UUID;

import org.json.JSONObject;

public abstract class BaseGroupImpl implements APFGroupInterface {

    /**
     * Model shared with subclasses, which may replace it with a richer subtype; it also caches the
     * APFGroups row used for updates.
     */
    protected APFGroup groupObj;

    public BaseGroupImpl(APFGroup groupObj) {
        this.groupObj = groupObj;
    }

    @Override
    public void createGroup(JSONObject data) throws Exception {
        long appConfigID = data.getLong("APP_CONFIG_ID");
        // A model with no group ID means a new group; an existing ID makes this an edit of that
        // group.
        boolean isCreateOp = groupObj.getGroupId() == null;
        Long groupID = groupObj.getGroupId();
        if (!APFGroupUtils.isValid(appConfigID)) {
            throw new APFException("apf.error.internal_server_error", APFErrorCode.INTERNAL_SERVER_ERROR);
        }
        String groupName;
        // The name is trimmed before the check, so a blank name counts as empty and is rejected;
        // every check runs before the model is changed.
        if (!APFGroupUtils.isValid(groupName = data.optString("GROUP_NAME").trim())) {
            throw new APFException("apf.universal_directory.group.error.group_name_mandatory", APFErrorCode.UNPROCESSABLE_ENTITY);
        }
        if (APFGroupHandler.isGroupNameExist(groupName, groupID)) {
            throw new APFException("apf.universal_directory.group.error.group_name_already_exists", APFErrorCode.UNPROCESSABLE_ENTITY);
        }
        groupObj.setGroupName(groupName);
        groupObj.setIsDynamic(data.getBoolean("IS_DYNAMIC"));
        groupObj.setDescription(data.optString("DESCRIPTION", null));
        // Owner, GUID, creation time and deleted flag are set only on create, so an edit keeps the
        // stored values.
        if (isCreateOp) {
            groupObj.setAppConfigId(appConfigID);
            groupObj.setGroupGuid(UUID.randomUUID().toString());
            groupObj.setCreatedTime(System.currentTimeMillis());
            groupObj.setCreatedBy(ADSSaSThreadLocal.getCurrentUser().getPrimaryEmail());
            groupObj.setIsDeleted(false);
        }
        try {
            groupObj.setGroupId(addGroupDBEntry(groupObj.getAsJSONObject(), groupID == null));
        } catch (Exception e) {
            throw new APFException("apf.error.group.add_failed", APFErrorCode.INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public void deleteGroup() throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        // Removes only the APFGroups row matching the model's GROUP_ID; dependent rows are left to
        // subclasses.
        DeleteQuery dq = new DeleteQueryImpl("APFGroups");
        Criteria criteria = new Criteria(Column.getColumn("APFGroups", "GROUP_ID"), groupObj.getGroupId(), QueryConstants.EQUAL);
        dq.setCriteria(criteria);
        persistence.delete(dq);
    }

    /**
     * On add a new row is built; on update the row cached in the model is reused, so an update
     * needs a model that already holds its row. Every key of the JSON is copied onto the row as a
     * column. The row is then cached back and its GROUP_ID returned.
     */
    protected Long addGroupDBEntry(JSONObject rowValueObject, boolean isAddOp) throws DataAccessException {
        DataObject dObj = new WritableDataObject();
        Row apfGrpRow;
        if (isAddOp) {
            apfGrpRow = new Row("APFGroups");
        } else {
            apfGrpRow = groupObj.getApfGrpRow();
        }
        for (String key : rowValueObject.keySet()) {
            apfGrpRow.set(key, rowValueObject.get(key));
        }
        if (isAddOp) {
            dObj.addRow(apfGrpRow);
            CommonUtil.getPersistence().add(dObj);
        } else {
            dObj.updateBlindly(apfGrpRow);
            CommonUtil.getPersistence().update(dObj);
        }
        groupObj.setApfGrpRow(apfGrpRow);
        return (Long) apfGrpRow.get("GROUP_ID");
    }

    @Override
    public JSONObject fetchGroupDetail() throws Exception {
        JSONObject groupJsonObj = groupObj.getAsJSONObject();
        return groupJsonObj;
    }
}
