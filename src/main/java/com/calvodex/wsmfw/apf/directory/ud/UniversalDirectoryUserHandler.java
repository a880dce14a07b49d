/*
 * Handles reading, creating, modifying, enabling, disabling and deleting universal directory
 * users, backed by the AaaUser table. It delegates to ApplicationUserHandler and supplies the
 * table, column, join and cache hooks that the parent calls. Attribute columns live in
 * APFDiscZohoUserDetails, which is reached from AaaUser through the mapping table
 * APFDiscUserVsAAAUser. Because of this, join building, row lookup and app-config filtering all go
 * through the mapping table first. Create and modify start a task through the parent and then
 * return the user re-read with the entity's REST attributes. updateCaches preloads manager user
 * info and app configs for the columns named by getColumnsToCache.
 */
package com.calvodex.wsmfw.apf.directory.ud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFRestAttributeList;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFRestAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.applications.entity.user.APFFilter;
import com.calvodex.wsmfw.apf.applications.entity.user.APFUser;
import com.calvodex.wsmfw.apf.applications.entity.user.APFUserList;
import com.calvodex.wsmfw.apf.applications.entity.user.ApplicationUserHandler;
import com.calvodex.wsmfw.apf.templates.constants.APFTemplateAction;
import com.calvodex.wsmfw.apf.templates.utils.TemplateUtils;
import com.calvodex.wsmfw.apf.util.APFSortObject;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class UniversalDirectoryUserHandler extends ApplicationUserHandler {

    /**
     * volatile lets the double-checked locking in getInstance see a fully built instance. The
     * second null check inside the lock stops two threads from each creating one.
     */
    private static volatile UniversalDirectoryUserHandler instance;

    public static UniversalDirectoryUserHandler getInstance() {
        if (instance == null) {
            synchronized (UniversalDirectoryUserHandler.class) {
                if (instance == null) {
                    instance = new UniversalDirectoryUserHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public APFUserList getUserList(APFRestAttributeList selectAttributes, ADSPagination pagination, APFFilter filter, APFSortObject<APFRestAttribute> sortAttribute) {
        return getUserListFromDB(selectAttributes, pagination, filter, sortAttribute);
    }

    @Override
    public APFUser getUser(Long userID, APFRestAttributeList selectAttributes) {
        return getUserFromDB(userID, selectAttributes);
    }

    @Override
    public void createUsers(APFUserList users) {
    }

    @Override
    public void enableUser(APFUser apfUser) {
        // Enable and disable share the CHANGE_USER_STATUS action and differ only in the ENABLE or
        // DISABLE value; delete passes no value.
        super.doUserAction(apfUser, "CHANGE_USER_STATUS", "ENABLE", true);
    }

    @Override
    public void disableUser(APFUser apfUser) {
        super.doUserAction(apfUser, "CHANGE_USER_STATUS", "DISABLE", true);
    }

    @Override
    public void deleteUser(APFUser apfUser) {
        super.doUserAction(apfUser, "DELETE_USER", null, true);
    }

    @Override
    public APFUser createUser(APFUser apfUser, Long appConfigId, Long appEntityId) {
        // This overload looks up the entity's system creation template and skips rules and naming
        // formats. The overload that takes an explicit template ID keeps them.
        return createUser(apfUser, appConfigId, TemplateUtils.getSystemTemplateId(APFTemplateAction.CREATION, appEntityId), appEntityId, true);
    }

    @Override
    public APFUser createUser(APFUser apfUser, Long appConfigID, Long templateID, Long appEntityId) {
        return createUser(apfUser, appConfigID, templateID, appEntityId, false);
    }

    private APFUser createUser(APFUser apfUser, Long appConfigID, Long templateID, Long appEntityId, boolean skipRulesAndNamingFormats) {
        Long taskID = super.initiateModifyOrCreateUserAction(apfUser, appConfigID, templateID, "RESTAPI_USER_CREATION", false, false, skipRulesAndNamingFormats);
        // The new user's ID is looked up using the task ID returned by the call above.
        Long createdUserID = super.getCreatedUserID(taskID);
        APFRestAttributeList attributesToShow = APFAttributeHandler.getRestAttributes(appEntityId, null, true);
        // Returns the user re-read with the entity's REST attributes, not the input object.
        return getUser(createdUserID, attributesToShow);
    }

    @Override
    public APFUser modifyUser(APFUser apfUser, Long appConfigID, Long templateID, Long appEntityId) {
        // This check runs before any task is started for the user.
        super.checkUserValidity(apfUser.getUserID());
        Long taskID = super.initiateModifyOrCreateUserAction(apfUser, appConfigID, templateID, "RESTAPI_USER_UPDATE", true, true, true);
        // The return value is not used; the call sits between starting the task and re-reading the
        // user.
        super.getUserActionResult(taskID);
        APFRestAttributeList attributesToShow = APFAttributeHandler.getRestAttributes(appEntityId, null, true);
        return getUser(apfUser.getUserID(), attributesToShow);
    }

    @Override
    protected String getPrimaryTable() {
        return "AaaUser";
    }

    @Override
    protected String getPrimaryColumn() {
        return "USER_ID";
    }

    @Override
    protected String getDeleteColumn() {
        return "IS_DELETED";
    }

    @Override
    protected String getDirUniqueEntityIDColumn() {
        return "ZUID";
    }

    @Override
    protected void addDefaultSortAttributes(SelectQuery selectQuery) {
        // The default order is AaaUser.USER_ID, ascending.
        selectQuery.addSortColumn(new SortColumn(getPrimaryTable(), getPrimaryColumn(), true));
    }

    @Override
    protected Join getTableJoin(String attributeTable) {
        // The joins form a chain: AaaUser.USER_ID to APFDiscUserVsAAAUser.AAA_USER_ID, then
        // APFDiscUserVsAAAUser.DISCOVERED_USER_ID to APFDiscZohoUserDetails.UNIQUE_ID. Both are
        // inner joins, so users with no mapping row drop out of queries that use them.
        switch (attributeTable) {
            case "APFDiscZohoUserDetails":
                return new Join("APFDiscUserVsAAAUser", "APFDiscZohoUserDetails", new String[]{"DISCOVERED_USER_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN);
            case "APFDiscUserVsAAAUser":
                return new Join(getPrimaryTable(), "APFDiscUserVsAAAUser", new String[]{getPrimaryColumn()}, new String[]{"AAA_USER_ID"}, Join.INNER_JOIN);
            default:
                throw new ADSException("No join found for attributeTable: " + attributeTable);
        }
    }

    @Override
    protected boolean addTableJoins(SelectQuery selectQuery, String table) {
        switch (table) {
            case "APFDiscZohoUserDetails": {
                // The details join refers to the mapping table, so the mapping join is added
                // first. Asking for the details table therefore adds both joins.
                if (!this.addTableJoins(selectQuery, "APFDiscUserVsAAAUser")) {
                    return false;
                }
                Join join = this.getTableJoin(table);
                DBUtil.addJoinToQuery(selectQuery, join);
                return true;
            }
            case "APFDiscUserVsAAAUser": {
                Join join = this.getTableJoin("APFDiscUserVsAAAUser");
                DBUtil.addJoinToQuery(selectQuery, join);
                selectQuery.addSelectColumn(getPrimaryColumn("APFDiscUserVsAAAUser"));
                return true;
            }
        }
        // Any other table, including AaaUser itself, gets no join and returns false.
        return false;
    }

    @Override
    protected Column getPrimaryColumn(String attributeTable) {
        String primaryColumn;
        switch (attributeTable) {
            case "AaaUser":
                primaryColumn = "USER_ID";
                break;
            case "APFDiscZohoUserDetails":
                primaryColumn = "UNIQUE_ID";
                break;
            case "APFDiscUserVsAAAUser":
                primaryColumn = "MAPPING_ID";
                break;
            default:
                // An unknown table yields null here, whereas getTableJoin and getRow throw for
                // one.
                return null;
        }
        return new Column(attributeTable, primaryColumn);
    }

    @Override
    protected Criteria getUserIDCriteria(Long userID) {
        return new Criteria(new Column(getPrimaryTable(), getPrimaryColumn()), userID, QueryConstants.EQUAL);
    }

    @Override
    protected Criteria getDelegationCriteria() {
        return null;
    }

    @Override
    protected List<Column> getColumnsToCache() {
        // These column names are the cases updateCaches switches on. Adding a column here needs a
        // matching case there, or updateCaches throws.
        return Arrays.asList(
                new Column("APFDiscZohoUserDetails", "MANAGER"),
                new Column("AaaUser", "PRIMARY_APP_CONFIG_ID")
        );
    }

    @Override
    protected void updateCaches(String columnToCache, List<Object> value) {
        // A null or empty list is ignored before any type check.
        if ((value == null) || (value.isEmpty())) {
            return;
        }

        switch (columnToCache) {
            case "MANAGER": {
                // Only the first element's type is checked; every element is then cast to Long.
                if (!(value.get(0) instanceof Long)) {
                    throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Expected value to be of type Long for columnToCache: " + columnToCache + " but found: " + value.get(0).getClass().getName());
                }
                // Zero values are dropped: [101, 0, 101] gives the set {101}. Input that is all
                // zeros skips the cache call entirely.
                Set<Long> zuids = value.stream().map(object -> (Long) object).filter(id -> id != 0).collect(Collectors.toSet());
                if (!zuids.isEmpty()) {
                    UDUserInfoUtil.cacheUserInfoByZuids(zuids);
                }
                break;
            }
            case "PRIMARY_APP_CONFIG_ID": {
                if (!(value.get(0) instanceof Long)) {
                    throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Expected value to be of type Long for columnToCache: " + columnToCache + " but found: " + value.get(0).getClass().getName());
                }
                // Unlike the MANAGER case, zero IDs are kept here.
                Set<Long> appConfigIds = value.stream().map(object -> (Long) object).collect(Collectors.toSet());
                APFApplicationUtil.setAppConfigIdVsApfAppConfigToCache(appConfigIds);
                break;
            }
            default:
                throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Invalid columnToCache name to cache its value");
        }
    }

    @Override
    protected Row getRow(DataObject dataObject, String table, Row primaryTableRow) throws DataAccessException {
        switch (table) {
            case "APFDiscZohoUserDetails": {
                // The details row is reached through the mapping row, following the same chain as
                // the joins. Any other table throws.
                Row mappingTableRow = getRow(dataObject, "APFDiscUserVsAAAUser", primaryTableRow);
                return dataObject.getRow("APFDiscZohoUserDetails", mappingTableRow);
            }
            case "APFDiscUserVsAAAUser":
                return dataObject.getRow("APFDiscUserVsAAAUser", primaryTableRow);
        }
        throw new ADSException("No row found for table: " + table);
    }

    @Override
    protected void addAppConfigCriteria(SelectQuery selectQuery) {
        // The filter is added only when the mapping table is already in the query, because its
        // criteria refer to APFDiscUserVsAAAUser.APP_CONFIG_ID. It limits mappings to the
        // universal directory's app config.
        boolean isTablePresent = selectQuery.getTableList().stream().anyMatch(table -> table.getTableName().equals("APFDiscUserVsAAAUser"));
        if (isTablePresent) {
            DBUtil.addCriteriaToQuery(selectQuery, getAppConfigCriteria());
        }
    }

    private Criteria getAppConfigCriteria() {
        try {
            Long unAppConfigId = APFApplicationUtil.getUniversalDirectoryAppConfigId();
            return new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), unAppConfigId, QueryConstants.EQUAL);
        } catch (Exception e) {
            // Any failure while getting the ID is wrapped in an ADSException with a fixed message.
            throw new ADSException("Error while getting UD app config ID", e);
        }
    }

}
