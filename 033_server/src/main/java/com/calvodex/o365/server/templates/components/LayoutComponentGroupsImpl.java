/*
 * Builds a tree of layout component groups. Each group creates its children by reflection from a
 * handler class name, copies its template, account, user, value map, resource bundle and shared
 * non-delegated map into them, then initialises them. Groups serialise to JSON with resolved
 * labels and flag some children as non-delegated. Values are read from, or written to, a
 * DataObject keyed by value map id and field group id. In rules scope, a value row is added
 * directly instead of going through the parent class.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.templates.TemplateComponentGroupsImpl;
import com.calvodex.o365.server.db.ColumnDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutComponentGroupsImpl extends TemplateComponentGroupsImpl {

	Long accountId = null;
	public static final int TEMPLATE_SCOPE = 0;
	public static final int TEMPLATE_RULES_SCOPE = 1;
	public static final String BASE_PACKAGE="com.calvodex.o365.server.management.components";

	/**
	 * Defaults to TEMPLATE_SCOPE; only TEMPLATE_RULES_SCOPE changes the path taken by saveValue.
	 */
	int usageScope = TEMPLATE_SCOPE;
	/**
	 * Maps a component unique id to a set of values. constructChildren hands this same instance to
	 * every child, so the whole tree shares it.
	 */
	HashMap<Long,HashSet<Long>> nonDelegatedUIComponentsDefsVsValues = new HashMap<>();


	public void setUsageScope(int usageScope) {
		this.usageScope = usageScope;
	}
	
	/**
	 * Sets the inherited fieldGroupId, which getValue and saveValue use as
	 * TEMPLATE_COMP_UNIQUE_ID.
	 */
	public void setFieldId(Long fieldId) {
		this.fieldGroupId = fieldId;
	}

	public void setNonDelegatedUIComponentsDefsVsValues(HashMap<Long,HashSet<Long>> nonDelegatedUIComponentsDefsVsValues){
		this.nonDelegatedUIComponentsDefsVsValues = nonDelegatedUIComponentsDefsVsValues;
	}

	public void constructChildren(DataObject compDefn, String compHandler, Long fieldGroupId) throws Exception {
		// Context is copied onto the child before init is called, so init sees the parent's ids
		// and bundle; only then is the child added to childComponentGroups.
		LayoutComponentGroupsImpl child = LayoutComponentGroupsImpl.getComponent(compHandler);
		child.setTemplateId(this.templateId);
		child.setAccountId(this.accountId);
		child.setUserId(this.userId);
		child.setNonDelegatedUIComponentsDefsVsValues(this.nonDelegatedUIComponentsDefsVsValues);
		child.setValueMapId(this.valueMapId);
		child.setResourceBundler(this.rb);
		child.init(compDefn, fieldGroupId);
		this.childComponentGroups.add(child);
	}

	public static LayoutComponentGroupsImpl getComponent(String handlerClass) throws Exception{
		// A blank handler name yields a plain LayoutComponentGroupsImpl. Otherwise the named class
		// must be a subclass with a public no-argument constructor; load or construction failures
		// propagate to the caller.
		if(StringUtils.isNotBlank(handlerClass)) {
				LayoutComponentGroupsImpl impl = ((Class<? extends LayoutComponentGroupsImpl>) Class.forName(handlerClass)).getConstructor().newInstance();
				return impl;
		}
		return new LayoutComponentGroupsImpl();
	}
	
	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void init(Long parentFieldGroupId, Long fieldGroupId) {
		this.parentFieldGroupId = parentFieldGroupId;
		init(fieldGroupId);
	}

	
	@SuppressWarnings("unchecked")
	public JSONArray childrenToJSON(ArrayList childComponentGroups) {
		JSONArray childGroups = new JSONArray();
		try {
			for (Object childFieldGroup : this.childComponentGroups) {
				JSONObject childGroup = ((LayoutComponentGroupsImpl) childFieldGroup).toJSON();
				Long uniqueId = childGroup.getLong("FIELD_ID");
				String optionsField = childGroup.has("SELECT_FIELDS")?"SELECT_FIELDS" : (childGroup.has("RADIO_FIELDS")?"RADIO_FIELDS" : null);

				// A child is flagged when its FIELD_ID maps to an empty set, or when its
				// SELECT_FIELDS (checked first) or RADIO_FIELDS array is empty. For example,
				// FIELD_ID 7 mapped to {} is flagged, while 7 mapped to {3} with non-empty options
				// is not.
				if ( (nonDelegatedUIComponentsDefsVsValues.containsKey(uniqueId) && nonDelegatedUIComponentsDefsVsValues.get(uniqueId).size() == 0 ) || (optionsField!=null && childGroup.getJSONArray(optionsField).length() == 0)){
					childGroup.put("IS_NON_DELEGATED", true);
				}
				childGroups.put(childGroup);
			}
		} catch (Exception ex) {
			// An exception ends the loop, so the returned array holds only the children serialised
			// before it.
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
		return childGroups;
	}
	
	public String getValue(DataObject valueDO) {
		try {
			// Looks up the value row for this value map and field group, plus the definition row
			// for the field group.
			Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
			Row compDefnRow = valueDO.getRow("ADSTemplateCompDefinition", new Criteria(Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), this.fieldGroupId, 0));
			if (row != null) {
				Long filedValId = (Long) row.get("FIELD_VALUES_ID");
				// With no dataTableName, VALUE is used directly. Boolean-like and single-select
				// types turn "$true" or "true" (any case) into "true" and "$false" or "false" into
				// "false"; anything else falls through to the raw string, so "$TRUE" gives "true"
				// but "yes" stays "yes".
				if(this.dataTableName == null) {
					String value = row.get("VALUE").toString();
					switch(ColumnDataType.getColumnDataType((Long) compDefnRow.get("DATA_TYPE"))) {//No I18N
						case TRUE_OR_FALSE:
						case ENABLED_OR_DISABLED:
						case TRUE_OR_FALSE_NA:
						case ENABLED_OR_DISABLED_NA:
						case SINGLE_SELECT:
							if("$true".equalsIgnoreCase(value) || Boolean.valueOf(value)) {//No I18N
								return "true";//No I18N
							}
							else if("$false".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {//No I18N
								return "false";//No I18N
							}
						default:
							return value;
					}
				}
				// Otherwise VALUE comes from the dataTableName row whose FIELD_VALUES_ID matches
				// the value row.
				Row valueRow = valueDO.getRow(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
				if (valueRow != null) {
					return valueRow.get("VALUE").toString();
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :", e);//NO I18N
		}
		// Reached when nothing matches or a lookup throws, falling back to the in-memory value.
		return this.value;
	}

	@Override
	public Object saveValue(DataObject valueDo, String value, String valueDisplayName) {
		try {
			// The display name is not stored on this path. On any exception the method returns
			// null.
			if(this.usageScope == TEMPLATE_RULES_SCOPE) {
				Row row = new Row("ADSTemplateFieldValues");
				row.set("TEMPLATE_COMP_UNIQUE_ID", this.fieldGroupId);
				row.set("FIELD_VALUE_MAP_ID", this.valueMapId);
				row.set("VALUE", value);
				valueDo.addRow(row);
				return row.get("FIELD_VALUES_ID");
			}
			else {
				return super.saveValue(valueDo, value, valueDisplayName);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception :", ex);//NO I18N
		}
		return null;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result =  super.toJSON();
		try {
			result.put("LABEL", this.getReplacedLabel());
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Blank labels come back as they are.
	 */
	private String getReplacedLabel() {
		if(StringUtils.isBlank(this.label)){
			return this.label;
		}
		// A label fully matching text{{key}}text, where key starts with a lower-case letter or
		// dot, gets the key replaced by getI18nString; "Max {{ads.days}} left" becomes "Max " plus
		// the translated key plus " left". Other labels are looked up whole in the bundle, and on
		// failure the label is returned unchanged.
		final Pattern pattern = Pattern.compile("(?<start>.*)\\{\\{(?<i18n>[a-z.].*)\\}\\}(?<end>.*)");
		Matcher matcher = pattern.matcher(this.label);
		try {
			if(matcher.matches()) {
				final String start = matcher.group("start");
				final String end = matcher.group("end");
				final String i18n = matcher.group("i18n");
				return start + this.getI18nString(i18n) + end;
			}
			return this.rb.getString(this.label);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return this.label;
	}

	public JSONObject getFormatDetails(JSONObject result) {
		return result;
	}

	public boolean validate(String leftValue, int queryConst, String rightValue) {
		// Codes are 0 equals, 1 not equals, 12 contains, 13 not contains, 10 starts with, 11 ends
		// with, and 8 or 9 for comma lists. These are case-sensitive except 8 and 9, so code 8
		// with "a,B" and "b,c" is true. Unknown codes return false.
		switch (queryConst) {
			case 0:
				return leftValue.equals(rightValue);
			case 1:
				return !(leftValue.equals(rightValue));
			case 12:
				return leftValue.contains(rightValue);
			case 13:
				return !(leftValue.contains(rightValue));
			case 10:
				return leftValue.startsWith(rightValue);
			case 11:
				return leftValue.endsWith(rightValue);
			case 8: // true if any comma-separated value is in both lists
			{
				String[] left = leftValue.split(",");
				String[] right = rightValue.split(",");
				for (String str : left) {
					for(String rstr: right) {
						if(str.equalsIgnoreCase(rstr)) {
							return true;
						}
					}
				}
				return false;
			}
			case 9: // true if no comma-separated value is in both lists
			{
				String[] leftr = leftValue.split(",");
				String[] rightr = rightValue.split(",");
				for (String str : leftr) {
					for(String rstr: rightr) {
						if(str.equalsIgnoreCase(rstr)) {
							return false;
						}
					}
				}
				return true;
			}
			default:
				break;
		}
		return false;
	}

	boolean isEmptyValue() {
		// Whitespace-only values do not count as empty.
		return this.value == null || this.value.isEmpty();
	}

}
