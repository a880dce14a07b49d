/*
 * Pluggable hooks, resolved through ObjectFactory under WEB_TAB_ADAPTER_IMPL, that supply web tab
 * actions, counts, limits and add/edit permission checks.
 */
package com.calvodex.ads.fw.common.layout.webTab;

import org.json.JSONObject;

public interface WebTabAdapter {
    public Long addActionsForWebTab(JSONObject layoutParams);

    public Integer getTotalWebTabsCount();

    public Long getMaxTabLimit();

    public boolean isAllowedToAddWebTab();

    public boolean isAllowedToEditWebTab(Long webTabLayoutId);
}
