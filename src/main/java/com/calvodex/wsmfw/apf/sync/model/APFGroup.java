/*
 * Represents a group row from the APFGroups table. It is either loaded from a Row, fetched by
 * group id, or created empty and filled through setters. The row-based paths keep the source Row
 * in apfGrpRow and copy its columns into fields through init. getAsJSONObject writes the fields
 * into a JSONObject held by the instance and returns that same object.
 */
package com.calvodex.wsmfw.apf.sync.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFGroup {
    private static Logger logger = Logger.getLogger("ADSLogger");

    Long groupId;
    Long appConfigId;
    String groupGuid;
    Long zgid;
    String groupName;
    String description;
    Long  createdTime;
    String  createdBy;
    Boolean isDeleted;
    private Boolean isDynamic;

    private Row apfGrpRow;
    /**
     * Created once per instance and reused by every getAsJSONObject call, so each caller receives
     * the same object and sees any later changes made to it.
     */
    private JSONObject apfGroupObject=new JSONObject();

    /**
     * Leaves every field null, including apfGrpRow, until setters are called. zgid has no setter,
     * so it stays null on this path.
     */
    public APFGroup() { }

    public APFGroup(Row apfGroupRow){

        this.apfGrpRow=apfGroupRow;
        this.init(apfGroupRow);
    }

    /**
     * Selects all APFGroups columns where GROUP_ID equals groupId and keeps the first row as well
     * as its parsed fields. Any failure in the query or in init is logged at SEVERE and rethrown,
     * with the group id in the message.
     */
    public APFGroup(Long groupId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFGroups"));
        sq.addSelectColumn(new Column(null, "*"));
        // 0 is the equality comparator
        sq.setCriteria(new Criteria(new Column("APFGroups", "GROUP_ID"), groupId, 0));

        try {
            DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(sq);
            Row apfGroupRow = dataObject.getFirstRow("APFGroups");
            this.apfGrpRow=apfGroupRow;
            this.init(apfGroupRow);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while loading apfGroupModel for groupId - "+groupId,e);
            throw new Exception("Exception while loading apfGroupModel for groupId - "+groupId,e);
        }
    }

	public Long getGroupId() {
		return groupId;
	}

	public Long getAppConfigId() {
		return appConfigId;
	}

	public String getGroupGuid() {
		return groupGuid;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getDescription() {
		return description;
	}

	public Long getZgid() {
		return zgid;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Boolean isDeleted() {
		return isDeleted;
	}

	public Boolean isDynamic() {
		return isDynamic;
	}

	public Row getApfGrpRow() {
		return apfGrpRow;
	}

	/**
	 * With org.json, putting a null value removes the key. A null field, such as isDynamic on a
	 * group built by the no-arg constructor, is therefore absent from the result rather than
	 * present as null. zgid is not written here.
	 */
	public JSONObject getAsJSONObject(){
		apfGroupObject.put("GROUP_ID",this.groupId);
		apfGroupObject.put("APP_CONFIG_ID",this.appConfigId);
		apfGroupObject.put("GROUP_GUID",this.groupGuid);
		apfGroupObject.put("DESCRIPTION",this.description);
		apfGroupObject.put("GROUP_NAME",this.groupName);
		apfGroupObject.put("CREATED_TIME",this.createdTime);
		apfGroupObject.put("CREATED_BY",this.createdBy);
		apfGroupObject.put("IS_DELETED",this.isDeleted);
		apfGroupObject.put("IS_DYNAMIC",this.isDynamic);
		return apfGroupObject;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setApfGrpRow(Row apfGrpRow) {
		this.apfGrpRow = apfGrpRow;
	}

	public void setAppConfigId(Long appConfigId) {
		this.appConfigId = appConfigId;
	}

	public void setGroupGuid(String groupGuid) {
		this.groupGuid = groupGuid;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setCreatedTime(Long createdTime) {
		this.createdTime = createdTime;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setIsDeleted(Boolean deleted) {
		isDeleted = deleted;
	}

	public void setIsDynamic(Boolean isDynamic) {
		this.isDynamic = isDynamic;
	}

	/**
	 * Reads columns by name with direct casts, so a column whose stored type differs from the
	 * field type throws ClassCastException, and a null row throws NullPointerException. Being
	 * protected, it is reachable from subclasses and from the package.
	 */
	protected void init(Row apfGroupRow){
        this.groupId=(Long) apfGroupRow.get("GROUP_ID");
        this.appConfigId=(Long) apfGroupRow.get("APP_CONFIG_ID");
        this.groupGuid=(String) apfGroupRow.get("GROUP_GUID");
        this.groupName=(String) apfGroupRow.get("GROUP_NAME");
        this.description=(String) apfGroupRow.get("DESCRIPTION");
        this.createdTime=(Long) apfGroupRow.get("CREATED_TIME");
        this.createdBy=(String) apfGroupRow.get("CREATED_BY");
        this.isDeleted=(Boolean) apfGroupRow.get("IS_DELETED");
        this.isDynamic=(Boolean) apfGroupRow.get("IS_DYNAMIC");
        this.zgid=(Long) apfGroupRow.get("ZGID");
    }

}
