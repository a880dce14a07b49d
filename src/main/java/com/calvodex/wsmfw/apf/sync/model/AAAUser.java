/*
 * Holds one user record read from the AaaUser table as plain fields with read-only getters. An
 * instance is built either from a Row the caller already has or from a user id, which runs a
 * select on AaaUser and takes the first matching row. Both paths end in init, which copies each
 * column into its field by cast. Nothing is written back and no setter exists, so the object is a
 * snapshot of the row as it was when loaded.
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

public class AAAUser {
    private static Logger logger = Logger.getLogger("ADSLogger");

    Long userId;
    Long zuid;
    String userName;
    String firstName;
    String lastName;
    String mobile;
    String country;
    String email;
    String primaryEmail;
    String status;
    String loginName;
    String department;
    String address;
    String displayName;
    Long createdTime;
    String employeeId;
    String title;
    Boolean isDeleted;
    String createdBy;
    String role;
    Long lastUpdatedTime;
    Boolean isUserLicensed;
    Long primaryAppConfigId;

    /**
     * Takes an already fetched AaaUser row. No query runs and nothing is caught here, so a null
     * row or a column of an unexpected type surfaces from init straight to the caller.
     */
    public AAAUser(Row aaaUserRow) {
    	init(aaaUserRow);
    }
    
    /**
     * Loads the row by key: selects all AaaUser columns where USER_ID equals userId and hands the
     * first row to init. Any failure in the lookup or in init is logged at SEVERE and rethrown
     * wrapped, with the id in the message. The caller therefore gets either a filled object or an
     * exception.
     */
    public AAAUser(Long userId) throws Exception {
	     SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addSelectColumn(new Column(null, "*"));
        // 0 is the equality comparator
        sq.setCriteria(new Criteria(new Column("AaaUser", "USER_ID"), userId, 0));

        try {
        	DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(sq);
        	Row aaaUserRow = dataObject.getFirstRow("AaaUser");
        	init(aaaUserRow);
		} 
        catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while loading aaaUserModel for userId - "+userId,e);
			throw new Exception("Exception while loading aaaUserModel for userId - "+userId,e);
		}
    }

	public Long getUserId() {
		return userId;
	}

	public Long getZuid() {
		return zuid;
	}

	public String getUserName() {
		return userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getCountry() {
		return country;
	}

	public String getEmail() {
		return email;
	}

	public String getPrimaryEmail() {
		return primaryEmail;
	}

	public String getStatus() {
		return status;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getDepartment() {
		return department;
	}

	public String getAddress() {
		return address;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the boxed flag, which is null when IS_DELETED was null in the row; unboxing it
	 * without a check would throw NullPointerException.
	 */
	public Boolean isDeleted() {
		return isDeleted;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getRole() {
		return role;
	}

	public Long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public Boolean isUserLicensed() {
		return isUserLicensed;
	}

	public Long getPrimaryAppConfigId() {
		return primaryAppConfigId;
	}

	/**
	 * Copies each column by name with a direct cast, so the stored types must match the field
	 * types (USER_ID as Long, IS_DELETED as Boolean and so on) or a ClassCastException is thrown.
	 * A null column value just leaves its field null, which the boxed field types allow.
	 */
	private void init(Row aaaUserRow){
		this.userId=(Long) aaaUserRow.get("USER_ID");
        this.zuid=(Long) aaaUserRow.get("ZUID");
        this.userName=(String) aaaUserRow.get("USER_NAME");
        this.firstName=(String) aaaUserRow.get("FIRST_NAME");
        this.lastName=(String) aaaUserRow.get("LAST_NAME");
        this.mobile=(String) aaaUserRow.get("MOBILE");
        this.country=(String) aaaUserRow.get("COUNTRY");
        this.email=(String) aaaUserRow.get("EMAIL");
        this.primaryEmail=(String) aaaUserRow.get("PRIMARY_EMAIL");
        this.status=(String) aaaUserRow.get("STATUS");
        this.loginName=(String) aaaUserRow.get("LOGIN_NAME");
        this.department=(String) aaaUserRow.get("DEPARTMENT");
        this.address=(String) aaaUserRow.get("ADDRESS");
        this.displayName=(String) aaaUserRow.get("DISPLAY_NAME");
        this.createdTime=(Long) aaaUserRow.get("CREATED_TIME");
        this.employeeId=(String) aaaUserRow.get("EMPLOYEE_ID");
        this.title=(String) aaaUserRow.get("TITLE");
        this.isDeleted=(Boolean) aaaUserRow.get("IS_DELETED");
        this.createdBy=(String) aaaUserRow.get("CREATED_BY");
        this.role=(String) aaaUserRow.get("ROLE");
        this.lastUpdatedTime=(Long) aaaUserRow.get("LAST_UPDATED_TIME");
        this.isUserLicensed=(Boolean) aaaUserRow.get("IS_USER_LICENSED");
        this.primaryAppConfigId=(Long) aaaUserRow.get("PRIMARY_APP_CONFIG_ID");
	}

}
