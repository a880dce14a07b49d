/*
 * Static helpers for the admin web client that read and write naming formats, format rules,
 * reference parameters and organization attributes through the persistence layer. They shape the
 * results as combo-box lists, JSON rows or script strings for pages. Most methods run one query,
 * turn stored resource keys into display text through a resource bundle, and catch any exception
 * by printing it, returning null, an empty or partial collection, or a default. The largest path,
 * isDeletableOrgAtrrib, resolves each id through getOrgAttrib and checks usage in form field
 * values and, for departments, in workflow rules and SLAs. It then soft-deletes the ids that are
 * still unused and removes their field value rows.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; an instance carries no state.
 */
public class AdminUtil{

	public AdminUtil(){
	}
	/**
	 * <p>Get the Names format objects.
	 * @return DataObject containing the ADSMFormats rows
	 */
	public static DataObject getFormats()
	{
		// The returned rows are walked by setFormats and setMailAliasFormats through
		// getRows("ADSMFormats").
		return UserMgmtUtil.getFormats();
	}

	/**
	 * Returns FORMAT_VALUE of the first ADSMFormats row whose FORMAT_ID matches, or null when no
	 * row matches or the lookup throws.
	 */
	public static String getFormatValue(Long formatId)
	{
		String value = null;
		try
		{
			Criteria crit = new Criteria(new Column("ADSMFormats","FORMAT_ID"),formatId,QueryConstants.EQUAL);
			DataObject obj = (DataObject)CommonUtil.getPersistence().get("ADSMFormats",crit);
			if(!obj.isEmpty()){
				Row r = (Row)obj.getFirstRow("ADSMFormats");
				value = (String)r.get("FORMAT_VALUE");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Returns the raw column value without translating it through a bundle, or null when neither
	 * table has a matching row.
	 */
	public static String getFormatDisplayName(Long formatId){
		String value = null;
		try {
			Criteria crit = new Criteria(new Column("ADSMFormats","FORMAT_ID"),formatId,QueryConstants.EQUAL);
			DataObject obj = (DataObject)CommonUtil.getPersistence().get("ADSMFormats",crit);
			if(!obj.isEmpty()){
				Row r = (Row)obj.getFirstRow("ADSMFormats");
				value = (String)r.get("FORMAT_DISPLAY_NAME");
			}
			// The fallback runs both when no format row exists and when the format row's display
			// name column is null; it then reads RULE_NAME from the ADSMFormatRules row carrying
			// the same FORMAT_ID.
			if (value == null) {
				crit = new Criteria(new Column("ADSMFormatRules","FORMAT_ID"),formatId,QueryConstants.EQUAL);
				obj = (DataObject)CommonUtil.getPersistence().get("ADSMFormatRules",crit);
				if(!obj.isEmpty()){
					Row r = (Row)obj.getFirstRow("ADSMFormatRules");
					value = (String)r.get("RULE_NAME");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Matches ruleId against the FORMAT_ID column of ADSMFormatRules, the same column the fallback
	 * in getFormatDisplayName uses, and returns that row's RULE_NAME or null.
	 */
	public static String getRuleDisplayName(Long ruleId){
		String value = null;
		try {
			Criteria crit = new Criteria(new Column("ADSMFormatRules","FORMAT_ID"),ruleId,QueryConstants.EQUAL);
			DataObject obj = (DataObject)CommonUtil.getPersistence().get("ADSMFormatRules",crit);
			if(!obj.isEmpty()){
				Row r = (Row)obj.getFirstRow("ADSMFormatRules");
				value = (String)r.get("RULE_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * <p>Set the Names formats and format rules used to fill the combo boxes.
	 * @param props HashMap to fill the combo box.
	 * @param request request whose locale is used for the display names.
	 */
	public static void setFormatsAndRules(HashMap props, HttpServletRequest request)
	{
		// The request locale selects the bundle used by FormatClientUtil to build display names
		// for both the formats and the rules.
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		try
		{
			ArrayList displayList = new ArrayList();
			ArrayList valueList = new ArrayList();
			// The lists put into props are the ones stored in the returned table under displayList
			// and valueList; the empty lists created just above are replaced, not filled.
			Hashtable  formatHash = FormatClientUtil.getNamingFormats(rb);
			displayList  = (ArrayList)formatHash.get("displayList");
			valueList  = (ArrayList)formatHash.get("valueList");
			// The keys formats and formatValues are shared with setFormats and
			// setMailAliasFormats, so a page reading props works with whichever method filled it.
			props.put("formats",displayList);
			props.put("formatValues",valueList);

			displayList = new ArrayList();
			valueList = new ArrayList();
			// If the rule lookup throws, the format entries already placed in props stay there and
			// only the rule keys are missing.
			Hashtable  ruleHash = FormatClientUtil.getNamingFormatRules(rb);
			displayList  = (ArrayList)ruleHash.get("displayList");
			valueList  = (ArrayList)ruleHash.get("valueList");
			props.put("rules",displayList);
			props.put("ruleValues",valueList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * <p>Set the Names format objects, preceded by a "select format" entry.
	 * @param props HashMap to fill the combo box.
	 * @param request request whose locale is used for the display names.
	 */
	public static void setFormats(HashMap props, HttpServletRequest request)
	{
		// Index 0 of both lists is a placeholder: the localized select-format label paired with
		// the value "--". Each format row then adds its translated display name and its FORMAT_ID,
		// so two format rows give lists of size three.
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		try
		{
			ArrayList displayList = new ArrayList();
			ArrayList valueList = new ArrayList();
			String element= rb.getString("admp.common.text.select_format");
			displayList.add(element);
			valueList.add("--");
			DataObject obj = getFormats();
			Iterator it = obj.getRows("ADSMFormats");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				// FORMAT_DISPLAY_NAME holds a resource key, which is translated here; the value
				// list keeps the Long id rather than the text.
				String elt=rb.getString((String)(r.get("FORMAT_DISPLAY_NAME")));
				displayList.add(elt);
				valueList.add(r.get("FORMAT_ID"));
			}
			// props is written only after every row is read, so a failure inside the loop leaves
			// props without the format keys.
			props.put("formats",displayList);
			props.put("formatValues",valueList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * <P>Set the Names format objects for MailAlias. Formats containing
	 * logonName are moved to the front of the list.
	 */
	private static void setMailAliasFormats(HashMap props)
	{
		// Uses the bundle returned by getBundle() with no argument, not a request locale, and adds
		// no placeholder entry.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try
		{
			ArrayList displayList = new ArrayList();
			ArrayList valueList = new ArrayList();
			DataObject obj = getFormats();
			Iterator it = obj.getRows("ADSMFormats");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				String formatValue = (String) r.get("FORMAT_VALUE");
				Long formatId = (Long) r.get("FORMAT_ID");
				// Each matching format is inserted at index 0, so matching formats end up ahead of
				// the others and in reverse reading order. For example, rows A (logonName), B, C
				// (logonName) give [C, A, B]. A null FORMAT_VALUE throws here, is caught below,
				// and leaves props unchanged.
				if(formatValue.indexOf("logonName") != -1)
				{
					String elt=rb.getString((String)(r.get("FORMAT_DISPLAY_NAME")));
					displayList.add(0,elt);
					valueList.add(0,formatId);
				}
				else
				{
					String elt=rb.getString((String)(r.get("FORMAT_DISPLAY_NAME")));
					displayList.add(elt);
					valueList.add(formatId);
				}
			}
			props.put("formats",displayList);
			props.put("formatValues",valueList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	*<P> setRefValue() stores the value of the reference parameter, adding the row if it does not exist yet.
	*<P> getRefValue() returns the value of the reference parameter.
	*@param refParam: name of the reference parameter
	*@param refValue: value to store
	*
	*/
	public static void setRefValue(String refParam, Boolean refValue)
	{
		// Acts as an upsert keyed by REF_PARAM_NAME, storing the Boolean as its string form "true"
		// or "false". A null refValue throws at toString and is caught, so nothing is stored.
		try
		{
			Column col = new Column("ADSMRefParameters","REF_PARAM_NAME");
			Criteria criteria = new Criteria(col, refParam, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMRefParameters", criteria);
			// No existing row means a new one is added; otherwise only the first matching row is
			// changed.
			if(dataObject.isEmpty())
			{
				Row row = new Row("ADSMRefParameters");
				row.set("REF_PARAM_NAME", refParam);
				row.set("REF_PARAM_VALUE", refValue.toString());
				dataObject.addRow(row);
				// Writes go through getPersistence(), while getRefValue reads through
				// getCachedPersistence().
				CommonUtil.getPersistence().add(dataObject);
			}
			else
			{
				Row row = dataObject.getFirstRow("ADSMRefParameters");
				row.set("REF_PARAM_VALUE", refValue.toString());
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the parameter has no row or the lookup fails.
	 */
	public static Boolean getRefValue(String refParam)
	{
		Boolean refValue = false;;
		try
		{
			Column col = new Column("ADSMRefParameters","REF_PARAM_NAME");
			Criteria criteria = new Criteria(col, refParam, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMRefParameters", criteria);
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("ADSMRefParameters");
				// Boolean.valueOf yields true only for the text "true" in any letter case; any
				// other stored text, or null, reads as false.
				refValue =  Boolean.valueOf((String)row.get("REF_PARAM_VALUE"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return refValue;
	}
    /**
     * This method returns the Organization attribute List.
     */
   public static JSONArray getOrgAttributes(Criteria crit,int startIndex,int numOfObjects,AdventNetResourceBundle rb){
    	// Returns one page of attributes matching the caller's criteria. Rows are sorted ascending
    	// by the stored name key and limited by the Range built from startIndex and numOfObjects.
    	// The sort uses the raw key, so the translated names may not appear alphabetically in the
    	// page's language. If a row fails mid-loop, the entries built so far are still returned.
    	JSONArray orgAttribList = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOrgAttributes"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn("ADSMOrgAttributes", "ORG_ATTRIB_NAME", true));
            query.setRange(new Range(startIndex,numOfObjects));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ADSMOrgAttributes");
                while(it.hasNext()) {
                    Row r = (Row)(it.next());
                    JSONObject orgAttrib = new JSONObject();
                    Long orgAttribId = (Long)r.get("ORG_ATTRIB_ID");
                    // uniqueId and chkBoxId both carry ORG_ATTRIB_ID, so the checkbox of a row and
                    // its identity share one value.
                    orgAttrib.put("uniqueId",orgAttribId);
                    orgAttrib.put("chkBoxId",orgAttribId);
                    orgAttrib.put("orgAttribName",rb.getString((String)r.get("ORG_ATTRIB_NAME")));
                    orgAttribList.put(orgAttrib);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return orgAttribList;
    }

	/**
	 * To get the Combo Attributes from the DB
	 * @param attribType organization attribute type
	 * @return the non-deleted attributes of the given type, sorted by name
	 */
	public static DataObject comboAttribs(String attribType)
    {
        // A null domain means no DOMAIN_NAME filter is added.
        return AdminUtil.comboAttribs(attribType, null);
    }
	public static DataObject comboAttribs(String attribType, String domainName)
	{
		DataObject obj = null;
        String tableName = "ADSMOrgAttributes";
		try
		{
			Criteria crit = new Criteria(new Column(tableName, "ORG_ATTRIB_TYPE"), attribType, QueryConstants.EQUAL);
			// Rows soft-deleted by isDeletableOrgAtrrib carry IS_DELETED "TRUE" and are therefore
			// left out.
			crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), "FALSE", QueryConstants.EQUAL));
            if(domainName != null) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            }
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			query.setCriteria(crit);
            query.addSortColumn(new SortColumn(tableName, "ORG_ATTRIB_NAME", true));
            query.addSelectColumn(new Column(tableName,"*"));
			// On failure obj stays null, which callers such as getComboString then meet at getRows
			// and handle in their own catch.
			obj = CommonUtil.getPersistence().get(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Builds a comma-separated string of double-quoted tokens: "dummy" first, then for each
	 * attribute its list position and its escaped translated name. For example, names Sales and HR
	 * give "dummy","0","Sales","1","HR". The position counts within the sorted list and is not
	 * ORG_ATTRIB_ID.
	 */
	public static String getComboString(String attribType,AdventNetResourceBundle rb)
	{
		StringBuffer buffer = new StringBuffer();
		ArrayList<String> comboList = new ArrayList<String>();
		try
		{
			DataObject dataObject = comboAttribs(attribType);
			Iterator it = dataObject.getRows("ADSMOrgAttributes");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				comboList.add(rb.getString((String)r.get("ORG_ATTRIB_NAME")));
			}
			// "dummy" is appended only after every row is read, so a failure while reading or
			// translating rows returns an empty string.
			buffer.append("\"dummy\"");
			for(int i=0;i<comboList.size(); i++)
			{
				String value = comboList.get(i);
				buffer.append(",\"" +i+ "\",\"" + ClientUtil.scriptEscape(value) + "\"");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return buffer.toString();
	}

	/**
	 * attribID is compared as a string against ORG_ATTRIB_ID, and only the first row is used. An
	 * unknown id yields an empty table.
	 */
	public static Hashtable getOrgAttrib(String attribID,AdventNetResourceBundle rb)
    {
        Hashtable hash = new Hashtable();
        try
		{
			Table table = new Table("ADSMOrgAttributes");
			Criteria crit = new Criteria(new Column("ADSMOrgAttributes","ORG_ATTRIB_ID"), attribID,QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(table);
            query.setCriteria(crit);
            query.addSelectColumn(new Column("ADSMOrgAttributes","*"));
            query.addSortColumn(new SortColumn("ADSMOrgAttributes","ORG_ATTRIB_NAME", true));
			DataObject object = CommonUtil.getPersistence().get(query);
			Iterator it = object.getRows("ADSMOrgAttributes");
			if(it.hasNext())
			{
				Row r = (Row)it.next();
				hash.put("ORG_ATTRIB_TYPE",r.get("ORG_ATTRIB_TYPE"));
				// ORG_ATTRIB_KEY keeps the raw resource key, while ORG_ATTRIB_NAME holds its
				// translation; the department checks below need the raw key.
				hash.put("ORG_ATTRIB_KEY",r.get("ORG_ATTRIB_NAME"));
				hash.put("ORG_ATTRIB_NAME",rb.getString((String)r.get("ORG_ATTRIB_NAME")));
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
        return hash;
	}
    /**
     * Returns a map whose attribDetails entry maps each in-use attribute's translated name to
     * category-to-names text. For example, {"Sales": {"User Creation": "New User, Modify"}}.
     * deletedIds lists the ids that were marked deleted. type holds the value last assigned to
     * type, from the last id read or from the last in-use row handled.
     */
    public static HashMap<String,Object> isDeletableOrgAtrrib(String [] attribID, AdventNetResourceBundle rb) {
     HashMap<String,HashMap> attribDetails = new HashMap<String,HashMap>();
     // UNIQUE_IDs of selected field value rows; the final delete keeps these rows.
     ArrayList<Long> cantDeleteUniqueIdList = new ArrayList<Long>();
     // Starts with every requested id and removes each one found in use. Whatever is left is
     // soft-deleted at the end, so an id stays here unless some usage check removes it or the checks fail.
     ArrayList<String> deletableAttribsIdList = new ArrayList<String>(Arrays.asList(attribID));
     // Maps "TYPE_translatedName" to the attribute id, for example "DEPT_Sales" to 12, so usage
     // rows that only carry type and name can be traced back to an id. Two ids with the same type
     // and translation share a key, and the later one wins.
     Hashtable<String,Long> orgAttribIdMapping = new Hashtable<String,Long>();
     // Holds the raw resource keys of the DEPT attributes, which the workflow tables store in
     // SERVER_VALUE.
     List<String> deptList = new ArrayList<String>(attribID.length);
     String type = "";
     // Records whether the soft-delete update ran, so the catch empties the result only when
     // nothing was marked.
     boolean attribsUpdated = false;
        try {
         Criteria crit=null;
            for(int i=0;i<attribID.length;i++){
             Hashtable attrib = getOrgAttrib(attribID[i],rb);
             // For an unknown id, getOrgAttrib returns an empty table, type is null, and equals
             // throws; the outer catch then empties deletedIds.
             type=(String)attrib.get("ORG_ATTRIB_TYPE");
                String value = (String)attrib.get("ORG_ATTRIB_NAME");

                if(type.equals("DEPT")){
                 deptList.add((String)attrib.get("ORG_ATTRIB_KEY"));
                }
                orgAttribIdMapping.put(type+"_"+value,Long.parseLong(attribID[i]));

                // Field values are matched on COL_NAME equal to the type and VALUE equal to the
                // translated name; the per-id criteria are OR-ed together.
                Criteria crit1 = new Criteria(Column.getColumn("FcOrgAttributeVals","COL_NAME"),type,QueryConstants.EQUAL);
                crit1 =  crit1.and(new Criteria(Column.getColumn("FcOrgAttributeVals","VALUE"),value,QueryConstants.EQUAL,true));
                if(crit!=null){
                  crit = crit.or(crit1);
                }else{
                  crit = crit1;
                }
            }

            // The clone is taken before IS_SELECTED is added, so deleteCrit matches every field
            // value row of the requested attributes. An empty attribID array leaves crit null, so
            // clone throws and the catch empties the result.
            Criteria deleteCrit = (Criteria)crit.clone();
                crit = crit.and(new Criteria(Column.getColumn("FcOrgAttributeVals","IS_SELECTED"),true,QueryConstants.EQUAL));
                // Only value rows marked as selected count as usage.
                DataObject object= CommonUtil.getPersistence().get("FcOrgAttributeVals",crit);
                if(!object.isEmpty()){
                
                    Iterator it = object.getRows("FcOrgAttributeVals");
                    while(it.hasNext()){
                        Row r= (Row)it.next();
                        type=(String)r.get("COL_NAME");
                        String value =(String)r.get("VALUE");
                        // Each selected row removes its attribute id from the deletable list;
                        // List.remove compares strings and drops the first equal entry.
                        String orgAttribId = Long.toString(orgAttribIdMapping.get(type+"_"+value));
                        deletableAttribsIdList.remove(orgAttribId);
						cantDeleteUniqueIdList.add((Long)r.get("UNIQUE_ID"));
                        // Walks from the layout down through tab, sub-tab group, sub-tab and field
                        // group to the field, and also joins the template category. The layout and
                        // category names that own the field then describe the usage.
                        SelectQuery queryLayout = new SelectQueryImpl(Table.getTable("FcLayout"));
                            queryLayout.addSelectColumn(Column.getColumn("FcLayout","TEMPLATE_CATEGORY_ID"));
                            queryLayout.addSelectColumn(Column.getColumn("FcLayout","LAYOUT_NAME"));
                            queryLayout.addSelectColumn(Column.getColumn("FcLayout","LAYOUT_ID"));
                            queryLayout.addJoin(new Join("FcLayout","FcLayoutTab",new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"},Join.INNER_JOIN));
                            queryLayout.addJoin(new Join("FcLayoutTab","FcLayoutSubTabGroup",new String[]{"TAB_ID"},new String[]{"TAB_ID"},Join.INNER_JOIN));
                            queryLayout.addJoin(new Join("FcLayoutSubTabGroup","FcLayoutSubTab",new String[]{"SUB_TAB_GROUP_ID"},new String[]{"SUB_TAB_GROUP_ID"},Join.INNER_JOIN));
                            queryLayout.addJoin(new Join("FcLayoutSubTab","FcLayoutFieldGroups",new String[]{"SUB_TAB_ID"},new String[]{"SUB_TAB_ID"},Join.INNER_JOIN));
                            queryLayout.addJoin(new Join("FcLayoutFieldGroups","FcLayoutFields",new String[]{"FIELD_GROUP_ID"},new String[]{"FIELD_GROUP_ID"},Join.INNER_JOIN));
                            queryLayout.addJoin(new Join("FcLayout","FcTemplateCategory",new String[]{"TEMPLATE_CATEGORY_ID"},new String[]{"TEMPLATE_CATEGORY_ID"},Join.INNER_JOIN));
                            queryLayout.addSelectColumn(Column.getColumn("FcTemplateCategory","TEMPLATE_CATEGORY_NAME"));
                            queryLayout.addSelectColumn(Column.getColumn("FcTemplateCategory","TEMPLATE_CATEGORY_ID"));
                        Criteria layoutCrit = new Criteria(Column.getColumn("FcLayoutFields","LAYOUT_FIELD_ID"),(Long)r.get("LAYOUT_FIELD_ID"),QueryConstants.EQUAL);
                        queryLayout.setCriteria(layoutCrit);
                        DataObject tempDetailsObj= CommonUtil.getPersistence().get(queryLayout);
                        // The first joined row of each table supplies the layout name and the
                        // category name.
                        Row r1=tempDetailsObj.getRow("FcLayout");
                        Row r2=tempDetailsObj.getRow("FcTemplateCategory");
                        String layoutName = (String)r1.get("LAYOUT_NAME");
                        String layoutCategory = rb.getString((String)r2.get("TEMPLATE_CATEGORY_NAME"));

                        // Merges into the attribute's existing entry: earlier categories are
                        // copied over, and names under the same category are joined with ", ".
                        HashMap<String, String> existingAttribDetail = attribDetails.get(value);
                        HashMap layoutDetail = new HashMap();
                        if(existingAttribDetail != null) {
                            layoutDetail.putAll(existingAttribDetail);
                            String existingCategoryLayoutNames = existingAttribDetail.get(layoutCategory);

                            if(existingCategoryLayoutNames != null) {
                                layoutName = existingCategoryLayoutNames +", "+ layoutName;
                            }
                        }
                        layoutDetail.put(layoutCategory, layoutName);
                        attribDetails.put(value, layoutDetail);
                    }
                }

                // if the dept attribute is checked the workflow rule, or SLA need to be checked. Once it is being used remove from deletable attribs
                if(!deptList.isEmpty()){
                    //deletable department(s) for rule
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));

                    query.addJoin(new Join("ADSMWorkflowRule","WFRuleConditionDetails",new String[]{"RULE_ID"},new String[]{"RULE_ID"},Join.LEFT_JOIN));
                    query.addJoin(new Join("WFRuleConditionDetails","WFRuleConditionInputDetails",new String[]{"RULE_FIELD_ID"},new String[]{"RULE_FIELD_ID"},Join.LEFT_JOIN));
                    query.addJoin(new Join("WFRuleConditionInputDetails","WFRuleConditionMultipleInputs",new String[]{"RULE_FIELD_SINGLE_INPUT_ID"},new String[]{"RULE_FIELD_SINGLE_INPUT_ID"},Join.LEFT_JOIN));

                    crit=new Criteria(Column.getColumn("WFRuleConditionDetails","FIELD_ID"), 6l, QueryConstants.EQUAL);            // get rules having a condition on the dept field
                    crit = crit.and(Column.getColumn("WFRuleConditionMultipleInputs","SERVER_VALUE"),deptList.toArray(), QueryConstants.IN);  // dept value should be any one of the depts to be deleted

                    query.setCriteria(crit);
                    query.addSelectColumn(Column.getColumn("ADSMWorkflowRule","RULE_ID"));
                    query.addSelectColumn(Column.getColumn("ADSMWorkflowRule","RULE_NAME"));
                    query.addSelectColumn(Column.getColumn("WFRuleConditionMultipleInputs","RULE_FIELD_MULTIPLE_INPUT_ID"));
                    query.addSelectColumn(Column.getColumn("WFRuleConditionMultipleInputs","SERVER_VALUE"));

					// The rule query runs on its own connection, which DBUtil closes in finally
					// whether or not it succeeds.
					Connection conn = null;
			        DataSet dataSet = null;
					try {
						RelationalAPI api = RelationalAPI.getInstance();
						conn = api.getConnection();
						dataSet = api.executeQuery(query, conn);
						while(dataSet.next()) {
							// The category label and the rule name are both translated through the
							// bundle.
							String category = rb.getString("admp.workflow.layout.tilename_assigningrule");
							String ruleName = rb.getString(dataSet.getAsString("RULE_NAME"));
							// SERVER_VALUE is a raw department key; translating it produces the
							// display name under which orgAttribIdMapping and attribDetails store
							// the attribute.
							String deptName = rb.getString(dataSet.getAsString("SERVER_VALUE"));

							// The key is built from type, the value last assigned above, plus the
							// translated department name, in the same form used to fill
							// orgAttribIdMapping.
							deletableAttribsIdList.remove(orgAttribIdMapping.get(type+"_"+deptName).toString());

							HashMap<String, String> existingAttribDetail = attribDetails.get(deptName);
							HashMap<String, String> layoutDetail = new HashMap<String, String>();

							if(existingAttribDetail != null) {
								layoutDetail.putAll(existingAttribDetail);
								String existingCategoryLayoutNames = existingAttribDetail.get(category);

								if(existingCategoryLayoutNames != null) {
									ruleName = existingCategoryLayoutNames +", "+ ruleName;
								}
							}
							layoutDetail.put(category, ruleName);
							attribDetails.put(deptName, layoutDetail);
						}
					} catch(SQLException | QueryConstructionException  e) {
						// Only these two exception types are printed here, and the method goes on,
						// so ids this check did not remove stay deletable.
						e.printStackTrace();
					} finally {
						DBUtil.closeDataSetAndConnection(dataSet, conn);
					}


                    //deletable department(s) for sla

                    query = new SelectQueryImpl(Table.getTable("ADSMWorkflowSLA"));

                    query.addJoin(new Join("ADSMWorkflowSLA","WFSLAConditionDetails",new String[]{"SLA_ID"},new String[]{"SLA_ID"},Join.LEFT_JOIN));
                    query.addJoin(new Join("WFSLAConditionDetails","WFSLAConditionInputDetails",new String[]{"SLA_FIELD_ID"},new String[]{"SLA_FIELD_ID"},Join.LEFT_JOIN));
                    query.addJoin(new Join("WFSLAConditionInputDetails","WFSLAConditionMultipleInputs",new String[]{"SLA_FIELD_SINGLE_INPUT_ID"},new String[]{"SLA_FIELD_SINGLE_INPUT_ID"},Join.LEFT_JOIN));

                    // The SLA check repeats the rule check over the SLA condition tables, with its
                    // own translated category label.
                    crit=new Criteria(Column.getColumn("WFSLAConditionDetails","FIELD_ID"), 8l, QueryConstants.EQUAL);            // get SLAs having a condition on the dept field
                    crit = crit.and(Column.getColumn("WFSLAConditionMultipleInputs","SERVER_VALUE"),deptList.toArray(), QueryConstants.IN);  // dept value should be any one of the depts to be deleted

                    query.setCriteria(crit);
                    query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA","SLA_ID"));
                    query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA","SLA_NAME"));
                    query.addSelectColumn(Column.getColumn("WFSLAConditionMultipleInputs","SLA_FIELD_MULTIPLE_INPUT_ID"));
                    query.addSelectColumn(Column.getColumn("WFSLAConditionMultipleInputs","SERVER_VALUE"));

					// Both variables are reset so the finally of this block closes only the SLA
					// query's data set and connection.
					conn = null;
			        dataSet = null;
					try {
						RelationalAPI api = RelationalAPI.getInstance();
						conn = api.getConnection();
						dataSet = api.executeQuery(query, conn);
						while(dataSet.next()) {
							String category = rb.getString("admp.workflow.layout.tilename_sla");
							String slaName = rb.getString(dataSet.getAsString("SLA_NAME"));
							String deptName = rb.getString(dataSet.getAsString("SERVER_VALUE"));

							deletableAttribsIdList.remove(orgAttribIdMapping.get(type+"_"+deptName).toString());

							HashMap<String, String> existingAttribDetail = attribDetails.get(deptName);
							HashMap<String, String> layoutDetail = new HashMap<String, String>();

							if(existingAttribDetail != null) {
								layoutDetail.putAll(existingAttribDetail);
								String existingCategoryLayoutNames = existingAttribDetail.get(category);

								if(existingCategoryLayoutNames != null) {
									slaName = existingCategoryLayoutNames +", "+ slaName;
								}
							}
							layoutDetail.put(category, slaName);
							attribDetails.put(deptName, layoutDetail);
						}
					} catch(SQLException | QueryConstructionException  e) {
						e.printStackTrace();
					} finally {
						DBUtil.closeDataSetAndConnection(dataSet, conn);
					}
                }

                //mark the deletable attribs as deleted and remove their unused field values
                if(deletableAttribsIdList.size()!=0){
                    // The surviving ids are still strings and are matched with IN against
                    // ORG_ATTRIB_ID.
                    Criteria updateADSMCriteria = new Criteria(Column.getColumn("ADSMOrgAttributes","ORG_ATTRIB_ID"),deletableAttribsIdList.toArray(new String[deletableAttribsIdList.size()]), QueryConstants.IN);
                    UpdateQuery updateQuery = new UpdateQueryImpl("ADSMOrgAttributes");
                            updateQuery.setCriteria(updateADSMCriteria);
                            // Marks the rows with IS_DELETED "TRUE" instead of removing them;
                            // comboAttribs filters on "FALSE", so marked rows drop out of the
                            // combos.
                            updateQuery.setUpdateColumn("IS_DELETED","TRUE");
                        CommonUtil.getPersistence().update(updateQuery);
                        // Set right after the update, so a failure in the later delete still
                        // reports these ids as deleted.
                        attribsUpdated = true;

						Criteria delFcCriteria1 = new Criteria(Column.getColumn("FcOrgAttributeVals","UNIQUE_ID"),cantDeleteUniqueIdList.toArray(new Long[cantDeleteUniqueIdList.size()]), QueryConstants.NOT_IN);
						// deleteCrit still covers every requested attribute, so unselected value
						// rows go for in-use attributes too; only the selected rows listed by
						// UNIQUE_ID remain.
						deleteCrit = deleteCrit.and(delFcCriteria1);

						CommonUtil.getPersistence().delete(deleteCrit);

                }
        }catch(Exception e){
            e.printStackTrace();
            // A failure before the update empties deletedIds, so callers see no deleted ids when
            // nothing was marked.
            if(!attribsUpdated){
                deletableAttribsIdList.clear();
            }
        }
         // Built outside the try, so the map is returned even after a failure, holding whatever
         // details and ids had been gathered.
         final HashMap<String,Object> returnValues = new HashMap<String,Object>();
         returnValues.put("attribDetails",attribDetails);
         returnValues.put("deletedIds",deletableAttribsIdList);
         returnValues.put("type",type);
        return returnValues;
    }

}
