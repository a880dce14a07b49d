/*
 * Holds one group-selection input and turns it into database criteria or an LDAP filter that match
 * on group membership. init or fillMgmtRuleValue builds the AdmpInput and copies its value and
 * name from it, taking the value from the option labelled DN_STRING when the input is multiple.
 * The criteria and LDAP methods then read those fields. Group ids are resolved first through
 * ObjectUVHCache and then through ADSMGroupGeneralDetails rows. andMemberOfCount grows with each
 * AND-combined criterion, so the number and order of getCriteria calls on one instance decide
 * which memberOf aliases are produced.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RFSelectGroup extends Component {

	/**
	 * Group reference used in lookups and filters. A single input supplies its value, and a
	 * multiple input supplies its DN_STRING option. It stays as it was if no option carries that
	 * label.
	 */
	String value = "";
	/**
	 * Set only for a single input. The three-argument getCriteria compares the column against it.
	 */
	String name = "";
	/**
	 * Counter that numbers the memberOf aliases for AND-combined criteria. It is never reset, so
	 * it keeps growing for the life of the instance.
	 */
	int andMemberOfCount = 0;

	public AdmpInput getAdmpInput() {
		return admpInput;
	}

	private AdmpInput admpInput = new AdmpInput();

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			admpInput = new AdmpInput(fcComponentJsonObject);;

			// name is only assigned on this branch, so after a multiple input it keeps its earlier
			// value.
			if (admpInput.getIsMultiple() == false) {
				value = admpInput.getValue();
				name = admpInput.getName();
			}
			else {
				// When several options carry the DN_STRING label, the last one wins.
				for (FcOption option: admpInput.getMultipleInput()) {
				if ("DN_STRING".equalsIgnoreCase(option.getLabel())) {
					value = option.getValue();

				}
				}
			}
		} catch (Exception e) {
			// If parsing throws, the earlier input and fields stay in place.
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		// Returned empty only when serializing the input throws.
		JSONObject rfDuplicateAttribSelJsonObject = new JSONObject();

		try {
			return admpInput.serializeToJsonObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rfDuplicateAttribSelJsonObject;
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			// Without fieldValues the component is left unchanged. Only the first element of the
			// array is read.
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");

				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);

				admpInput = new AdmpInput(admpInputJsonObj);

				if (admpInput.getIsMultiple() == false) {
					value = admpInput.getValue();
					name = admpInput.getName();
				}else {
					for (FcOption option:admpInput.getMultipleInput()) {
						if("DN_STRING".equalsIgnoreCase(option.getLabel())) {
							value = option.getValue();

						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList(){

		ArrayList<AdmpInput> admpInputList = new ArrayList<>();
		admpInputList.add(admpInput);

		return admpInputList;
	}

	public String getValue()
	{
		return value;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public Criteria getCriteria( Column column, int matchCriteriaId, AdventNetResourceBundle rb  )
	{
		Criteria criteria = null;
		// Ids 4 and 5 ignore the selected group and test the column against both the placeholder
		// "-" and null, joined with OR for 4 and AND for 5. Any other id compares the column with
		// name.
		if( matchCriteriaId == 4 ) {
			criteria = new Criteria( column, "-", ColumnFilterHandler.getComparator( matchCriteriaId ) );
			criteria = criteria.or( new Criteria( column, null, ColumnFilterHandler.getComparator( matchCriteriaId ) ) );
		}
		else if( matchCriteriaId == 5 ) {
			criteria = new Criteria( column, "-", ColumnFilterHandler.getComparator( matchCriteriaId ) );
			criteria = criteria.and (new Criteria( column, null, ColumnFilterHandler.getComparator( matchCriteriaId ) ));
		}
		else {
			criteria = new Criteria( column, name, ColumnFilterHandler.getComparator( matchCriteriaId ) );
		}
		return criteria;
	}

	@Override
	public Criteria getCriteria( String columnName, String tableName, int matchCriteriaId, String processMatchCriteria, AdventNetResourceBundle rb ) {

		Criteria criteria = null;

		Column column = Column.getColumn( tableName, columnName );

		// Ids 2 and 6 look up every group whose GROUP_NAME matches the escaped value under the
		// comparator for that id, and collect their UNIQUE_ID values.
		if (matchCriteriaId == 2 || matchCriteriaId == 6) {

			ArrayList<Long> uvhIDs = new ArrayList<Long>();
			try {
				Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), EscapeUtil.getEscapedString(value), ColumnFilterHandler.getComparator(matchCriteriaId));

				DataObject dataObj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", crit);

				if(!dataObj.isEmpty()){
					Iterator it = dataObj.getRows("ADSMGroupGeneralDetails");

					while(it.hasNext()){
						Row r = (Row)it.next();
						uvhIDs.add( (Long) r.get("UNIQUE_ID"));
					}
				}

				// A 0 is added when nothing matched, so the list given to the criterion is never
				// empty.
				if( uvhIDs.size() == 0 ) {
					uvhIDs.add( (long) 0 );
				}

				// For AND, each call takes the next alias: a first AND call yields
				// memberOf1.FRONTLINK_OBJECT_ID and a second yields memberOf2. Otherwise the
				// supplied column is used.
				if(processMatchCriteria.equalsIgnoreCase("AND")){
					andMemberOfCount++;
					criteria = new Criteria( Column.getColumn( "memberOf"+andMemberOfCount, "FRONTLINK_OBJECT_ID" ), uvhIDs.toArray(), 8);
				}
				else {
					criteria = new Criteria( column, uvhIDs.toArray(), 8);
				}

			}catch(Exception e){
				// If the lookup fails, criteria stays null and null is returned.
				e.printStackTrace();
			}

		}
		else if ( matchCriteriaId == 3) {

			// Id 3 resolves one group id, first from the cache by DN, then from the table row
			// whose OBJECT_GUID or DISTINGUISHED_NAME equals value.
			Long uvhID = ObjectUVHCache.getInstance().getGroupUVHFromDN(value);
			if(uvhID==null){
				try{
					Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), value, 0);
					crit = crit.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), value, 0));
					DataObject dataObj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", crit);
					if(!dataObj.isEmpty())
					{
						Row r = dataObj.getFirstRow("ADSMGroupGeneralDetails");
						uvhID = (Long)r.get("UNIQUE_ID");
					}
				}catch (Exception e) {

				}
			}


			// Builds a subquery of the BACKLINK_OBJECT_ID values linked to that group id. The
			// outer BACKLINK_OBJECT_ID column is then compared against that subquery through a
			// DerivedColumn.
			Criteria c = new Criteria( Column.getColumn( "ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID" ), new Long[] { uvhID }, 8 );
			SelectQuery memberOfQuery = new SelectQueryImpl( Table.getTable( "ADSMLinkedAttrMemberDetails" ) );
			memberOfQuery.addSelectColumn( Column.getColumn( "ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID" ) );
			if( c != null ) {
				memberOfQuery.setCriteria( c );
			}
			DerivedColumn backLinkDerivedColumn = new DerivedColumn("BACKLINK_OBJECT_ID" , memberOfQuery);
			criteria = new Criteria( Column.getColumn( "ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID" ), backLinkDerivedColumn, 9 );

		}

		else {

			// Any other id resolves the group id the same way as id 3, then compares it directly
			// using the comparator for that id.
			Long uvhID = ObjectUVHCache.getInstance().getGroupUVHFromDN(value);
			if(uvhID==null){
				try{
					Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), value, 0);
					crit = crit.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), value, 0));
					DataObject dataObj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", crit);
					if(!dataObj.isEmpty())
					{
						Row r = dataObj.getFirstRow("ADSMGroupGeneralDetails");
						uvhID = (Long)r.get("UNIQUE_ID");
					}
				}catch (Exception e) {

				}
			}
			// If the group cannot be resolved, no criterion is built and null is returned.
			if(uvhID != null) {

				if(processMatchCriteria.equalsIgnoreCase("AND")){
					andMemberOfCount++;
					criteria = new Criteria( Column.getColumn( "memberOf"+andMemberOfCount, "FRONTLINK_OBJECT_ID" ), uvhID, ColumnFilterHandler.getComparator( matchCriteriaId));
				}
				else {
					criteria = new Criteria( column, uvhID, ColumnFilterHandler.getComparator( matchCriteriaId));
				}
			}
		}

		return criteria;
	}

	@Override
	public String getLdapQuery( Row attribRow, int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb )
	{
		String columnName = (String) attribRow.get( "ATTRIB_COLUMN_NAME" );
		String ldapName = (String) attribRow.get( "ATTRIB_LDAP_NAME" );
		String ldapQuery = "";

		String dnString = "";
		// The DN comes from the "DN_STRING" option of a multiple input. For a single input
		// the DN is the input's value.
		if (admpInput.getIsMultiple()) {
			for (FcOption fcOption : admpInput.getMultipleInput()) {
				if (fcOption.getLabel().equalsIgnoreCase("DN_STRING")) {
					dnString = fcOption.getValue();
				}
			}
		}
		else {
			dnString = value;
		}

		// The RID is taken from the DN before escaping changes it.
		String primaryGroupId = SidTableUtil.getRidString(domainList, dnString);

		dnString = StrUtil.ldapEscape(dnString);
		ldapQuery = "(" + ldapName + "=" + dnString + ")";

		// Members whose primary group is this group are not listed in memberOf
		if(primaryGroupId != null && !primaryGroupId.equalsIgnoreCase("")) {
			// With ldapName memberOf, escaped DN D and RID 1105, this gives
			// (|(memberOf=D)(primaryGroupID=1105)). A null or empty RID leaves just (memberOf=D).
			ldapQuery = "(|" + ldapQuery + "(primaryGroupID=" + primaryGroupId + "))";
		}

		if(matchCriteriaId == 3) {
			// Id 3 negates the whole filter, so the example becomes
			// (!(|(memberOf=D)(primaryGroupID=1105))).
			ldapQuery = "(!" + ldapQuery + ")";
		}

		return ldapQuery;
	}
};
