/*
 * Saves, reloads and applies the condition and assignment rules of a template. addRules turns a
 * JSON rule array into rule, condition, assigned-component and value-map rows, saving each field
 * value through a TemplateComponentGroups handler in updateComponentValues. getRulesArray reads
 * the rules back in PRIORITY order and attaches FIELD_VALUES built by getFieldValues, which is the
 * shape validate consumes. validate runs the rules in array order against a values object, using
 * validateComponent for each condition, and writes assigned values into that object when a rule's
 * conditions hold. All three public methods log exceptions at INFO and do not rethrow them.
 */
package com.calvodex.ads.fw.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateRules {

	public static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * This method is used to add the rules to the given template ID.
	 */
	public static void addRules(Long templateId, JSONArray ruleArray) {
		// A failure stops all further rules. ADSTemplateValueMap rows added before it are already
		// persisted by their own add calls, while nothing collected in dObj is written.
		try {
			if (ruleArray.length() > 0) {
				// Collects the rows of every rule so that they are written by the single update at
				// the end.
				WritableDataObject dObj = new WritableDataObject();

				for (int i = 0; i < ruleArray.length(); i++) {
					JSONObject ruleObj = ruleArray.getJSONObject(i);
					Row row = new Row("ADSTemplateRules");
					row.set("IS_DISABLED", ruleObj.optBoolean("IS_DISABLED", false));
					if(ruleObj.has("RULE_NAME")) {
						row.set("RULE_NAME", ruleObj.optString("RULE_NAME", null));
					}
					row.set("TEMPLATE_ID", templateId);
					// PRIORITY is the 1-based position in the input array, so the third rule gets
					// 3 and the ascending sort in getRulesArray gives back the input order.
					row.set("PRIORITY", i + 1);

					if (ruleObj.has("CONDITIONS")) {
						// The value map row is added on its own before any other row, and its
						// FIELD_VALUE_MAP_ID is then read back from the row.
						WritableDataObject newWritable = new WritableDataObject();
						Row fieldValueRow = new Row("ADSTemplateValueMap");
						fieldValueRow.set("TEMPLATE_ID", templateId);
						newWritable.addRow(fieldValueRow);
						CommonUtil.getPersistenceLite().add(newWritable);

						Long fieldValueMap = (Long) fieldValueRow.get("FIELD_VALUE_MAP_ID");
						row.set("RULE_CONDITIONS", fieldValueMap);
						JSONArray conditions = ruleObj.getJSONArray("CONDITIONS");
						for (int j = 0; j < conditions.length(); j++) {
							JSONObject condition = conditions.getJSONObject(j);
							Row filterRow = new Row("ADSTemplateRuleInputDetails");
							// All input rows of a rule share the rule row's RULE_ID, read from the
							// row before that row is added to dObj.
							filterRow.set("RULE_ID", row.get("RULE_ID"));
							filterRow.set("TEMPLATE_COMPONENT_ID", condition.getLong("TEMPLATE_COMPONENT_ID"));
							filterRow.set("QUERY_CONST", condition.optInt("QUERY_CONST"));
							// CONDITION is true for AND_OR 0 and also when AND_OR is missing,
							// since optInt gives 0; any other number stores false, which
							// getRulesArray reads back as 1.
							filterRow.set("CONDITION", (condition.optInt("AND_OR") == 0));
							filterRow.set("CONDITION_INDEX", j + 1);
							dObj.addRow(filterRow);

							// Passing this id makes updateComponentValues add an
							// ADSTemplateRuleMapping row for each saved value, which links the
							// value to this one condition.
							Object ruleFieldValueId = filterRow.get("RULE_FIELD_VALUE_ID");

							// COMPONENT.LAYOUT_DETAILS is required; getJSONObject throws when it
							// is missing, and that ends the whole addRules call.
							updateComponentValues(dObj, condition.getJSONObject("COMPONENT").getJSONArray("LAYOUT_DETAILS"), templateId, ruleFieldValueId, fieldValueMap);
						}
					}
					dObj.addRow(row);
					// Assigned values get a separate value map from the conditions. A null mapping
					// id is passed, so they get no ADSTemplateRuleMapping rows.
					if(ruleObj.has("ASSIGN_VALUES")) {
						WritableDataObject newWritable = new WritableDataObject();
						Row fieldValueRow = new Row("ADSTemplateValueMap");
						fieldValueRow.set("TEMPLATE_ID", templateId);
						newWritable.addRow(fieldValueRow);
						CommonUtil.getPersistenceLite().add(newWritable);

						Long fieldValueMap = (Long) fieldValueRow.get("FIELD_VALUE_MAP_ID");

						JSONArray values = ruleObj.getJSONArray("ASSIGN_VALUES");
						int length = values.length();
						for(int j = 0; j < length; j++) {
							JSONObject value = values.getJSONObject(j);
							Row row1 = new Row("ADSTemplateRuleComponents");
							row1.set("TEMPLATE_COMPONENT_ID", value.getJSONObject("COMPONENT_DETAILS").getLong("TEMPLATE_COMPONENT_ID"));
							row1.set("RULE_ID", row.get("RULE_ID"));
							row1.set("PRIORITY", j+1);
							dObj.addRow(row1);

							updateComponentValues(dObj, value.getJSONArray("LAYOUT_DETAILS"), templateId, null, fieldValueMap);
						}
						// The rule row is already in dObj at this point, so the new ASSIGN_VALUES
						// id is recorded through updateRow.
						row.set("ASSIGN_VALUES", fieldValueMap);
						dObj.updateRow(row);
					}
				}
				CommonUtil.getPersistenceLite().update(dObj);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}

	}

	/**
	 * Used to add the component values and their rule mappings to the given DataObject.
	 */
	private static void updateComponentValues(DataObject dObj, JSONArray comps, Long templateId, Object ruleFieldValueId, Long fieldValueMap) {
		// An exception ends the walk of this array and its children only, and the calling rule
		// loop in addRules goes on.
		try {
			int len = comps.length();
			for(int i = 0; i < len; i++) {
				JSONObject field = comps.getJSONObject(i);
				// optBoolean defaults to false, so a field missing either flag is skipped together
				// with its CHILD_GROUPS.
				if(field.optBoolean("IS_ENABLED") && field.optBoolean("IS_VISIBLE")) {
					// A missing or empty VALUE skips the save, but the field's children are still
					// walked.
					if(field.has("VALUE") && StringUtils.isNotEmpty(field.optString("VALUE", null))) {
						TemplateComponentGroups compsImpl = null;

						if(field.has("COMPONENT_HANDLER")) {
							// The named class needs a public no-argument constructor and must be a
							// TemplateComponentGroups, or the save fails.
							compsImpl = (TemplateComponentGroups) Class.forName(field.optString("COMPONENT_HANDLER", null)).newInstance();
						}else {
							compsImpl = new TemplateComponentGroupsImpl();
						}

						if(field.has("DATA_TABLE_NAME")) {
							compsImpl.setDataTableName(field.optString("DATA_TABLE_NAME", null));
						}

						if(field.has("FORMAT_ID")) {
							compsImpl.setFormatId(field.getLong("FORMAT_ID"));
						}

						// FIELD_ID is required, and getLong throws without it.
						compsImpl.setFieldId(field.getLong("FIELD_ID"));
						compsImpl.setValueMapId(fieldValueMap);
						compsImpl.setTemplateId(templateId);
						// saveValue receives dObj, so its rows join the same batch. A missing
						// PARAM_DISPLAY_VALUE is passed as an empty string.
						Object fieldValId = compsImpl.saveValue(dObj, field.optString("VALUE", null), field.optString("PARAM_DISPLAY_VALUE"));

						if(ruleFieldValueId != null) {
							Row row = new Row("ADSTemplateRuleMapping");
							row.set("RULE_FIELD_VALUE_ID", ruleFieldValueId);
							row.set("FIELD_VALUES_ID", fieldValId);
							dObj.addRow(row);
						}
					}
					// Children are saved under the same value map and mapping id. There is no
					// depth limit on this recursion.
					if(field.has("CHILD_GROUPS")) {
						updateComponentValues(dObj, field.getJSONArray("CHILD_GROUPS"), templateId, ruleFieldValueId, fieldValueMap);
					}
				}
			}
		}catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}

	}

	/**
	 * Used to get the rules array for the given template id.
	 */
	public static JSONArray getRulesArray(Long templateId) {
		// Stays empty when there are no rules. After an exception it keeps the rules built before
		// the failure.
		JSONArray rulesArray = new JSONArray();
		try {
			List<String> tables = new ArrayList<>();
			tables.add("ADSTemplateRules");
			tables.add("ADSTemplateRuleInputDetails");
			tables.add("ADSTemplateRuleComponents");
			tables.add("ADSTemplateRuleMapping");

			List<String> optional = new ArrayList<>();
			optional.add("ADSTemplateRuleInputDetails");
			optional.add("ADSTemplateRuleComponents");
			optional.add("ADSTemplateRuleMapping");

			DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSTemplateRules", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
			if (!dObj.isEmpty()) {
				// Ascending PRIORITY gives the order in which addRules received the rules.
				dObj.sortRows("ADSTemplateRules", new SortColumn[] { new SortColumn(Column.getColumn("ADSTemplateRules", "PRIORITY"), true) });
				Iterator<Row> rows = dObj.getRows("ADSTemplateRules");

				while (rows.hasNext()) {
					Row row = rows.next();
					JSONObject rule = new JSONObject();
					rule.put("RULE_NAME", row.get("RULE_NAME"));
					rule.put("IS_DISABLED", row.get("IS_DISABLED"));
					Long ruleId = (Long) row.get("RULE_ID");

					if (row.get("RULE_CONDITIONS") != null) {
						Long conditionsMapId = (Long) row.get("RULE_CONDITIONS");
						Iterator<Row> ruleInputs = dObj.getRows("ADSTemplateRuleInputDetails", new Criteria(Column.getColumn("ADSTemplateRuleInputDetails", "RULE_ID"), ruleId, QueryConstants.EQUAL));
						JSONArray conditions = new JSONArray();
						while (ruleInputs.hasNext()) {
							Row ruleInput = ruleInputs.next();
							JSONObject condition = new JSONObject();
							Long componentId = (Long) ruleInput.get("TEMPLATE_COMPONENT_ID");
							condition.put("TEMPLATE_COMPONENT_ID", componentId);
							condition.put("QUERY_CONST", ruleInput.get("QUERY_CONST"));
							// Reverses the mapping in addRules: a true CONDITION becomes 0 for
							// AND, and false becomes 1 for OR.
							condition.put("AND_OR", ((Boolean) ruleInput.get("CONDITION")) ? 0 : 1);

							JSONObject component = UIBuilder.getComponent(componentId);

							List<String> compTable = new ArrayList<>();
							compTable.add("ADSTemplateRuleMapping");
							compTable.add("ADSTemplateCompDefinition");
							compTable.add("ADSTemplateFieldValues");
							compTable.add("ADSUIComponents");

							List<String> compOptional = new ArrayList<>();
							compOptional.add("ADSUIComponents");
							// Loads only the definitions and values mapped to this condition's
							// RULE_FIELD_VALUE_ID. ADSUIComponents is optional because a field may
							// have no handler.
							Criteria criteria = new Criteria(Column.getColumn("ADSTemplateRuleMapping", "RULE_FIELD_VALUE_ID"), ruleInput.get("RULE_FIELD_VALUE_ID"), QueryConstants.EQUAL);
							DataObject compDO = CommonUtil.getPersistenceLite().get(compTable, compOptional, criteria);

							// Every condition of a rule is read with the rule's one conditions map
							// id.
							component.put("FIELD_VALUES", getFieldValues(compDO, templateId, conditionsMapId));
							condition.put("COMPONENT", component);
							conditions.put(condition);
						}
						rule.put("CONDITIONS", conditions);
					}
					if(row.get("ASSIGN_VALUES") != null) {
						Long valuesMapId = (Long) row.get("ASSIGN_VALUES");
						JSONArray assignVals = new JSONArray();
						Iterator<Row> ruleComponents = dObj.getRows("ADSTemplateRuleComponents", new Criteria(Column.getColumn("ADSTemplateRuleComponents", "RULE_ID"), ruleId, QueryConstants.EQUAL));
						while(ruleComponents.hasNext()) {
							Row row1 = ruleComponents.next();
							Long componentId = (Long) row1.get("TEMPLATE_COMPONENT_ID");
							JSONObject component = UIBuilder.getComponent(componentId);

							List<String> compTable = new ArrayList<>();
							compTable.add("ADSTemplateCompMapping");
							compTable.add("ADSTemplateCompDefinition");
							compTable.add("ADSTemplateFieldValues");
							compTable.add("ADSUIComponents");

							List<String> compOptional = new ArrayList<>();
							compOptional.add("ADSUIComponents");

							// Filtering on the rule's ASSIGN_VALUES map id keeps out values that
							// other rules store for the same component.
							Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID"), componentId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), valuesMapId, QueryConstants.EQUAL));
							DataObject compDO = CommonUtil.getPersistenceLite().get(compTable, compOptional, criteria);

							component.put("FIELD_VALUES", getFieldValues(compDO, templateId, valuesMapId));
							assignVals.put(component);
						}
						rule.put("ASSIGN_VALUES", assignVals);
					}
					rulesArray.put(rule);
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return rulesArray;
	}

	/**
	 * Used in the getRulesArray method, iterates through the given DataObject and returns the field values in the component.
	 */
	private static JSONArray getFieldValues(DataObject compDO, Long templateId, Long valueMapId) {
		JSONArray fieldValues = new JSONArray();
		try {
			// No sort is applied, so fields come in the order the DataObject returns them.
			Iterator<Row> fields = compDO.getRows("ADSTemplateCompDefinition");
			while (fields.hasNext()) {
				JSONObject fieldObj = new JSONObject();
				Row field = fields.next();
				Long fieldId = (Long) field.get("UNIQUE_ID");

				TemplateComponentGroups comps = null;

				if(field.get("UI_COMPONENT_ID") != null) {
					Row uiCompRow = compDO.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), field.get("UI_COMPONENT_ID"), QueryConstants.EQUAL));
					// When no ADSUIComponents row matches, or the handler is null, this throws.
					// The catch then returns the fields built so far.
					comps = (TemplateComponentGroups) Class.forName((String) uiCompRow.get("COMPONENT_HANDLER")).newInstance();
					fieldObj.put("COMPONENT_HANDLER", uiCompRow.get("COMPONENT_HANDLER"));

					if(uiCompRow.get("DATA_TABLE_NAME") != null) {
						fieldObj.put("DATA_TABLE_NAME", uiCompRow.get("DATA_TABLE_NAME"));
						comps.setDataTableName((String) uiCompRow.get("DATA_TABLE_NAME"));
					}
				}else {
					comps = new TemplateComponentGroupsImpl();
				}

				comps.setFieldId(fieldId);
				comps.setTemplateId(templateId);
				comps.setValueMapId(valueMapId);
				fieldObj.put("FIELD_ID", fieldId);
				// Setting both flags true lets validateComponent and updateComponentValues accept
				// these fields later.
				fieldObj.put("IS_ENABLED", true);
				fieldObj.put("IS_VISIBLE", true);
				fieldObj.put("PARAM_NAME", field.get("PARAM_NAME"));
				fieldObj.put("DATA_TYPE", field.get("DATA_TYPE"));
				fieldObj.put("VALUE", comps.getValue(compDO));
				fieldValues.put(fieldObj);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return fieldValues;
	}

	/**
	 * Used to apply the rules on the input params.
	 */
	public static void validate(JSONArray ruleArray, JSONObject values) {
		// An exception stops the remaining rules. Changes already made to values are kept.
		try {
			for (int i = 0; i < ruleArray.length(); i++) {
				JSONObject ruleObj = ruleArray.getJSONObject(i);

				// Null means no condition has been evaluated yet, so the first one sets the result
				// directly and its AND_OR is ignored.
				Boolean result = null;

				logger.log(Level.INFO, "going to process rule " + ruleObj);
				if (ruleObj.has("CONDITIONS")) {
					JSONArray conditions = ruleObj.getJSONArray("CONDITIONS");
					for (int j = 0; j < conditions.length(); j++) {
						JSONObject condition = conditions.getJSONObject(j);
						JSONObject component = condition.getJSONObject("COMPONENT");
						int queryConst = condition.optInt("QUERY_CONST");
						boolean isAnd = condition.optInt("AND_OR") == 0;
						Boolean compResult = validateComponent(component.getJSONArray("FIELD_VALUES"), queryConst, values);

						// Conditions combine strictly left to right with no precedence. For A,
						// then B with AND_OR 1, then C with AND_OR 0, the result is (A or B) and
						// C.
						if (result == null) {
							result = compResult;
						} else {
							if (isAnd) {
								result = result && compResult;
							} else {
								result = result || compResult;
							}
						}
					}
				}
				// A rule with no CONDITIONS, or an empty list of them, always applies. Rules run
				// in array order, so a later rule can see and overwrite values set by an earlier
				// one.
				if ((result == null) || result) {
					if (ruleObj.has("ASSIGN_VALUES")) {
						logger.log(Level.INFO, ruleObj + " SUCCESS ");
						JSONArray assignValues = ruleObj.getJSONArray("ASSIGN_VALUES");
						int length = assignValues.length();
						for(int j = 0; j < length; j++) {
							JSONObject value = assignValues.getJSONObject(j);
							JSONArray fieldValues = value.getJSONArray("FIELD_VALUES");
							int len = fieldValues.length();
							for(int k = 0; k < len; k++) {
								JSONObject field = fieldValues.getJSONObject(k);
								// The key is PARAM_NAME, or an empty string if that is missing. A
								// missing VALUE puts null, which removes the key from the org.json
								// object.
								values.put(field.optString("PARAM_NAME"), field.optString("VALUE", null));
							}
						}
					}
				}

			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Used by the validate method to check the field values of a condition's component.
	 */
	private static Boolean validateComponent(JSONArray fields, int queryConst, JSONObject vales) {
		// Starting at TRUE means a component with no qualifying fields passes the condition.
		Boolean result = Boolean.TRUE;
		try {
			int len = fields.length();
			for (int i = 0; i < len; i++) {
				JSONObject field = fields.getJSONObject(i);
				// These are the same enabled, visible and non-empty checks used when saving.
				if(field.optBoolean("IS_ENABLED") && field.optBoolean("IS_VISIBLE") && field.has("VALUE") && StringUtils.isNotEmpty(field.optString("VALUE", null))) {
					TemplateComponentGroups compsImpl = null;
					if(field.has("COMPONENT_HANDLER")) {
						compsImpl = (TemplateComponentGroups) Class.forName(field.optString("COMPONENT_HANDLER", null)).newInstance();
					}else {
						compsImpl = new TemplateComponentGroupsImpl();
					}
					if(field.has("DATA_TABLE_NAME")) {
						compsImpl.setDataTableName(field.optString("DATA_TABLE_NAME", null));
					}
					if(field.has("FORMAT_ID")) {
						compsImpl.setFormatId(field.getLong("FORMAT_ID"));
					}
					if(!field.has("DATA_TABLE_NAME")) {
						// Without DATA_TABLE_NAME, the field's PARAM_NAME is set as the data table
						// name on the handler.
						compsImpl.setDataTableName(field.optString("PARAM_NAME", null));
					}
					compsImpl.setFieldId(field.getLong("FIELD_ID"));

					// Once result is false, && skips validateValues for the later fields, though
					// their handlers are still created.
					result = result && compsImpl.validateValues(field.optString("VALUE", null), queryConst, vales);
				}
			}
		} catch (Exception e) {
			// The result at the moment of failure is returned, so an exception on the first field
			// yields true.
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return result;
	}

}
