package com.calvodex.wsmfw.apf.templates.namingformat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.ADSTemplateUIComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.ParseExpression;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Resolves naming formats across a template's components, evaluating each component only after the
 * components its format expressions depend on, so every format sees values already filled by
 * earlier formats.
 */
public class ApplyNamingFormatHandler 
{
	ADSTemplateComponentContainer componentContainer; 
	HashMap<Long,String> formatIDValueMap;
	HashMap<String,TemplateComponent> namingFormatAttributeCompMap;//with ataributes name(appname_attributename) map
	DataObject attributeMapDO,namingFormatDo;
	JSONObject attributeValues;
	HashSet<Long> parsedCompList;//to prevent redundant components for parsing work
	
	public void applyNamingFormats(ADSTemplateComponentContainer templateComponentContainer)
	{
		try{
			componentContainer = templateComponentContainer;
			//If components are user value then we dont need to execute that component so we remove those components.
			//Only valid components will go through naming format logic
			ADSTemplateComponentContainer nonUserValueComponents = new ADSTemplateComponentContainer();
			for(Long componentID: componentContainer.keySet()) {
				TemplateComponent templateComponent = componentContainer.get(componentID);
				// Password components stay in the working set even when they hold a user value;
				// every other user-valued component is left as the user entered it.
				if(!templateComponent.isUserValue() || (templateComponent.componentHandlerType != null && templateComponent.componentHandlerType.equals("PASSWORD"))) {
					nonUserValueComponents.put(templateComponent.templateComponentId,templateComponent);
				}
			}
			
			// The format rows, attribute map and format value map are loaded once per handler and
			// reused on later calls; only attribute values and the component maps are rebuilt each
			// time.
			if(namingFormatDo == null)
			{
				ADSTemplateUIComponentContainer templateLayoutContainer = new ADSTemplateUIComponentContainer();
				templateLayoutContainer.init(nonUserValueComponents);			
				HashSet<Long> formatIds = NamingFormatUtil.getFormatIds(templateLayoutContainer);
				// Fetches only the formats referenced by the remaining components' layouts,
				// matching FORMAT_ID against the whole id set in one query.
				Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.NamingFormat.TABLE,TableNameConstants.NamingFormat.ID),formatIds.toArray(),8);
				namingFormatDo = CommonUtil.getPersistenceLite().get(TableNameConstants.NamingFormat.TABLE,criteria);
			}
			
			if(attributeMapDO == null) {
				attributeMapDO = NamingFormatUtil.getAttributeMapDO(componentContainer);
			}
			if(formatIDValueMap == null){
				formatIDValueMap = getFormatValueMap(namingFormatDo);
			}
			
			// Snapshot of current attribute values that expressions are evaluated against; it is
			// refreshed after each component is processed.
			attributeValues = new JSONObject(NamingFormatUtil.getNamingFormatAttributeValueMap(componentContainer,attributeMapDO));
			
			namingFormatAttributeCompMap = NamingFormatUtil.attributeComponentMap(nonUserValueComponents, attributeMapDO);
			
			// Reset on every call so a reused handler processes all components again.
			parsedCompList = new HashSet<Long>();
			for(Long componentID: nonUserValueComponents.keySet()) {
				TemplateComponent templateComponent = nonUserValueComponents.get(componentID);
				applyNamingFormatOnComponent(templateComponent);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/*
	 *         attributeValues contains values of all the attributes in the template.
	 * Logic:
	 *        1.For each component get all the ui components and process only naming format components.
	 *        2.Fetch 'format value' of the naming format based on naming 'format id'.
	 *        3.Based on 'format value' get all the attributes who participate in naming format.
	 *        4.If any of the attribute are from remaining components then process them first.
	 *        5.Accomplish evaluation and apply values to the components.
	 *        6.Then proceed with next components.
	 *        
	 *        If the naming format refers the same component, it is not evaluated for that ui component.
	 *        
	 *        parsedCompList keeps list of already processed components to prohibit redundant processing.
	 */
	private void applyNamingFormatOnComponent(TemplateComponent templateComponent) throws Exception
	{
		// Guards against reprocessing and against endless recursion when two components refer to
		// each other, since a component is marked before its dependencies are visited.
		if(parsedCompList.contains(templateComponent.templateComponentId))
		{
			return;
		}
		parsedCompList.add(templateComponent.templateComponentId);
		ArrayList<TemplateUIComponent> uiComponents = templateComponent.getAllUIComponents();
		for(TemplateUIComponent templateUIComponent : uiComponents )
		{
			if(templateUIComponent instanceof UIComponentNamingFormatInterface)
			{
				UIComponentNamingFormatInterface namingFormatInterfaceObj = (UIComponentNamingFormatInterface)templateUIComponent;
				Long namingFormatId = ((UIComponentNamingFormatInterface) templateUIComponent).getNamingFormatId();
				// A format id with no loaded row is skipped, leaving that UI component unchanged.
				String formatValue = formatIDValueMap.get(namingFormatId);
				if(formatValue == null)
				{
					continue;
				}
				ArrayList<String> formatAttributes = ParseExpression.getAttributes(formatValue);
				Boolean containsSameAttribute = Boolean.FALSE;
				for(String formatAttribute: formatAttributes)
				{
					TemplateComponent component = namingFormatAttributeCompMap.get(formatAttribute);
					if(component == null ) {
						continue;
					}
					// A format that uses an attribute of its own component is never evaluated,
					// because its value would depend on itself.
					if(component == templateComponent)
					{
						containsSameAttribute = Boolean.TRUE;
						break;
					}
					else 
					{
						// Dependencies are processed depth first so their values are present in
						// attributeValues before this format is evaluated.
						applyNamingFormatOnComponent( component);
					}
				}
				if(!containsSameAttribute)//If all the attributes are independent components then eva;uate and assign to ui-compnent
				{
					// A result missing the RESULT key leaves the UI component untouched.
					String formatEvalutedValue = ParseExpression.evaluate(formatValue,attributeValues).optString("RESULT",null);
					if(formatEvalutedValue != null){
						formatEvalutedValue = NamingFormatUtil.applyNamingFormatRestrictions(formatEvalutedValue,namingFormatId,namingFormatDo);
						namingFormatInterfaceObj.applyNamingFormat(formatEvalutedValue);//applies evaliated value to particular component
					}
				}
			}
		}
		templateComponent.updateToClientValue();	
		// Recomputed after every component so later formats read the values just applied.
		attributeValues = new JSONObject(NamingFormatUtil.getNamingFormatAttributeValueMap(componentContainer,attributeMapDO));//updates attribute values after each component
	}
	
	/**
	 * Compose map with formatIDs and format values 
	 * @param dataObj : DataObject of format and its details get from db.
	 * @return map of format id to format value
	 * @throws DataAccessException
	 */
	public static HashMap<Long,String> getFormatValueMap(DataObject dataObj) throws DataAccessException
	{
		HashMap<Long,String> formatValues = new HashMap<>();
		Iterator rows = dataObj.getRows(TableNameConstants.NamingFormat.TABLE);
		while(rows.hasNext())
		{
			Row row = (Row) rows.next();
			String formatValue = (String) row.get(TableNameConstants.NamingFormat.VALUE);
			Long formatID = (Long) row.get(TableNameConstants.NamingFormat.ID);
			formatValues.put(formatID, formatValue);
		}
		return formatValues;
	}
}
