/*
 * Builds and runs persistence queries that list, count and validate templates and resolve the
 * current user's default templates. Listing and counting share the same filter: an action-name and
 * an entity-name criterion, each optional and ANDed when both are given. Listing pages over
 * distinct template IDs in a sub-query and joins the full template details back to them, while
 * counting uses a simpler distinct query without a range. System-template lookup and template-ID
 * validation share getTemplatesSelectQuery, which joins templates to their execution details,
 * types and actions.
 */
package com.calvodex.wsmfw.apf.templates.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.templates.constants.APFTemplateAction;
import com.calvodex.wsmfw.apf.templates.models.APFTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import static com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFCapability.IMPORT_SYNC;

public class TemplateUtils {

    /**
     * Null action and entity leave the criteria null, so every template reachable through the
     * joins is returned, limited only by the range. The rows are then turned into templates by
     * getTemplatesList.
     */
    public static List<APFTemplate> getTemplates(APFEntityType apfEntityType, APFTemplateAction apfTemplateAction, Range range) throws Exception {
        Criteria crt = null;
        if (Objects.nonNull(apfTemplateAction)) {
            crt = new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), apfTemplateAction.getTemplateActionName(), QueryConstants.EQUAL);
        }
        if (Objects.nonNull(apfEntityType)) {
            Criteria entityTypeCriteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), apfEntityType.getEntityTypeName(), QueryConstants.EQUAL);
            crt = Objects.isNull(crt) ? entityTypeCriteria : crt.and(entityTypeCriteria);
        }

        SelectQuery templatesSQ = getTemplateDetailsQuery(crt, apfTemplateAction, range);

        DataObject templatesDO = CommonUtil.getPersistence().get(templatesSQ);
        return getTemplatesList(templatesDO);
    }

    /**
     * Counts with getTemplatesQuery and no range, so the total covers all matching distinct
     * templates and can be paired with a paged getTemplates call using the same action and entity.
     */
    public static Long getTemplatesCount(APFEntityType apfEntityType, APFTemplateAction apfTemplateAction) throws Exception {
        Criteria crt = null;
        if (Objects.nonNull(apfTemplateAction)) {
            crt = new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), apfTemplateAction.getTemplateActionName(), QueryConstants.EQUAL);
        }
        if (Objects.nonNull(apfEntityType)) {
            Criteria entityTypeCriteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), apfEntityType.getEntityTypeName(), QueryConstants.EQUAL);
            crt = Objects.isNull(crt) ? entityTypeCriteria : crt.and(entityTypeCriteria);
        }
        SelectQuery templatesSQ = getTemplatesQuery(crt, null, null);

        return (long) (DBUtil.getUnmodifiedQueryCount(templatesSQ));
    }

    /**
     * The outer query fetches every column of the template and its related tables; execution
     * details and type are inner-joined, so a template missing either row is dropped. Filtering
     * and paging happen only in the derived sub-query, whose distinct template IDs the outer query
     * joins back to. A range of 10 rows therefore yields 10 templates, even though each template
     * can expand to several joined rows here.
     */
    public static SelectQuery getTemplateDetailsQuery(Criteria crt, APFTemplateAction apfTemplateAction, Range range) {

        SelectQuery subQuery = getTemplateDetailsSubQuery(crt, apfTemplateAction, range);

        SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("ADSUITemplates"));
        baseQuery.addSelectColumn(Column.getColumn(null, "*"));
        baseQuery.addJoin(new Join("ADSUITemplates", "APFTemplateExecutionTypes", new String[]{"TEMPLATE_TYPE_ID"}, new String[]{"TEMPLATE_TYPE_ID"}, Join.INNER_JOIN));
        baseQuery.addJoin(new Join("ADSUITemplates", "APFAppVsTemplateConfiguration", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
        baseQuery.addJoin(new Join("ADSUITemplates", "APFTemplateExecutionDetails", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        baseQuery.addJoin(new Join("ADSUITemplates", "APFUserDefaultTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"DEFAULT_TEMPLATE_ID"}, Join.LEFT_JOIN));
        baseQuery.addJoin(new Join("ADSUITemplates", "ADSTemplateCategoryMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
        baseQuery.addJoin(new Join("ADSTemplateCategoryMapping", "ADSTemplateCategory", new String[]{"TEMPLATE_CATEGORY_ID"}, new String[]{"TEMPLATE_CATEGORY_ID"}, Join.LEFT_JOIN));

        // The sub-query becomes a derived table aliased SubQuery. Its TEMPLATE_ID column is
        // matched to the outer template by alias, because the sub-query's own template table uses
        // a different alias.
        Table derivedTable = new DerivedTable("SubQuery", subQuery);
        Criteria mergeCriteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), Column.getColumn(derivedTable.getTableAlias(), "TEMPLATE_ID"), QueryConstants.EQUAL);

        baseQuery.addJoin(new Join(Table.getTable("ADSUITemplates"), derivedTable, mergeCriteria, Join.INNER_JOIN));

        return baseQuery;
    }

    /**
     * The template and execution-type tables get their own aliases so they don't collide with the
     * same tables in the outer query. The caller's criteria refer to APFActions and APFEntity,
     * which only this sub-query joins.
     */
    private static SelectQuery getTemplateDetailsSubQuery(Criteria crt, APFTemplateAction apfTemplateAction, Range range) {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("APFActions"));

        Table ADSUItemplates = new Table("ADSUITemplates", "ADSUITemplatesSubQuery");
        Table APFTemplateExecutionTypes = new Table("APFTemplateExecutionTypes", "APFTemplateExecutionTypesSubQuery");
        Table APFAppVsEntity = new Table("APFAppVsEntity");
        Table APFEntity = new Table("APFEntity");

        subQuery.addSelectColumn(Column.getColumn(ADSUItemplates.getTableAlias(), "TEMPLATE_ID"));

        subQuery.addJoin(new Join(Table.getTable("APFActions"), APFTemplateExecutionTypes, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        subQuery.addJoin(new Join(APFTemplateExecutionTypes, ADSUItemplates, new String[]{"TEMPLATE_TYPE_ID"}, new String[]{"TEMPLATE_TYPE_ID"}, Join.INNER_JOIN));
        subQuery.addJoin(new Join(APFTemplateExecutionTypes, APFAppVsEntity, new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
        subQuery.addJoin(new Join(APFAppVsEntity, APFEntity, new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

        // Sorting by template ID before applying DISTINCT and the range gives a stable order, so
        // consecutive ranges page through the same sequence of templates.
        subQuery.addSortColumn(new SortColumn(Column.getColumn(ADSUItemplates.getTableAlias(), "TEMPLATE_ID"), true));
        subQuery.setDistinct(Boolean.TRUE);
        if (Objects.nonNull(range)) subQuery.setRange(range);

        // The action-name condition is ANDed onto whatever criteria came in, even when the caller
        // already included it; with no incoming criteria, it becomes the only condition.
        if (Objects.nonNull(apfTemplateAction)) {
            Criteria templateTypeCriteria = new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), apfTemplateAction.getTemplateActionName(), QueryConstants.EQUAL);
            crt = Objects.isNull(crt) ? templateTypeCriteria : crt.and(templateTypeCriteria);
        }

        if (Objects.nonNull(crt)) subQuery.setCriteria(crt);
        subQuery.setCriteria(crt);

        return subQuery;
    }

    /**
     * Selects only template columns, distinct and ordered by template name ascending unless a sort
     * column is given. A null range returns all rows, and null criteria apply no filter.
     */
    public static SelectQuery getTemplatesQuery(Criteria crt, Range range, SortColumn sortColumn) {
        SelectQuery templatesSQ = new SelectQueryImpl(Table.getTable("APFActions"));
        templatesSQ.addSelectColumn(Column.getColumn("ADSUITemplates", "*"));
        templatesSQ.addJoin(new Join("APFActions", "APFTemplateExecutionTypes", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        templatesSQ.addJoin(new Join("APFTemplateExecutionTypes", "ADSUITemplates", new String[]{"TEMPLATE_TYPE_ID"}, new String[]{"TEMPLATE_TYPE_ID"}, Join.INNER_JOIN));
        templatesSQ.addJoin(new Join("APFTemplateExecutionTypes", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
        // The entity table is left-joined, so templates whose app entity has no entity row still
        // appear unless an entity-name criterion filters them out.
        templatesSQ.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN));

        // Selecting distinct templates
        templatesSQ.setDistinct(Boolean.TRUE);

        // Adding range to select query
        if (Objects.nonNull(range)) templatesSQ.setRange(range);

        templatesSQ.setCriteria(crt);
        if (Objects.isNull(sortColumn))
            sortColumn = new SortColumn(Column.getColumn("ADSUITemplates", "TEMPLATE_NAME"), true);
        templatesSQ.addSortColumn(sortColumn);
        return templatesSQ;
    }



    /**
     * Refreshes the IMPORT_SYNC app-ID and app-config-name caches once per call, before any
     * template is built. It then creates one APFTemplate per ADSUITemplates row, passing the whole
     * DataObject so each can reach its joined rows.
     */
    public static List<APFTemplate> getTemplatesList(DataObject templatesDO) throws Exception {
        List<APFTemplate> templatesList = new ArrayList<>();
        APFApplicationUtil.setAppIdVsAppConfigIdsToCache(IMPORT_SYNC);
        APFApplicationUtil.setAppConfigIdVsAppConfigNameToCache(IMPORT_SYNC);
        Iterator<Row> templatesItr = (templatesDO.getRows("ADSUITemplates"));
        while (templatesItr.hasNext()) {
            Row templateRow = templatesItr.next();
            templatesList.add(new APFTemplate(templateRow, templatesDO));
        }
        return templatesList;
    }

    /**
     * Base query for a single-template lookup: each criterion given is added through DBUtil and
     * the null ones are skipped. With both null, it matches every template that has an execution
     * detail, type and action.
     */
    public static SelectQuery getTemplatesSelectQuery(APFTemplateAction apfTemplateAction, Long appEntityId) {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITemplates"));
        selectQuery.addJoin(new Join("ADSUITemplates", "APFTemplateExecutionDetails", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFTemplateExecutionDetails", "APFTemplateExecutionTypes", new String[]{"EXECUTION_TYPE_ID"}, new String[]{"EXECUTION_TYPE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFTemplateExecutionTypes", "APFActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ADSUITemplates", "*"));

        if (Objects.nonNull(apfTemplateAction)) {
            Criteria templateActionCriteria = new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), apfTemplateAction.getTemplateActionName(), QueryConstants.EQUAL);
            DBUtil.addCriteriaToQuery(selectQuery, templateActionCriteria);
        }

        if (Objects.nonNull(appEntityId)) {
            Criteria appEntityCriteria = new Criteria(Column.getColumn("APFTemplateExecutionTypes", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL);
            DBUtil.addCriteriaToQuery(selectQuery, appEntityCriteria);
        }

        return selectQuery;
    }

    /**
     * Narrows the base query to system templates and returns the ID of the first template row the
     * DataObject gives, or throws TEMPLATE_NOT_FOUND when nothing matches.
     */
    public static Long getSystemTemplateId(APFTemplateAction apfTemplateAction, Long appEntityId) {
        try {
            SelectQuery selectQuery = TemplateUtils.getTemplatesSelectQuery(apfTemplateAction, appEntityId);

            Criteria systemTemplateCriteria = new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), true, QueryConstants.EQUAL);
            DBUtil.addCriteriaToQuery(selectQuery, systemTemplateCriteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if (dataObject.isEmpty())
                throw new ADSException(APFError.TEMPLATE_NOT_FOUND, "apf.error_msg.template.no_templates_found_error_msg");

            Row templatesRow = dataObject.getRow("ADSUITemplates");

            return (Long) templatesRow.getLong("TEMPLATE_ID");
        } catch (ADSException e) {
            throw e;
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        } catch (Exception e) {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR);
        }
    }

    /**
     * Throws an ADSException when the template is unusable for the given action, app entity and
     * configuration, and returns normally otherwise. The null check sits outside the try, so its
     * error reaches the caller directly.
     */
    public static void isValidTemplateId(APFTemplateAction apfTemplateAction, Long appConfigId, Long appEntityId, Long templateId) {

            // Check if the given template id is valid
            if (templateId == null)
                throw new ADSException(APFError.TEMPLATE_NOT_FOUND, "apf.error_msg.template.template_id_null_error_msg");

        try {
            SelectQuery selectQuery = TemplateUtils.getTemplatesSelectQuery(apfTemplateAction, appEntityId);
            selectQuery.addJoin(new Join("ADSUITemplates", "APFAppVsTemplateConfiguration", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("APFAppVsTemplateConfiguration", "*"));
            selectQuery.addSelectColumn(Column.getColumn("APFTemplateExecutionDetails", "*"));

            Criteria templateIdCriteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
            DBUtil.addCriteriaToQuery(selectQuery, templateIdCriteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty())
                throw new ADSException(APFError.TEMPLATE_NOT_FOUND, "apf.error_msg.template.no_templates_found_error_msg");

            Row templatesRow = dataObject.getRow("ADSUITemplates");
            boolean isSystemTemplate = templatesRow.getBoolean("IS_SYSTEM");

            // System templates pass once found, whatever the configuration or its directory links.
            if (isSystemTemplate) return; // No more checks

            // A non-system template must have an execution-detail row for the given configuration;
            // the row is filtered from the already fetched DataObject rather than queried again.
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFTemplateExecutionDetails", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            templatesRow = dataObject.getRow("ADSUITemplates", appConfigCriteria);

            if (templatesRow == null)
                throw new ADSException(APFError.TEMPLATE_NOT_FOUND, "apf.error_msg.template.no_templates_found_error_msg");

            // Getting APFAppVsTemplateConfiguration dataobjects
            Iterator<Row> rows = dataObject.getRows("APFAppVsTemplateConfiguration", templatesRow);

            // Fails if any directory linked to the template is mandatory but isn't the given
            // configuration. For example, links {config 5 mandatory, config 7 optional} accept
            // appConfigId 5 but reject 7.
            while (rows.hasNext()) {
                Row row = rows.next();
                Boolean isMandatory = (Boolean) row.getBoolean("IS_MANDATORY_DIRECTORY");
                Long currentAppConfigId = (Long) row.getLong("APP_CONFIG_ID");
                if (!appConfigId.equals(currentAppConfigId) && isMandatory)
                    throw new ADSException(APFError.TEMPLATE_NOT_FOUND, "apf.error_msg.template.templates_with_multiple_directories_as_mandate_error_msg");
            }
        } catch(ADSException e) {
            throw e;
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        } catch (Exception e) {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR);
        }
    }

    /**
     * Maps each of the current user's default template IDs for the given template types to whether
     * it came from an admin default (true) or the user's own choice (false). Both sets are read
     * from one query and split by IS_ADMIN, each keyed by APP_CONFIG_ID.
     */
    public static HashMap<Long, Boolean> getDefaultTemplateIds(ArrayList<Long> templateTypeIds) throws Exception {
        Criteria crt = new Criteria(new Column("APFUserDefaultTemplate", "TEMPLATE_TYPE_ID"), templateTypeIds.toArray(), QueryConstants.IN);
        crt = crt.and(new Criteria(new Column("APFUserDefaultTemplate", "USER_ID"), UserHandler.getUserId(), QueryConstants.EQUAL));

        DataObject dataObject = CommonUtil.getPersistenceLite().get("APFUserDefaultTemplate", crt);

        HashMap<Long, Long> technicianMap = new HashMap<>();
        Iterator<Row> it = dataObject.getRows("APFUserDefaultTemplate", new Criteria(new Column("APFUserDefaultTemplate", "IS_ADMIN"), false, QueryConstants.EQUAL));

        while (it.hasNext()) {
            Row row = it.next();
            technicianMap.put((Long) row.get("APP_CONFIG_ID"), (Long) row.get("DEFAULT_TEMPLATE_ID"));
        }
        HashMap<Long, Long> adminMap = new HashMap<>();
        it = dataObject.getRows("APFUserDefaultTemplate", new Criteria(new Column("APFUserDefaultTemplate", "IS_ADMIN"), true, QueryConstants.EQUAL));

        while (it.hasNext()) {
            Row row = it.next();
            adminMap.put((Long) row.get("APP_CONFIG_ID"), (Long) row.get("DEFAULT_TEMPLATE_ID"));
        }

        HashMap<Long, Boolean> finalMap = new HashMap<>();

        // Step 1. Prioritize technicians selected default template
        for (Object key : technicianMap.keySet()) {
            finalMap.put(technicianMap.get(key), false);
        }

        // Step 2: Fall back to the admin's default template where the technician has none
        for (Object key : adminMap.keySet()) {
            // An admin default applies only to configurations without a user default. For example,
            // user {5→10} and admin {5→20, 6→30} give {10→false, 30→true}. If the same template ID
            // appears under both sets for different configurations, the admin entry is put last
            // and its value ends up true.
            if (!technicianMap.containsKey(key))
                finalMap.put(adminMap.get(key), true);
        }

        return finalMap;
    }


    /**
     * Same precedence as the map version, but it filters rows already present in the given
     * DataObject instead of querying, and returns only the template IDs. Rows the DataObject lacks
     * are simply not seen.
     */
    public static HashSet<Long> getDefaultTemplateIds(DataObject dataObject) throws DataAccessException {
        Criteria crt = new Criteria(new Column("APFUserDefaultTemplate", "USER_ID"), UserHandler.getUserId(), QueryConstants.EQUAL);
        Criteria adminCrt = new Criteria(new Column("APFUserDefaultTemplate", "IS_ADMIN"), false, QueryConstants.EQUAL);
        HashSet<Long> defaultIds = new HashSet<>();
        HashSet<Long> appConfigIds = new HashSet<>();
        Iterator<Row> it = dataObject.getRows("APFUserDefaultTemplate", crt.and(adminCrt));
        while (it.hasNext()) {
            Row row = it.next();
            defaultIds.add((Long) row.get("DEFAULT_TEMPLATE_ID"));
            appConfigIds.add((Long) row.get("APP_CONFIG_ID"));
        }
        adminCrt = new Criteria(new Column("APFUserDefaultTemplate", "IS_ADMIN"), true, QueryConstants.EQUAL);
        it = dataObject.getRows("APFUserDefaultTemplate", crt.and(adminCrt));
        while (it.hasNext()) {
            Row row = it.next();
            // Admin defaults are added only for configurations that have no user default from the
            // first pass. For example, user {5→10} and admin {5→20, 6→30} give {10, 30}.
            if (!appConfigIds.contains(row.get("APP_CONFIG_ID"))) defaultIds.add((Long) row.get("DEFAULT_TEMPLATE_ID"));
        }
        return defaultIds;
    }
}
