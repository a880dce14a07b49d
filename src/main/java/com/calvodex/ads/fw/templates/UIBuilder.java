/*
 * Builds JSON descriptions of template components for a UI. getComponent reads one
 * ADSTemplateComponents row and attaches two things: the layout from constructComponent and the
 * display rules from layoutRules. constructComponent loads the component together with its related
 * tables into one DataObject. It turns each top-level definition into a group object through
 * constructChildComponent, then emits the groups in PRIORITY order. Failures are caught and logged
 * at INFO, so callers get empty, partial or null results rather than exceptions.
 */
package com.calvodex.ads.fw.templates;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UIBuilder implements TemplateConstants 
{
	/**
	 * Shared by every method; each caught exception is logged here at INFO level.
	 */
	protected static Logger logger=Logger.getLogger("ADSLogger");
	
	/**
	 * Returns the constraint rows triggered by the given components, one JSON object per row with
	 * seven fields. A subquery selects the mapping unique ids of the given component ids, and the
	 * outer query filters ADSTemplateCompConstraints on TRIGGER_COMPONENT_ID against it. On a
	 * failure the rules read so far are still returned.
	 */
	public static JSONArray layoutRules(HashSet<Long> templateCompId) {
		JSONArray rules = new JSONArray();

		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery derivedQuery = new SelectQueryImpl(Table.getTable("ADSTemplateCompMapping"));
			derivedQuery.addSelectColumn(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMP_UNIQUE_ID"));
			derivedQuery.setCriteria(new Criteria(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID"),
					templateCompId.toArray(), 8));
			// Wrapping the subquery as a derived column lets it act as the right-hand side of the
			// outer criteria, so the database resolves both steps in one query.
			DerivedColumn dc = new DerivedColumn("TEMPLATE_COMP_UNIQUE_ID", derivedQuery);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTemplateCompConstraints"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTemplateCompConstraints", "*"));
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("ADSTemplateCompConstraints", "TRIGGER_COMPONENT_ID"), dc, 8));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				JSONObject rule = new JSONObject();
				rule.put("UNIQUE_ID", dataSet.getAsLong("UNIQUE_ID"));
				rule.put("TARGET_COMPONENT_ID", dataSet.getAsLong("TARGET_COMPONENT_ID"));
				rule.put("TRIGGER_COMPONENT_ID", dataSet.getAsLong("TRIGGER_COMPONENT_ID"));
				rule.put("VALUE", dataSet.getAsString("VALUE"));
				rule.put("CONDITION", dataSet.getAsString("CONDITION"));
				rule.put("SUCCESS_ACTION", dataSet.getAsString("SUCCESS_ACTION"));
				rule.put("FAILURE_ACTION", dataSet.getAsString("FAILURE_ACTION"));
				rules.put(rule);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :", e);
		} finally {
			// Each close has its own try, so a failure closing the connection still lets the data
			// set be closed.
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception :", e);
			}
			try {
				if (dataSet != null)
					dataSet.close();
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception :", e);
			}
		}
		return rules;
	}


    /**
     * Returns an empty object when no component row matches compId. Because putOpt skips nulls,
     * LAYOUT_DETAILS is absent whenever constructComponent fails and returns null.
     */
    public static JSONObject getComponent(Long compId) {
        JSONObject component = new JSONObject();
        try {

            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateComponents",
                    new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), compId, 0));
            if (!dObj.isEmpty()) {
                Row compRow = dObj.getFirstRow("ADSTemplateComponents");
                JSONObject comps = new JSONObject();
                // The null check keeps LABEL out of the details entirely rather than storing an
                // empty value.
                if (compRow.get("LABEL") != null) {
                    comps.put("LABEL", compRow.get("LABEL"));
                }
                comps.put("TEMPLATE_COMPONENT_ID", compId);
                comps.put("COMPONENT_NAME", compRow.get("COMPONENT_NAME"));
                comps.put("IS_WRAPPER", compRow.get("IS_WRAPPER"));
                comps.put("IS_MANDATORY", compRow.get("IS_MANDATORY"));
                comps.put("TOOL_TIP", compRow.get("TOOL_TIP"));
                component.putOpt("COMPONENT_DETAILS", comps);
                component.putOpt("LAYOUT_DETAILS", constructComponent(compId));
                // layoutRules works on a set of ids, so the single id is wrapped in one.
                HashSet<Long> compsList = new HashSet<Long>();
                compsList.add(compId);
                component.putOpt("LAYOUT_RULES", layoutRules(compsList));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return component;
    }

    /**
     * Returns the top-level field groups of one component, ordered by ascending PRIORITY. Returns
     * an empty array when the component does not exist and null on any exception.
     */
    public static JSONArray constructComponent(Long templateCompId) {
        try {
            java.util.List<String> tables = new ArrayList<String>();
            tables.add("ADSTemplateComponents");
            tables.add("ADSTemplateCompMapping");
            tables.add("ADSTemplateCompDefinition");
            tables.add("ADSUIComponents");
            tables.add("ADSTemplateFieldValues");
            // These tables are optional, so the component row still loads when a related table has
            // no matching rows.
            java.util.List<String> optionalTables = new ArrayList<String>();
            optionalTables.add("ADSTemplateCompMapping");
            optionalTables.add("ADSTemplateCompDefinition");
            optionalTables.add("ADSUIComponents");
            optionalTables.add("ADSTemplateFieldValues");
            DataObject compDO = CommonUtil.getPersistence().get(tables, optionalTables, new Criteria(
                    Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), templateCompId, 0));
            JSONArray layouts = new JSONArray();
            // The comparator reads PRIORITY from each group's JSON. optInt gives 0 when the key is
            // missing, so such groups sort first.
            PriorityQueue<JSONObject> queue = new PriorityQueue<JSONObject>(11, new Comparator<JSONObject>() {
                public int compare(JSONObject obj1, JSONObject obj2) {
                    return obj1.optInt("PRIORITY") - obj2.optInt("PRIORITY");
                }
            });
            if (!compDO.isEmpty()) {
                compDO.sortRows("ADSTemplateCompDefinition", new SortColumn[] {
                        new SortColumn("ADSTemplateCompDefinition", "PRIORITY", true) });
                // A null PARENT_ID picks only root definitions. Each root is handed to its group,
                // together with the whole DataObject, via childToJSON.
                Iterator<Row> defnRows = compDO.getRows("ADSTemplateCompDefinition",
                        new Criteria(Column.getColumn("ADSTemplateCompDefinition", "PARENT_ID"), null, 0));
                while (defnRows.hasNext()) {
                	Row defnRow = defnRows.next();
                	Long uniqueId = (Long) defnRow.get("UNIQUE_ID");
                	// The handler class comes from the UI component row that matches the
                	// definition's UI_COMPONENT_ID, looked up in the already loaded DataObject.
                	Row row = compDO.getRow("ADSUIComponents",
                			new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), defnRow.get("UI_COMPONENT_ID"), 0));
                	String compHandler = null; 
                	if(row != null && row.get("COMPONENT_HANDLER") != null) {
                		// A matching UI component row with a null COMPONENT_HANDLER leaves the
                		// handler null, so the default group is used.
                		compHandler = row.get("COMPONENT_HANDLER").toString();
                	}
                    queue.add(childToJSON(compDO,compHandler, uniqueId));
                }
            }
            // Polling drains the queue in comparator order. For example, groups with priorities 3,
            // 1 and 2 are emitted as 1, 2, 3; iterating the queue directly would not guarantee
            // that order.
            for (JSONObject jObj = queue.poll(); jObj != null; jObj = queue.poll()) {
                layouts.put(jObj);
            }
            return layouts;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds a group without a template or user id and serializes it. It returns null only when no
     * group object could be created.
     */
    public static JSONObject childToJSON(DataObject compDefn,String compHandler, Long fieldGroupId) {
        Object object = constructChildComponent(compDefn, compHandler, fieldGroupId, null, null);
        if (object != null) {
            return ((TemplateComponentGroups) object).toJSON();
        } else {
            return null;
        }
    }

    /**
     * Instantiates the group through the handler's public no-argument constructor, which must
     * yield a TemplateComponentGroups. Template and user ids are set before init runs. Exceptions
     * are logged, so the result is null if creation failed but may be a partly initialized object
     * if init failed.
     */
    public static Object constructChildComponent(DataObject compDefn,String compHandler, Long fieldGroupId,
                                                 Long templateId, Long userId) {
        TemplateComponentGroups child = null;
        try {
            // isNotBlank treats null, empty and whitespace-only names alike, so all of them fall
            // back to TemplateComponentGroupsImpl.
            if (StringUtils.isNotBlank(compHandler)) {
                child = (TemplateComponentGroups) Class.forName(compHandler).getConstructor().newInstance();
            } else {
                child = new TemplateComponentGroupsImpl();
            }
            if (templateId != null) {
                child.setTemplateId(templateId);
            }
            if (userId != null) {
                child.setUserId(userId);
            }
            // Without a DataObject, the group is initialized from the field group id alone.
            if (compDefn != null) {
                child.init(compDefn, fieldGroupId);
            } else {
                child.init(fieldGroupId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return child;
    }

}
