package com.calvodex.ads.fw.common.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * The framework's LAYOUT_CUSTOMIZATION_ADAPTER: decides whether a widget may be added to a tab.
 * Products with their own rules extend it.
 */
public class LayoutCustomizationAdapter {

	/**
	 * True while the tab holds fewer widgets (ADSTabVsContainer rows) than the product parameter
	 * WIDGET_LIMIT_PER_TAB; without that parameter a tab takes any number of widgets.
	 */
	public boolean canAddWidget(long tabId) {
		String limit = CommonUtil.getProductParamValue("WIDGET_LIMIT_PER_TAB", null);
		if (limit == null || limit.trim().isEmpty()) {
			return true;
		}
		Long count = DBUtil.getCount("ADSTabVsContainer", new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL));
		return count == null || count < Long.parseLong(limit.trim());
	}
}
