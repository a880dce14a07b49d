/*
 * Loads the rules mapped to one template and applies them to a set of template components. The
 * constructor first builds ruleList from persistence, ordered by the mapping's PRIORITY column,
 * and then runs the listener/attribute hook. applyRules turns component values into a JSON object
 * keyed by attribute name through compIdVsAttrName. It then checks each rule's criteria with the
 * criteria service and either assigns or reverts that rule's values. getTemplateRule and
 * getLayoutDataProvider are overridable factories for the objects the loading step uses.
 */
package com.calvodex.ads.fw.common.templates.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.LayoutDataProvider;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RuleInstance {
	
	protected ArrayList<TemplateRule> ruleList = new ArrayList<TemplateRule>();
	protected HashSet<Long> listenerCompList = new HashSet<Long>();
	protected HashSet<Long> namingFormatIds = new HashSet<Long>();
	

	protected HashMap<Long, String> compIdVsAttrName = new HashMap<Long, String>();
	

	 
	/**
	 * Rules are loaded before the hook runs; since the hook is empty here, compIdVsAttrName stays
	 * empty unless the hook is overridden.
	 */
	public RuleInstance(Long templateId) throws Exception{
		initRulesList(templateId);
		initListenersAndComIdVsAttrs(templateId);
	}
	
	public void initRulesList(Long templateId) throws Exception {

		ADSResourceBundle rb = I18N.getInstance().getBundle();
		LayoutDataProvider layoutDataProvider = getLayoutDataProvider();
		
		DataObject dObj = getRulesDO(templateId);
		// With no mapping rows, ruleList stays empty, applyFieldValues is skipped and applyRules
		// later does nothing.
		if (dObj.isEmpty()) {
			return;
		}
		
		// Sorting here fixes the order in which rules are built, and so the order applyRules
		// evaluates them.
		dObj.sortRows("ADSTemplateVsRuleMapping", new SortColumn[] { new SortColumn(new Column("ADSTemplateVsRuleMapping", "PRIORITY"), true) });
		Iterator<Row> it = dObj.getRows("ADSTemplateVsRuleMapping");
		
		while (it.hasNext()) {
			
			// Finds the rule row for this mapping's RULE_ID inside the already fetched DataObject,
			// so no query runs per rule.
			Row row = dObj.getRow("ADSTemplateRule", new Criteria(Column.getColumn("ADSTemplateRule", "RULE_ID"), it.next().get("RULE_ID"),0));
			TemplateRule rule = getTemplateRule();
			rule.init(dObj, row,layoutDataProvider ,rb);
			ruleList.add(rule);
		}
		
		// Runs once, after every rule has been initialised.
		RulesActionHandler.applyFieldValues(ruleList);
	}
	
	public DataObject getRulesDO(Long templateId) throws Exception{
		
		List<String> tables = new ArrayList<String>();
		tables.add("ADSTemplateVsRuleMapping");
		tables.add("ADSTemplateRule");
		tables.add("ADSTemplateRuleAssignComponents");
		tables.add("ADSTemplateComponents");
		tables.add("ADSTemplateCompMapping");
		tables.add("ADSTemplateCompDefinition");
		tables.add("ADSUIComponents");
		
		
		// A single fetch of all seven tables, filtered by the template id on the mapping table.
		DataObject dObj = CommonUtil.getPersistenceLite().get(tables, new ArrayList<String>(),new Criteria(Column.getColumn("ADSTemplateVsRuleMapping", "TEMPLATE_ID"), templateId, 0) );
		return dObj;
	}

	
	/**
	 * An empty protected hook for filling listenerCompList and compIdVsAttrName.
	 */
	protected void initListenersAndComIdVsAttrs(Long templateId) throws Exception{}
			
	
	protected TemplateRule getTemplateRule(){
		return new TemplateRule();
	}
	
	protected LayoutDataProvider getLayoutDataProvider(){
		return new LayoutDataProvider();
	}
	
	public HashSet<Long> getConditionComponents() {
		return listenerCompList;
	}
	
	public HashSet<Long> getNamingFormatIds() {
		return namingFormatIds;
	}
	
	public HashSet<Long> getRuleProcessingComponent() {
		// This is the listenerCompList field itself, not a copy, so the assign component ids below
		// are added into that field.
		HashSet<Long> componentIDs = listenerCompList;

		for (TemplateRule rule : ruleList) {
			for (TemplateComponent templateComponent : rule.assignValuesList) {
				componentIDs.add(templateComponent.getTemplateComponentId());
			}
		}
		return componentIDs;
	}



	public void applyRules(ADSTemplateComponentContainer componentContainer) throws Exception {
		if (!ruleList.isEmpty()) {
			JSONObject attrVsValue = getAttrVsValue(componentContainer);
			// The union of every rule's assign components is computed once and handed to each
			// rule.
			HashSet<Long> unModifiedComponents = getunModifiedComponents();

			for (TemplateRule rule : ruleList) {
				// Every rule either assigns or reverts on each call, so a rule whose criteria stop
				// matching undoes its values.
				if (RuleUtil.getCriteriaService().applyCriteria(rule.criteriaId, attrVsValue)) {
					rule.assignValues(componentContainer, unModifiedComponents, attrVsValue, compIdVsAttrName);
				} else {
					rule.revertValues(componentContainer, unModifiedComponents, attrVsValue, compIdVsAttrName);
				}
			}
		}
	}

	protected HashSet<Long> getunModifiedComponents() {
		HashSet<Long> unModifiedComponents = new HashSet<Long>();
		for (TemplateRule rule : ruleList) {
			unModifiedComponents.addAll(rule.getAssignCompList());
		}
		return unModifiedComponents;
	}
	
	protected JSONObject getAttrVsValue(ADSTemplateComponentContainer componentContainer) throws Exception {
		
		JSONObject attrVsValue = new JSONObject();
		
		HashMap<Long, Object> attributeIDvsValue = new HashMap<Long, Object>();
		
		for (Long componentID : componentContainer.keySet()) {
			TemplateComponent component = componentContainer.get(componentID);
		}
		
		for (Long attrId : compIdVsAttrName.keySet()) {
			Object value = JSONObject.NULL;
			if (attributeIDvsValue.containsKey(attrId)) {
				value = attributeIDvsValue.get(attrId);
				// An empty string counts as missing: for example, a value of "" is sent as
				// JSONObject.NULL, the same as an id with no value.
				if (value.toString().isEmpty()) {
					value = JSONObject.NULL;
				}
			}
			attrVsValue.put(compIdVsAttrName.get(attrId), value);
		}

		return attrVsValue;
	}
}
