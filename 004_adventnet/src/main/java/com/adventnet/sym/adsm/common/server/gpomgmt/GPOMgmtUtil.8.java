package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtUtil {

	static JSONObject getCompDetails(int curState,Properties allRegSettingProps,Properties allRegSettingDynaValProps,long valNameId, int compId, int dynaValPopupType,DataObject dataObj, AdventNetResourceBundle rb,String gpoRegSettingChildTableName) throws Exception {
		if(compId == 1){
			// It involves just one state
			return new JSONObject();
		}
		else if(compId == 2){
			JSONObject json = new JSONObject();
			// Defaults used when no detail row exists for this VAL_NAME_ID.
			long maxLen = 1023;
			String defText = "";
			// Select Max length and default text from the RegSettingTextBoxCompDetails table for the corresponding VAL_NAME_ID
			Iterator iter = dataObj.getRows("RegSettingTextBoxCompDetails",
					new Criteria(Column.getColumn("RegSettingTextBoxCompDetails","VAL_NAME_ID"), valNameId, 0));
			if(iter.hasNext()){
				Row r = (Row)iter.next();
				// MAX_LENGTH is expected to be non-null, since unboxing null throws
				// NullPointerException.
				maxLen = ((Long)r.get("MAX_LENGTH"));
				if(r.get("DEFAULT_TEXT") != null){
					defText = (String)r.get("DEFAULT_TEXT");
				}
				
			}
			
			json.put("maxLen",maxLen);
			json.put("valNameId",valNameId);
			json.put("compId",compId);
			if(curState == 1){
				// Use the current value as the default value
				json.put("defText",((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
			}
			else{
				// The stored default text is a resource key; with no row, the key is the empty
				// string.
				json.put("defText",rb.getString(defText));
			}
			return json;
		}
		else if(compId == 9 || compId == 10){
			JSONObject json = new JSONObject();
			long maxLen = 1023;
			String defText = "";
			// Select Max length and default text from the RegSettingTextOptionsDetails table for the corresponding VAL_NAME_ID
			Iterator iter = dataObj.getRows("RegSettingTextOptionsDetails",
					new Criteria(Column.getColumn("RegSettingTextOptionsDetails","VAL_NAME_ID"), valNameId, 0));
			if(iter.hasNext()){
				Row r = (Row)iter.next();
				maxLen = ((Long)r.get("MAX_LENGTH"));
				if(r.get("DEFAULT_TEXT") != null){
					defText = (String)r.get("DEFAULT_TEXT");
				}
				
			}
			
			json.put("maxLen",maxLen);
			json.put("valNameId",valNameId);
			json.put("compId",compId);
			if(curState == 1){
				// Use the current value as the default value
				json.put("defText",((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
			}
			else{
				json.put("defText",rb.getString(defText));
			}
			
			/*
			 * "items": ["abc","def"]
			 */
			// First get all the VALUE_IDs from RegSettingTextOptionsMapping table 
			iter = dataObj.getRows("RegSettingTextOptionsMapping",
					new Criteria(Column.getColumn("RegSettingTextOptionsMapping", "VAL_NAME_ID"), valNameId, 0));
			ArrayList valIds = new ArrayList();
			
			
			while(iter.hasNext()){
				Row r = (Row)iter.next();
				valIds.add(r.get("VALUE_ID"));
			}
			// Now, valIds contains all VALUE_IDs for a specific VAL_NAME_ID
			
			ArrayList<String> itemsText = new ArrayList<String>();
			
			/*
			 * Get all the rows from RegSettingTextOptionsConfig where VALUE_ID in valIds list
			 * - For each row, store the localized VAL_TEXT, ordered by PRIORITY
			 */
			iter = dataObj.getRows("RegSettingTextOptionsConfig",
					new Criteria(Column.getColumn("RegSettingTextOptionsConfig","VALUE_ID"),valIds.toArray(),8));
			if (iter.hasNext())
			{
				// Sorting by PRIORITY ascending reorders the data object's rows in place, so the
				// iterator is fetched again afterwards to walk the rows in that order; an empty
				// match skips the sort.
				dataObj.sortRows("RegSettingTextOptionsConfig",new SortColumn[]{new SortColumn("RegSettingTextOptionsConfig","PRIORITY",true)});
				iter = dataObj.getRows("RegSettingTextOptionsConfig",
						new Criteria(Column.getColumn("RegSettingTextOptionsConfig","VALUE_ID"),valIds.toArray(),8));
			}
			
			while(iter.hasNext()){
				Row r = (Row)iter.next();
				itemsText.add(rb.getString((String) r.get("VAL_TEXT")));
			}
			// Type 9 discards the PRIORITY order in favour of locale collation of the localized
			// texts, while type 10 keeps the PRIORITY order.
			if(compId == 9){
				// Perform alphabetical sorting
				String[] splitArr = gpoRegSettingChildTableName.split("_");
				// The child table name must contain at least three "_"-separated parts; the second
				// and third become the language and country of the collation locale, and fewer
				// parts throw ArrayIndexOutOfBoundsException.
				Locale language = new Locale(splitArr[1], splitArr[2]);
				Collator collator = Collator.getInstance(language);
				Collections.sort(itemsText, collator);
			}
			// Add the final received order of items list
			json.put("items",FcJSONUtility.listToJSONArray(itemsText));
			
			return json;
		}
		else if(compId == 8){
			JSONObject json = new JSONObject();
			long maxLen = 1023,maxStrings = 0;
			// Select Max length and max strings from the RegSettingMultiTextCompDetails table for the corresponding VAL_NAME_ID
			Iterator iter = dataObj.getRows("RegSettingMultiTextCompDetails",
					new Criteria(Column.getColumn("RegSettingMultiTextCompDetails","VAL_NAME_ID"), valNameId, 0));
			if(iter.hasNext()){
				Row r = (Row)iter.next();
				maxLen = ((Long)r.get("MAX_LENGTH"));
				maxStrings = ((Long)r.get("MAX_STRINGS"));
				
			}
			
			json.put("maxLen",maxLen);
			json.put("maxStrings",maxStrings);
			json.put("valNameId",valNameId);
			json.put("compId",compId);
			if(curState == 1){
				// Use the current value as the default value
				// This will be an arraylist of multiple strings
				ArrayList strList =(ArrayList) ((Properties)allRegSettingProps.get(valNameId)).get("curVal");
				String str = "";
				// Joins the strings with a literal backslash and "n" (two characters), not a
				// newline, and adds no separator after the last entry; an empty list gives "".
				for(int z = 0; z < strList.size(); z++){
					if(z+1 == strList.size()){
						str += strList.get(z);
					}
					else{
						str += strList.get(z)+"\\n";
					}
				}
				
				json.put("defText",str);
			}
			else{
				json.put("defText","");
			}
			
			return json;
		}
		else if(compId == 6){
			JSONObject json = new JSONObject();
			// Assumes exactly one mapping and config row; with none, r is null and the next get()
			// throws.
			Row r = dataObj.getRow("RegSettingRangeCompMapping",
					new Criteria(Column.getColumn("RegSettingRangeCompMapping","VAL_NAME_ID"), valNameId, 0));
			Long configId = (Long) r.get("CONFIG_ID");
			r = dataObj.getRow("RegSettingRangeComponentConfig",
					new Criteria(Column.getColumn("RegSettingRangeComponentConfig","CONFIG_ID"), configId, 0));
			json.put("minValue",(Object)r.get("MIN_VALUE"));
			json.put("maxValue",(Object)r.get("MAX_VALUE"));
			json.put("isSpinVisible",(Object)r.get("IS_SPIN_VISIBLE"));
			json.put("spinStep",(Object)r.get("SPIN_STEP"));
			json.put("valNameId",valNameId);
			json.put("compId",compId);
			if(curState == 1){
				// The current value is stored as a decimal string; a non-numeric one throws
				// NumberFormatException.
				json.put("defaultValue",Long.valueOf((String)((Properties)allRegSettingProps.get(valNameId)).get("curVal")));
			}
			else{
				json.put("defaultValue",(Object)r.get("DEFAULT_VALUE"));
			}
			return json;
		}
		else if(compId == 5){
			JSONObject json = new JSONObject();
			boolean isChecked =false;
			json.put("valNameId",valNameId);
			json.put("compId",compId);
			if(curState == 1){
				// Use the current value as the default value
				isChecked = Boolean.parseBoolean((String) ((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
			}
			else{
				Iterator iter = dataObj.getRows("RegSettingCheckBoxCompDetails",
						new Criteria(Column.getColumn("RegSettingCheckBoxCompDetails","VAL_NAME_ID"), valNameId, 0));
				if(iter.hasNext()){
					Row r = (Row)iter.next();
					// Used only when the state is not current; with no details row the box stays
					// unchecked.
					isChecked = ((Boolean)r.get("IS_DEFAULT_CHECKED"));
					
				}
				
			}
			json.put("isChecked",isChecked);
			return json;
		}
		else if(compId == 3 || compId == 4){
			/*
			 * To get the default selected text and target value id for this policy
			 */
			// defValueId ==> target value id
			long defValueId = -1;
			// Prompt text used when no item matches the current value or the default.
			String defSelectedTxt = rb.getString("admp.admin.custom_settgs.naming_formt.attribvalue_select");
			// curVal ==> target value
			String curVal = "";
			if(curState == 1){
				// Use the current value as the default value
				curVal = (String)((Properties)allRegSettingProps.get(valNameId)).get("curVal");
			}
			JSONObject json = new JSONObject();
			
		    // Get the default value id from RegSettingListValMapping table
			Criteria crit = new Criteria(Column.getColumn("RegSettingListValMapping","VAL_NAME_ID"), valNameId, 0);
			// Only one row is expected to carry IS_DEFAULT; if several do, the first returned
			// wins, and if none do, defValueId stays -1.
			crit = crit.and(new Criteria(Column.getColumn("RegSettingListValMapping","IS_DEFAULT"), true, 0));
		    // Select the rows having the corresponding VAL_NAME_ID having IS_DEFAULT = 1, so, ideally, only one item can be obtained here (default value id)
		    Iterator iter = dataObj.getRows("RegSettingListValMapping", crit);
		    
		    
		    if(iter.hasNext()){
			    Row r = (Row)iter.next();
			    defValueId = (Long) r.get("VALUE_ID");
		    }
			
			// Get all the rows corresponding to the current VAL_NAME_ID from the RegSettingListValMapping table
			iter = dataObj.getRows("RegSettingListValMapping",
					new Criteria(Column.getColumn("RegSettingListValMapping", "VAL_NAME_ID"), valNameId, 0));
			ArrayList valIds = new ArrayList();
			
			
			while(iter.hasNext()){
				Row r = (Row)iter.next();
				valIds.add(r.get("VALUE_ID"));
			}
			// Now, valIds contains all VALUE_IDs for a specific VAL_NAME_ID
			
			ArrayList<String> itemsText = new ArrayList<String>();
			if(compId == 3){
				// Order will be alphabatic
				iter = dataObj.getRows("RegSettingListValConfig",new Criteria(Column.getColumn("RegSettingListValConfig","VALUE_ID"), valIds.toArray(), 8));
				while(iter.hasNext()){
					Row r = (Row)iter.next();
					itemsText.add(rb.getString((String) r.get("VAL_TEXT")));
				}
				String[] splitArr = gpoRegSettingChildTableName.split("_");
				Locale language = new Locale(splitArr[1], splitArr[2]);
				Collator collator = Collator.getInstance(language);
				Collections.sort(itemsText, collator);
				Row r;
				
				// We have order of items, let's update defValueId
				if(!(curState == 1 || defValueId == -1)){
					crit = new Criteria(Column.getColumn("RegSettingListValConfig", "VALUE_ID"), defValueId, 0);
				    iter = dataObj.getRows("RegSettingListValConfig", crit);
				    // Assumes the default VALUE_ID has a config row; with none, next() throws
				    // NoSuchElementException.
				    r = (Row) iter.next();
				    int priority = (Integer) r.get("PRIORITY");
				    // Remember, UI to DB mapping is 1 to N and not 0 to N-1
				    priority--;
				    String defaultLangText = itemsText.get(priority);
				    
				    iter = dataObj.getRows("RegSettingListValConfig",new Criteria(Column.getColumn("RegSettingListValConfig","VALUE_ID"), valIds.toArray(), 8));
					while(iter.hasNext()){
						r = (Row)iter.next();
						if(collator.compare(defaultLangText,rb.getString((String) r.get("VAL_TEXT"))) == 0){
							// This is the same text
							defValueId = (Long) r.get("VALUE_ID");
							break;
						}
						
					}
					
				}
			}
			
			
			// Get the value text, priority and value from the RegSettingListValConfig table
			iter = dataObj.getRows("RegSettingListValConfig",new Criteria(Column.getColumn("RegSettingListValConfig","VALUE_ID"), valIds.toArray(), 8));
			
			/*
			 * Key will be the UI position and value will be JSONObject which contains 3 fields (valueId, text and value)
			 */
			Properties priorityProp = new Properties();
			
			while(iter.hasNext()){
				Row r = (Row) iter.next();
				// Example, {"valueId":100,"text":"Option 1","value":"0"}
				JSONObject curItem = new JSONObject();
				curItem.put("valueId",(Object)r.get("VALUE_ID"));
				curItem.put("text",rb.getString((String) r.get("VAL_TEXT")));
				String val = (String) r.get("VALUE");
				curItem.put("value",val);
				
				
				if(compId == 3){
					// Here the list order will be ascending alphabetical
					int position = itemsText.indexOf(rb.getString((String) r.get("VAL_TEXT")));
					if(position == -1){
						System.out.println("Error: "+rb.getString((String) r.get("VAL_TEXT"))+"'s position is returned as -1");
					}
					// Keys are stored as Integer so the 1..N lookup below finds them; position -1
					// from a failed match becomes key 0, which that lookup never reads.
					priorityProp.put(position+1, curItem);
				}
				else{
					// Here the priority field specifies the list order
					priorityProp.put(r.get("PRIORITY"), curItem);
				}
				
				
				
				if(curState == 1){
					// A case-insensitive match against the current value overrides both the
					// default text and the default VALUE_ID; if nothing matches, the "select"
					// prompt text and the stored default stay.
					if(val.equalsIgnoreCase(curVal)){
					    // This is the current value, this is the default selected text
					    // This will also become the default target value id
					    defSelectedTxt = (rb.getString((String) r.get("VAL_TEXT")));
					    defValueId = (Long)r.get("VALUE_ID");
					}
				}
				else{
					// VALUE_ID is boxed as Long, and equals() with the autoboxed long matches only
					// Long values.
					if(r.get("VALUE_ID").equals(defValueId)){
						defSelectedTxt = rb.getString((String) r.get("VAL_TEXT"));
					}
				}
				
			}
			/*
			 * The properties priority prop will now have all the items information of the list keyed by their UI position (1 to N).
			 * Now, we need to convert this to Json array field "items" as follows
			 */
			int count = priorityProp.size();
			JSONArray uiOrderArr = new JSONArray();
			// Items are emitted by UI positions 1..count; if the keys are not exactly 1..N,
			// missing positions add null entries and keys above count are dropped.
			for(int i=1;i<=count;i++){
				uiOrderArr.put(priorityProp.get(Integer.valueOf(i)));
			}
			
			json.put("items", uiOrderArr);
			json.put("valNameId", valNameId);
			json.put("compId", compId);
			json.put("defSelectedTxt", defSelectedTxt);
			json.put("defValueId", defValueId);
			return json;
		}
		else if(compId == 7){
			// For type 7 the value name id doubles as the key into the dynamic value properties.
			long dynaValId = valNameId;
			JSONObject json = new JSONObject();
			json.put("dynaValId", dynaValId);
			json.put("compId", compId);
			json.put("popupType", dynaValPopupType);
			// If the current state of this setting is default, don't give any default values
			json.put("items",new JSONArray());
			if(curState == 1){
				Properties dynaValProps = (Properties) allRegSettingDynaValProps.get(dynaValId);
				ArrayList valNameProps = (ArrayList) dynaValProps.get("curVal");
				JSONArray arr = new JSONArray();
				for(int i=0;i<valNameProps.size();i++){
					Properties curValProp = (Properties)valNameProps.get(i);
					JSONObject curJsonObj = new JSONObject();
					// Popup type 2 carries name/value pairs; other types carry only values.
					if(dynaValPopupType == 2){
						// {"items": [{"valName": "Name1","value": "123"},{"valName": "Name2","value": "Test"}]} 
						curJsonObj.put("valName",curValProp.get("valName"));
					}
					curJsonObj.put("value", curValProp.get("value"));
					arr.put(curJsonObj);
				}
				json.put("items",arr);
				
			}
			return json;
			
		}
		else{
			// Unknown component types give an empty object.
			return new JSONObject();	
		}
	}
	
	/**
	 * Unlike getCompDetails, this always reads current values and returns a single display "val",
	 * except types 7 and 1.
	 */
	static JSONObject getCompDetailsForReport(Properties allRegSettingProps,Properties allRegSettingDynaValProps,long valNameId, int compId, int dynaValPopupType,DataObject dataObj, AdventNetResourceBundle rb) throws Exception {
		JSONObject json = new JSONObject();
		if(compId == 1){
			// It involves just one state
			return json;
		}
		else if(compId == 2 || compId == 9 || compId == 10){
			json.put("val",((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
		}
		else if(compId == 6){
			json.put("val",((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
		}
		else if(compId == 8){
			// This will be an arraylist of multiple strings
			ArrayList strList =(ArrayList) ((Properties)allRegSettingProps.get(valNameId)).get("curVal");
			json.put("val",FcJSONUtility.listToJSONArray(strList));
			
		}
		else if(compId == 5){
			boolean isChecked =false;
			// Use the current value
			isChecked = Boolean.parseBoolean((String) ((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
			if(isChecked){
				// A boolean setting is reported as the localized enabled or disabled text.
				json.put("val",rb.getString("admp.deleg.hdt_deleg.hdd_reports.enabled"));
			}
			else{
				json.put("val",rb.getString("admp.deleg.hdt_deleg.hdd_reports.disabled"));
			}
			
			
		}
		else if(compId == 3 || compId == 4){
			/*
			 * To get the text of the current value for this policy
			 */
			// curVal ==> target value
			String curVal = "";
			
			curVal = (String)((Properties)allRegSettingProps.get(valNameId)).get("curVal");
			
			// Get all the rows corresponding to the current VAL_NAME_ID from the RegSettingListValMapping table
			Criteria crit = new Criteria(Column.getColumn("RegSettingListValMapping","VAL_NAME_ID"), valNameId, 0);
			
		    Iterator iter = dataObj.getRows("RegSettingListValMapping", crit);
		    
			ArrayList valIds = new ArrayList();
			
			
			while(iter.hasNext()){
				Row r = (Row)iter.next();
				valIds.add(r.get("VALUE_ID"));
			}
			// Now, valIds contains all VALUE_IDs for a specific VAL_NAME_ID
			
			// Get the value text and value from the RegSettingListValConfig table
			iter = dataObj.getRows("RegSettingListValConfig",new Criteria(Column.getColumn("RegSettingListValConfig","VALUE_ID"), valIds.toArray(), 8));
			
			while(iter.hasNext()){
				Row r = (Row) iter.next();
				String val = (String) r.get("VALUE");
				
				// If several values match case-insensitively, the last one's text is reported;
				// with no match, "val" is absent.
				if(val.equalsIgnoreCase(curVal)){
				    // This is the current value, report its text
				    json.put("val",rb.getString((String) r.get("VAL_TEXT")));
				}
				
			}

		}
		else if(compId == 7){
			long dynaValId = valNameId;
			json.put("items",new JSONArray());
			// A missing dynamic entry throws NullPointerException here.
			Properties dynaValProps = (Properties) allRegSettingDynaValProps.get(dynaValId);
			ArrayList valNameProps = (ArrayList) dynaValProps.get("curVal");
			JSONArray arr = new JSONArray();
			for(int i=0;i<valNameProps.size();i++){
				Properties curValProp = (Properties)valNameProps.get(i);
				JSONObject curJsonObj = new JSONObject();
				if(dynaValPopupType == 2){
					// {"items": [{"valName": "Name1","value": "123"},{"valName": "Name2","value": "Test"}]} 
					curJsonObj.put("valName",curValProp.get("valName"));
				}
				curJsonObj.put("value", curValProp.get("value"));
				arr.put(curJsonObj);
			}
			json.put("items",arr);
			
		}
		
		// Unknown component types fall through to an empty object.
		return json;
	}
}
