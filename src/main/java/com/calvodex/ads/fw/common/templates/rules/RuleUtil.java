/*
 * Gives rule code one access point to the criteria service, fetched from CriteriaAdapter on each
 * call.
 */
package com.calvodex.ads.fw.common.templates.rules;

import com.calvodex.ads.fw.criteriabuilder.adapter.CriteriaAdapter;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;

public class RuleUtil {
	
	public static CriteriaService getCriteriaService(){
		return CriteriaAdapter.getCriteriaServiceInstance();
	}
}
