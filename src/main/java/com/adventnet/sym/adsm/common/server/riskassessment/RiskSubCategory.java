/*
 * Holds one risk subcategory read from a database Row by init, with its reports loaded separately
 * by initReportList from RiskReportUtil using the stored subcategory id, so init has to run first
 * or the lookup gets a null id. isAvailableForSchedule uses the last-generated time and schedule
 * interval to decide whether the subcategory is due to run again. The getters return the fields as
 * they were read.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

import com.adventnet.persistence.Row;

import java.util.List;

public class RiskSubCategory {

	private Long categoryId;
	private Long subcategoryId;
	private String categoryName;
	private String categoryDesc;
	private Integer priority;
	private Long lastGenerated;
	private Integer ScheduleInterval;
	List<RiskReport> riskReportList;
	
	public RiskSubCategory() {
		super();
	}

	/**
	 * Each column is cast straight to its field type, so a column holding another type throws
	 * ClassCastException; a missing value simply leaves the field null.
	 */
	public void init(Row row) {
		categoryId = (Long)row.get("RISK_CATEGORY_ID");
		subcategoryId = (Long)row.get("RISK_SUBCATEGORY_ID");
		categoryName = (String)row.get("RISK_SUBCATEGORY_NAME");
		categoryDesc = (String)row.get("RISK_SUBCATEGORY_DESC");
		priority = (Integer)row.get("PRIORITY");
		lastGenerated = (Long)row.get("LAST_GENERATED");
		ScheduleInterval = (Integer)row.get("SCHEDULE_INTERVAL");
	}
	
	public void initReportList() {
		riskReportList = RiskReportUtil.getReportList(subcategoryId);
	}

	/**
	 * Reads the argument's values, not this instance's. A null lastGenerated means the subcategory
	 * was never generated, so it is due. Otherwise both times become whole days since the epoch by
	 * integer division by 86,400,000 ms, which counts UTC day boundaries rather than 24-hour
	 * spans: last generated on day 19000 and now on day 19003 with interval 3 gives 3 >= 3, so it
	 * is due.
	 */
	public boolean isAvailableForSchedule(RiskSubCategory riskSubCategory) {
		Long lastGenerated = riskSubCategory.getLastGenerated();
		if(lastGenerated == null) {
			return true;
		}
		Integer scheduleInterval = riskSubCategory.getScheduleInterval();
		long currentTimeMillis = System.currentTimeMillis();
		long currentDay = currentTimeMillis / (1000 * 60 * 60 * 24);
		long lastGeneratedDay = lastGenerated / (1000 * 60 * 60 * 24);
		return (currentDay - lastGeneratedDay) >= scheduleInterval;
	}
	

	/**
	 * @return the subcategoryId
	 */
	public Long getSubcategoryId() {
		return subcategoryId;
	}

	/**
	 * @return the categoryId
	 */
	public Long getCategoryId() {
		return categoryId;
	}

	/**
	 * @return the categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @return the categoryDesc
	 */
	public String getCategoryDesc() {
		return categoryDesc;
	}
	/**
	 * @return the priority
	 */
	public Integer getPriority() {
		return priority;
	}

	/**
	 * @return the lastGenerated
	 */
	public Long getLastGenerated() {
		return lastGenerated;
	}

	/**
	 * @return the scheduleInterval
	 */
	public Integer getScheduleInterval() {
		return ScheduleInterval;
	}

	/**
	 * @return the riskReportList
	 */
	public List<RiskReport> getRiskReportList() {
		return riskReportList;
	}

}
