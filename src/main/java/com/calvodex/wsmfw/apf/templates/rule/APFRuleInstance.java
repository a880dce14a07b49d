/*
 * Builds the rule state for APF templates from one joined query. initDO links the template's rules
 * through criteria fields to attributes, applications and template components, and separately
 * reaches the naming format ids tied to each rule's assigned field values.
 * initListenersAndComIdVsAttrs walks that result to fill the inherited compIdVsAttrName,
 * listenerCompList and namingFormatIds. getAttrVsValue later reads current attribute values from
 * the components and keys them by the same appName_attributeName names. The two remaining
 * overrides supply the APF layout provider and rule type to the base class.
 */
package com.calvodex.wsmfw.apf.templates.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.LayoutDataProvider;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.rules.RuleInstance;
import com.calvodex.ads.fw.common.templates.rules.TemplateRule;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.templates.APFLayoutDataProvider;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentService;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class APFRuleInstance extends RuleInstance 
{
	/**
	 * Only delegates to RuleInstance; any setup driven by templateId happens in the base class.
	 */
	public APFRuleInstance(Long templateId) throws Exception 
	{
		super(templateId);
		
	}

	/**
	 * Fills the inherited collections from the rows that initDO returns; an empty result leaves
	 * them as they were. Each attribute id maps to its application name, an underscore and the
	 * attribute name, so an application "AD" with attribute "mail" gives "AD_mail".
	 */
	protected void initListenersAndComIdVsAttrs(Long templateId) throws Exception 
	{
		DataObject dObj = initDO(templateId);
		if(!dObj.isEmpty()) 
		{
			Iterator<Row> it = dObj.getRows("APFApplications");
			while(it.hasNext())
			{
				Row appInfo = it.next();
				String appName = (String) appInfo.get("APP_NAME");
				// Attributes are grouped by application through its APFAppVsEntity rows, matched on
				// APP_ENTITY_ID, so each name carries its own application's prefix.
				Iterator<Row> entityList = dObj.getRows("APFAppVsEntity",new Criteria(new Column("APFAppVsEntity","APP_ID"),appInfo.get("APP_ID"),0));
				while(entityList.hasNext())
				{
					Row entity = entityList.next();
					Iterator<Row> attrList = dObj.getRows("APFAttributes",new Criteria(new Column("APFAttributes","APP_ENTITY_ID"),entity.get("APP_ENTITY_ID"),0));
					while(attrList.hasNext())
					{
						Row attr = attrList.next();
						compIdVsAttrName.put((Long) attr.get("ATTRIBUTE_ID"),appName + "_" +attr.get("ATTRIBUTE_NAME"));
					}
				}
			}
			// Every component reached through the attribute chain becomes a listener, i.e. a
			// component whose attribute appears in one of the template's rule criteria.
			Iterator<Row> comps = dObj.getRows("ADSTemplateComponents");
			while(comps.hasNext()) 
			{
				listenerCompList.add((Long) comps.next().get("TEMPLATE_COMPONENT_ID"));
			}
			
			// These rows come only from the separate rule-to-field-values branch of the query, so
			// a template whose rules assign no naming format adds nothing here.
			Iterator<Row> rows = dObj.getRows("APFNamingFormatsTemplateField");
			while(rows.hasNext())
			{
				namingFormatIds.add((Long) rows.next().get("FORMAT_ID"));
			}
		}
	}

	/**
	 * The main chain runs mapping, rule, criteria, criteria rows, criteria fields,
	 * field-to-attribute mapping and attribute, then branches from the attribute to its app entity
	 * and application and to the template component that shows it. All of these joins use the same
	 * join type, so a rule only yields rows when every link in the chain exists.
	 */
	public DataObject initDO(Long templateId) throws Exception
	 {
		Table baseTable = new Table("ADSTemplateVsRuleMapping");
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.setCriteria(new Criteria(Column.getColumn("ADSTemplateVsRuleMapping","TEMPLATE_ID"),templateId,0));
		Table joinTable1 = new Table("ADSTemplateRule");
		Join join1 = new Join(baseTable, joinTable1, new String[] {"RULE_ID"},
				new String[] {"RULE_ID"}, 2);
		query.addJoin(join1);			
		Table joinTable2 = new Table("ADSCriteria");
		Join join2 = new Join(joinTable1, joinTable2, new String[] {"CRITERIA_ID"},
				new String[] {"CRITERIA_ID"}, 2);
		query.addJoin(join2);
		Table joinTable3 = new Table("ADSCriteriaRows");
		Join join3 = new Join(joinTable2, joinTable3, new String[] {"CRITERIA_ID"},
				new String[] {"CRITERIA_ID"},2);
		query.addJoin(join3);
		Table joinTable4 = new Table("ADSCriteriaFields");
		Join join4 = new Join(joinTable3, joinTable4, new String[] {"FIELD_ID"},
				new String[] {"FIELD_ID"}, 2);
		query.addJoin(join4);
		Table joinTable5 = new Table("APFCriteriaFieldVsAttributes");
		Join join5 = new Join(joinTable4, joinTable5, new String[] {"FIELD_ID"},
				new String[] {"FIELD_ID"}, 2);
		query.addJoin(join5);
		Table joinTable6 = new Table("APFAttributes");
		Join join6 = new Join(joinTable5, joinTable6, new String[] {"ATTRIBUTE_ID"},
				new String[] {"ATTRIBUTE_ID"}, 2);
		query.addJoin(join6);
		query.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_ID"));
		query.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_NAME"));
		query.addSelectColumn(Column.getColumn("APFAttributes","APP_ENTITY_ID"));
		
		Table joinTable7 = new Table("APFAppVsEntity");
		Join join7 = new Join(joinTable6, joinTable7, new String[] {"APP_ENTITY_ID"},
				new String[] {"APP_ENTITY_ID"}, 2);
		query.addJoin(join7);
		query.addSelectColumn(Column.getColumn("APFAppVsEntity","APP_ID"));
		query.addSelectColumn(Column.getColumn("APFAppVsEntity","APP_ENTITY_ID"));
		
		Table joinTable8 = new Table("APFApplications");
		Join join8 = new Join(joinTable7, joinTable8, new String[] {"APP_ID"},
				new String[] {"APP_ID"}, 2);
		query.addJoin(join8);
		query.addSelectColumn(Column.getColumn("APFApplications","APP_NAME"));
		query.addSelectColumn(Column.getColumn("APFApplications","APP_ID"));
		
		Table joinTable9 = new Table("APFTemplateAttributeFields");
		Join join9 = new Join(joinTable6, joinTable9, new String[] {"ATTRIBUTE_ID"},
				new String[] {"ATTRIBUTE_ID"}, 2);
		query.addJoin(join9);
		
		Table joinTable10 = new Table("APFTemplateApplicationFields");
		Join join10 = new Join(joinTable9, joinTable10, new String[] {"APPLICATION_FIELD_ID"},
				new String[] {"APPLICATION_FIELD_ID"}, 2);
		query.addJoin(join10);
		
		Table joinTable11 = new Table("ADSTemplateComponents");
		Join join11 = new Join(joinTable10, joinTable11, new String[] {"TEMPLATE_COMPONENT_ID"},
				new String[] {"TEMPLATE_COMPONENT_ID"}, 2);
		query.addJoin(join11);
		query.addSelectColumn(Column.getColumn("ADSTemplateComponents","TEMPLATE_COMPONENT_ID"));
		
		//Query to get naming formats
		Table joinTable12 = new Table("ADSTemplateFieldValues");
		// This branch starts again from ADSTemplateRule, matching the rule's ASSIGN_VALUE_MAP_ID
		// to FIELD_VALUE_MAP_ID, and uses a different join type from the attribute chain above.
		Join join12 = new Join(joinTable1, joinTable12, new String[] {"ASSIGN_VALUE_MAP_ID"},
				new String[] {"FIELD_VALUE_MAP_ID"}, 1);
		query.addJoin(join12);
		
		Table joinTable13 = new Table("APFNamingFormatsTemplateField");
		Join join13 = new Join(joinTable12, joinTable13, new String[] {"FIELD_VALUES_ID"},
				new String[] {"FIELD_VALUES_ID"}, 1);
		query.addJoin(join13);
		
		query.addSelectColumn(Column.getColumn("APFNamingFormatsTemplateField","UNIQUE_ID"));
		query.addSelectColumn(Column.getColumn("APFNamingFormatsTemplateField","FORMAT_ID"));
		
		
		// initListenersAndComIdVsAttrs reads APP_NAME, APP_ID, APP_ENTITY_ID, ATTRIBUTE_ID,
		// ATTRIBUTE_NAME, TEMPLATE_COMPONENT_ID and FORMAT_ID, all selected above; any column read
		// there needs a matching addSelectColumn here.
		DataObject dObj = CommonUtil.getPersistenceLite().get(query);
		return dObj;
	}
	@Override
	protected LayoutDataProvider getLayoutDataProvider() {
		return new APFLayoutDataProvider();
	}

	/**
	 * For each component that does not hold a user value, the template default (or null) is
	 * swapped in, the APF component service adds that component's attribute values to
	 * attributeIDvsValue, and the saved value is then put back. The service cast assumes every
	 * component in the container uses APFTemplateComponentService.
	 */
	@Override
	protected JSONObject getAttrVsValue(ADSTemplateComponentContainer componentContainer) throws Exception 
	{
		JSONObject attrVsValue = new JSONObject();
		HashMap<Long,Object> attributeIDvsValue = new HashMap<Long,Object>();
		for(Long componentID: componentContainer.keySet()) {
			TemplateComponent templateComponent= componentContainer.get(componentID);
			Object value = templateComponent.value;
			boolean isUserValue = templateComponent.isUserValue();
			if(!isUserValue)//Temporarily fill the template value to read the attribute value; the original value is restored below.
			{
				if(templateComponent.templateValue == null) {
					templateComponent.applyNullValue();
				}
				else {
					templateComponent.fillUIComponentValues(templateComponent.templateValue);
				}
			}
			((APFTemplateComponentService)templateComponent.getTemplateComponentService()).getAttributeValue(templateComponent, attributeIDvsValue);
			// Puts back the value captured before the swap; a null saved value goes through
			// applyNullValue rather than fillUIComponentValues.
			if(!isUserValue)
			{
				if(value == null) {
					templateComponent.applyNullValue();
				}
				else {
					templateComponent.fillUIComponentValues(value);
				}
			}
		}
		// Iterates the rule attributes, not the components, so every attribute named in a rule
		// appears as a key. JSONObject.NULL stands in for a missing value because org.json drops a
		// key whose value is put as Java null.
		for(Long attrId : compIdVsAttrName.keySet())
		{
			attrVsValue.put(compIdVsAttrName.get(attrId),attributeIDvsValue.get(attrId) != null ? attributeIDvsValue.get(attrId) :JSONObject.NULL);
		}
		return attrVsValue;
	}

	@Override
	protected TemplateRule getTemplateRule() 
	{
		return new APFTemplateRule();
	}

}
