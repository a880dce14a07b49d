/*
 * Supplies the default layout adapter for dashboard loading. The processing hooks do nothing, and
 * most query methods return a fixed value or their input. The four isLoad...Authorised methods do
 * the real checks: each resolves a layout through CustomizationHandler.getLoginUserLayoutId, then
 * confirms through LayoutUtil or TabsHandler that the requested name, tab or container belongs to
 * it. Every rejection except the missing-user case in the containers check logs a warning, writes
 * a status text with CommonUtil.setResponseText and returns false.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultLayoutAdapterImpl implements LayoutAdapter {
    private static final Logger LOGGER = Logger.getLogger(DefaultLayoutAdapterImpl.class.getName());

    /**
     * All six pre/post processing hooks are empty, so a subclass overrides only the stages it
     * needs.
     */
    @Override
    public void preProcessLayout(JSONObject layoutParams) {
    }

    @Override
    public void postProcessLayout(JSONObject layoutParams) {
    }

    @Override
    public void preProcessContainers(JSONObject containerParams) {
    }

    @Override
    public void postProcessContainers(JSONObject containerParams) {
    }

    @Override
    public void preProcessComponent(JSONObject componentParams) {
    }

    @Override
    public void postProcessComponent(JSONObject componentParams) {
    }

    @Override
    public boolean isTabVsTemplateMappingNeeded() {
        return false;
    }

    @Override
    public boolean isLoadLayoutAuthorised(JSONObject layoutParams, HttpServletRequest request, HttpServletResponse response) {
        // Starts as allowed; the first failing check returns at once, so only one status text is
        // written.
        boolean isLoadLayoutAuthorised = true;
        // The layout comes from the userId inside layoutParams, but the name check below uses
        // UserHandler.getUserId(); getLong throws JSONException if userId is absent.
        Long layoutId = CustomizationHandler.getLayoutId(layoutParams.getLong("userId"));
        long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
        // A result of -1 rejects the load outright, before any name check.
        if (loginLayoutId == -1) {
            isLoadLayoutAuthorised = false;
            LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout"); //NO I18N
            CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
            return isLoadLayoutAuthorised;
        }
        // A missing layoutName becomes null, and a null or empty name skips the name check,
        // leaving only the layout lookup above.
        String layoutName = layoutParams.optString("layoutName", null);
        Long userId = UserHandler.getUserId();
        // A non-empty name passes if isLayoutNameMatches accepts it for userId or
        // isLayoutNameFromComplianceRequest accepts it; a name accepted by neither sets the result
        // to false.
        if (layoutName != null && !layoutName.isEmpty() && !LayoutUtil.isLayoutNameMatches(userId, layoutName) && !LayoutUtil.isLayoutNameFromComplianceRequest(layoutName)) {
            isLoadLayoutAuthorised = false;
            LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout"); //NO I18N
            CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
        }
        return isLoadLayoutAuthorised;
    }

    @Override
    public boolean isLoadContainersAuthorised(JSONObject containerParams, HttpServletRequest request, HttpServletResponse response) {
        String accessToken = request.getParameter("accessToken");
        boolean isLoadContainersAuthorised = true;
        // optString yields an empty string when LAYOUT_ID is absent, and that string later reaches
        // Long.parseLong.
        String layoutID = containerParams.optString(LayoutConstants.LAYOUT_ID);
        try {
            Long userId = UserHandler.getUserId();
            // With no user, the request is refused unless an accessToken is present and LAYOUT_ID
            // is empty, and this refusal writes no response text; with userId null, a token and
            // LAYOUT_ID "", control goes to the else branch.
            if (userId == null && (accessToken == null || !layoutID.isEmpty())) {
                isLoadContainersAuthorised = false;
            } else {
                Long tabId = containerParams.getLong("tabId");
                long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutID));
                // The tab is checked against the layout only when getLoginUserLayoutId did not
                // return -1 or the layout ID is a compliance-request one; otherwise it counts as a
                // mismatch.
                boolean isTabIdMatches = (loginLayoutId != -1 || LayoutUtil.isLayoutIdFromComplianceRequest(layoutID)) ? TabsHandler.isTabInLayout(tabId, Long.valueOf(Long.parseLong(layoutID))) : false;
                if (!isTabIdMatches) {
                    isLoadContainersAuthorised = false;
                    LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout"); //NO I18N
                    CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
                }
            }
        } catch (Exception e) {
            // Any exception in the try, such as getLong on a missing tabId or parseLong on an
            // empty or non-numeric LAYOUT_ID, ends here as INVALID_PARAMETER instead of
            // HACKING_ATTEMPT.
            isLoadContainersAuthorised = false;
            LOGGER.log(Level.WARNING, "Invalid parameters crossed"); //NO I18N
            CommonUtil.setResponseText(response, "INVALID_PARAMETER");
        }
        return isLoadContainersAuthorised;
    }

    @Override
    public boolean isLoadHeaderContainersAuthorised(JSONObject containerParams, HttpServletRequest request, HttpServletResponse response) {
        boolean isLoadHeaderContainersAuthorised = true;
        // Uses the same tab-in-layout rule as the containers check but has no user/token gate and
        // no try, so a missing tabId or a non-numeric LAYOUT_ID throws to the caller.
        Long tabId = containerParams.getLong("tabId");
        String layoutID = containerParams.optString(LayoutConstants.LAYOUT_ID);
        long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutID));
        boolean isTabIdMatches = (loginLayoutId != -1 || LayoutUtil.isLayoutIdFromComplianceRequest(layoutID)) ? TabsHandler.isTabInLayout(tabId, Long.valueOf(Long.parseLong(layoutID))) : false;
        if (!isTabIdMatches) {
            isLoadHeaderContainersAuthorised = false;
            LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout"); //NO I18N
            CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
        }
        return isLoadHeaderContainersAuthorised;
    }

    @Override
    public boolean isLoadComponentAuthorised(JSONObject componentParams, HttpServletRequest request, HttpServletResponse response) {
        boolean isLoadComponentAuthorised = true;
        String layoutId = componentParams.optString(LayoutConstants.LAYOUT_ID);
        long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
        // Here -1 without a compliance-request layout ID gives false, and otherwise
        // LayoutUtil.isContainerIdMatches decides. containerId is read with get(...).toString(),
        // so a JSON value of 42 or "42" parses the same way.
        boolean isContainerIdMatches = (loginLayoutId == -1 && !LayoutUtil.isLayoutIdFromComplianceRequest(layoutId)) ? false : LayoutUtil.isContainerIdMatches(Long.valueOf(Long.parseLong(layoutId)), Long.valueOf(Long.parseLong(componentParams.get("containerId").toString())));
        if (!isContainerIdMatches) {
            isLoadComponentAuthorised = false;
            LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout"); //NO I18N
            CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
        }
        return isLoadComponentAuthorised;
    }

    /**
     * By default no menu is reported as available, yet every menu counts as a default one.
     */
    @Override
    public boolean isMenuAvailable(String menuName) throws Exception {
        return false;
    }

    @Override
    public boolean isDefaultMenu(String menuName) {
        return true;
    }

    /**
     * Returns null rather than an empty array, as do getContainerOptions, getintegratedProductList
     * and getPointProductTabTemplateCriteria, so code using these defaults must allow for null.
     */
    @Override
    public JSONArray getCustomWidgetModule() {
        return null;
    }

    @Override
    public JSONObject getContainerOptions(Long containerId) {
        return null;
    }

    @Override
    public void filterComponents(JSONArray componentList, Boolean isWebTab, String moduleName) {
    }

    @Override
    public boolean validateWebTabs(JSONArray tabDetailsArr) {
        return false;
    }

    @Override
    public boolean isExtensionTab(Long layoutId) {
        return false;
    }

    /**
     * The RHS component and the dashboard calendar are shown for every tab by default.
     */
    @Override
    public boolean showRHSComponent(Long tabId) throws Exception {
        return true;
    }

    @Override
    public ArrayList<Long> getintegratedProductList() {
        return null;
    }

    @Override
    public boolean showDashboardCalendar(Long tabId) throws Exception {
        return true;
    }

    @Override
    public Criteria getPointProductTabTemplateCriteria() throws Exception {
        return null;
    }

    /**
     * The caller's graph type is returned unchanged, so getDefaultGraphType(x, "bar") yields
     * "bar".
     */
    @Override
    public String getDefaultGraphType(Object componentID , String graphTye) throws Exception {
        return graphTye;
    }
}
