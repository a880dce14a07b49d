/*
 * Fallback WebTabAdapter that refuses every add and edit, reports zero tabs and a zero tab limit,
 * and returns a null action id, so with it WebTabAPI's add check and WebTabHandler's edit check
 * both deny.
 */
package com.calvodex.ads.fw.common.layout.webTab;

import org.json.JSONObject;

public class DefaultWebTabAdapterImpl implements WebTabAdapter {
    @Override
    public Long addActionsForWebTab(JSONObject layoutParams) {
        return null;
    }

    @Override
    public Integer getTotalWebTabsCount() {
        return 0;
    }

    @Override
    public Long getMaxTabLimit() {
        return 0L;
    }

    @Override
    public boolean isAllowedToAddWebTab() {
        return Boolean.FALSE;
    }

    @Override
    public boolean isAllowedToEditWebTab(Long webTabLayoutId) {
        return Boolean.FALSE;
    }
}
