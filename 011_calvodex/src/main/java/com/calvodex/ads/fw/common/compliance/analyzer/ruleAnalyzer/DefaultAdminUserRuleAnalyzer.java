package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * Default administrator user based AD compliance rule analyzer
 *
 * 
 * 
 *
 */
public class DefaultAdminUserRuleAnalyzer extends AdminUserBasedADRuleAnalyzer {
	/**
	 * Narrows the parent's criteria, so super.setCriteria must run first or criteria would be
	 * unset or stale.
	 */
	@Override
	public void setCriteria() {
		super.setCriteria();
		// restrict to the built-in administrator account SID (S-1-5-...-500)
		criteria = criteria.and(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "SID_STRING"),"S-1-5-", 10)
				.and(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "SID_STRING"),"-500", 11)));
	}
}
