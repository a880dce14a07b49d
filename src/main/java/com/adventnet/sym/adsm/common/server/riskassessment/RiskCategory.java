package com.adventnet.sym.adsm.common.server.riskassessment;

import com.adventnet.persistence.Row;

import java.util.List;

/**
 * One row of ADSMRiskCategory with its sub-categories, in sub-category PRIORITY order.
 */
public class RiskCategory {

	private Long categoryId;
	private String categoryName;
	private List<RiskSubCategory> riskSubCategories;

	public RiskCategory() {
		super();
	}

	/**
	 * Reads the category id and name from the row and loads its sub-categories together with
	 * their report lists.
	 */
	public void init(Row row) {
		// The casts expect RISK_CATEGORY_ID to be a Long and RISK_CATEGORY_NAME a String; any
		// other type throws ClassCastException.
		categoryId = (Long)row.get("RISK_CATEGORY_ID");
		categoryName = (String)row.get("RISK_CATEGORY_NAME");
		// Sub-categories are looked up after categoryId is set. Until init runs, the getters
		// return null.
		riskSubCategories = RiskReportUtil.getRiskSubCategoryList(categoryId);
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
	 * @return the riskSubCategories
	 */
	public List<RiskSubCategory> getRiskSubCategories() {
		return riskSubCategories;
	}

}
