/*
 * Holds one member-selection input and turns it into database criteria or an LDAP filter that
 * match on the members link. init or fillMgmtRuleValue fills the AdmpInput, and for a single input
 * only, also its value and name. getCriteria resolves value to object ids across users, groups,
 * computers and contacts. getLdapQuery builds a filter from the DN. andMembersCount grows with
 * each AND-combined criterion, so the call order on one instance fixes the members aliases
 * produced.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RFSelectMember extends Component {

	/**
	 * Set only from a single input. getCriteria uses it as it stands, while getLdapQuery reads the
	 * DN_STRING option instead when the input is multiple.
	 */
	String value = "";
	String name = "";
	/**
	 * Numbers the members aliases for AND-combined criteria. It is never reset.
	 */
	int andMembersCount = 0;

	public AdmpInput getAdmpInput() {
		return admpInput;
	}

	private AdmpInput admpInput = new AdmpInput();

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			admpInput = new AdmpInput(fcComponentJsonObject);

			if (admpInput.getIsMultiple() == false) {
				value = admpInput.getValue();
				name = admpInput.getName();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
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
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");

				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);

				admpInput = new AdmpInput(admpInputJsonObj);

				if (admpInput.getIsMultiple() == false) {
					value = admpInput.getValue();
					name = admpInput.getName();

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
	public Criteria getCriteria( Column column, int matchCriteriaId, String processMatchCriteria, AdventNetResourceBundle rb )
	{
		Connection conn = null;
		DataSet dataset = null;

		Criteria criteria = null;
		// Ids 4 and 5 test the column against the placeholder "-" and null, joined with OR for 4
		// and AND for 5. Ids outside 1 to 5 return null.
		if( matchCriteriaId == 4 ) {
			criteria = new Criteria( column, "-", ColumnFilterHandler.getComparator( matchCriteriaId ) );
			criteria = criteria.or( new Criteria( column, null, ColumnFilterHandler.getComparator( matchCriteriaId ) ) );
		}
		else if( matchCriteriaId == 5 ) {
			criteria = new Criteria( column, "-", ColumnFilterHandler.getComparator( matchCriteriaId ) );
			criteria = criteria.and(new Criteria( column, null, ColumnFilterHandler.getComparator( matchCriteriaId ) ));
		}
		else if( matchCriteriaId == 2 || matchCriteriaId == 1 || matchCriteriaId == 3 ) {

			ArrayList<Long> uvhIDs = new ArrayList<Long>();
			int comparator = ColumnFilterHandler.getComparator( matchCriteriaId );

			// Ids 1 and 3 try the cache by DN as a user, then a group, a computer and a contact,
			// keeping the first hit. Id 2 always goes to the database.
			if(matchCriteriaId != 2) {

				Long uvhID = ObjectUVHCache.getInstance().getUserUVHFromDN(value);

				if (uvhID == null) {
					uvhID = ObjectUVHCache.getInstance().getGroupUVHFromDN(value);
				}
				if (uvhID == null) {
					uvhID = ObjectUVHCache.getInstance().getComputerUVHFromDN(value);
				}
				if (uvhID == null) {
					uvhID = ObjectUVHCache.getInstance().getContactUVHFromDN(value);
				}
				if (uvhID != null) {
					uvhIDs.add(uvhID);
				}
				else {
					uvhIDs = new ArrayList<>();
				}
			}
			// Without a cache hit, four queries collect UNIQUE_ID from the user, group, computer
			// and contact tables. Each matches value on the name column for id 2, or on
			// DISTINGUISHED_NAME otherwise.
			if(uvhIDs.size() == 0)
			{
				try{

					SelectQuery selQuery1 = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
					selQuery1.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
					Criteria crit1 = new Criteria( Column.getColumn( "ADSMUserGeneralDetails", matchCriteriaId == 2 ? "FULL_NAME":"DISTINGUISHED_NAME" ), value, comparator);
					selQuery1.setCriteria(crit1);

					SelectQuery selQuery2 = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
					selQuery2.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
					Criteria crit2 = new Criteria( Column.getColumn( "ADSMGroupGeneralDetails", matchCriteriaId == 2 ? "GROUP_NAME":"DISTINGUISHED_NAME" ), value, comparator);
					selQuery2.setCriteria(crit2);

					SelectQuery selQuery3 = new SelectQueryImpl(Table.getTable("ADSMComputerGeneralDetails"));
					selQuery3.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "UNIQUE_ID"));
					Criteria crit3 = new Criteria( Column.getColumn( "ADSMComputerGeneralDetails", matchCriteriaId == 2 ? "COMPUTER_NAME":"DISTINGUISHED_NAME" ), value, comparator);
					selQuery3.setCriteria(crit3);

					SelectQuery selQuery4 = new SelectQueryImpl(Table.getTable("ADSMContactGeneralDetails"));
					selQuery4.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "UNIQUE_ID"));
					Criteria crit4 = new Criteria( Column.getColumn( "ADSMContactGeneralDetails", matchCriteriaId == 2 ? "FULL_NAME":"DISTINGUISHED_NAME" ), value, comparator);
					selQuery4.setCriteria(crit4);

					// Each union is chained onto the previous one, so the final query covers all
					// four tables.
					UnionQuery unionQuery1 = new UnionQueryImpl(selQuery1, selQuery2, true);
					UnionQuery unionQuery2 = new UnionQueryImpl(unionQuery1, selQuery3, true);
					UnionQuery unionQuery3 = new UnionQueryImpl(unionQuery2, selQuery4, true);

					conn = RelationalAPI.getInstance().getConnection();
					dataset = RelationalAPI.getInstance().executeQuery(unionQuery3, conn);

					if (dataset != null) {
						while (dataset.next()) {
							uvhIDs.add((Long) dataset.getValue("UNIQUE_ID"));

						}
					}

					// A 0 keeps the id list non-empty when nothing matched.
					if(uvhIDs.size() == 0) {
						uvhIDs.add((long) 0);
					}

				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// The data set and connection are closed even when the query fails.
					DBUtil.closeDataSetAndConnection(dataset, conn);
				}
			}

			// For AND, ids 1, 2 and 3 all take the next alias, for example
			// members1.BACKLINK_OBJECT_ID and then members2. Without AND, id 3 uses a different
			// comparator on the supplied column than ids 1 and 2.
			if ( matchCriteriaId == 3) {

				if(processMatchCriteria.equalsIgnoreCase("AND")){
					andMembersCount++;
					criteria = new Criteria( Column.getColumn( "members"+andMembersCount, "BACKLINK_OBJECT_ID" ), uvhIDs.toArray(), 8);
				}
				else {
					criteria = new Criteria( column, uvhIDs.toArray(), 9);
				}
			}
			else{
				if(processMatchCriteria.equalsIgnoreCase("AND")){
					andMembersCount++;
					criteria = new Criteria( Column.getColumn( "members"+andMembersCount, "BACKLINK_OBJECT_ID" ), uvhIDs.toArray(), 8);
				}
				else {
					criteria = new Criteria( column, uvhIDs.toArray(), 8);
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
		// A multiple input supplies the DN through its last DN_STRING option.
		if (admpInput.getIsMultiple()) {
			for (FcOption fcOption : admpInput.getMultipleInput()) {
				if (fcOption.getLabel().equalsIgnoreCase("DN_STRING")) {
					dnString = fcOption.getValue();
				}
			}
		} else {
			dnString = value;
		}

		dnString = StrUtil.ldapEscape(dnString);

		// With ldapName member and escaped DN D: id 1 gives (member=D) and id 3 gives
		// (!(member=D)). Id 4 gives (!(member=*)), matching entries without the attribute, and id
		// 5 gives (member=*), matching entries that have it. Any other id returns an empty string.
		switch (matchCriteriaId) {
			case 1:
				ldapQuery = "(" + ldapName + "=" + dnString + ")";
				break;
			case 3:
				ldapQuery = "(!(" + ldapName + "=" + dnString + "))";
				break;
			case 4:
				ldapQuery = "(!(" + ldapName + "=" + "*))";
				break;
			case 5:
				ldapQuery = "(" + ldapName + "=" + "*)";
				break;
			default:
				break;
		}

		return ldapQuery;
	}
};
