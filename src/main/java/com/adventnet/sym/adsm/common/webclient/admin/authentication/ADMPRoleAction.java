/*
 * Struts dispatch handlers for listing, creating, editing, saving and deleting roles, plus an XML
 * lookup of related action IDs. The create and modify handlers prepare the form and share the
 * createADMPRole page. Save and delete check authorization, call the role handler, and return to
 * the role list page with AdmpRoleList and statusMessage set as request attributes. A roleID of
 * null or 0 marks a new role, so createADMPRole sets 0 and saveADMPRole creates rather than
 * updates on it.
 */
package com.adventnet.sym.adsm.common.webclient.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;

public class ADMPRoleAction extends DispatchAction {

    /**
     * Load errors are only printed, and the view forward is returned either way, possibly without
     * AdmpRoleList.
     */
    public ActionForward viewADMPRoles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            ArrayList arrayList = ADMPRoleHandler.getADMPRoles(rb);
            request.setAttribute("AdmpRoleList", arrayList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("viewADMPRoles");
    }

    public ActionForward createADMPRole(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            DynaValidatorForm bean = (DynaValidatorForm) form;
            bean.set("userActionValues", "false");
            bean.set("roleID", new Long(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("createADMPRole");
    }

    /**
     * Reuses the create page, filling the form's userActions and a ROLE_DETAILS attribute from the
     * stored role so the page opens populated; userActions stays untouched when the handler
     * returns null.
     */
    public ActionForward modifyADMPRole(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            DynaValidatorForm bean = (DynaValidatorForm) form;
            Long roleID = (Long) bean.get("roleID");
            String[] userActions = ADMPRoleHandler.initCreateUserActionIds(roleID);
            if (userActions != null) {
                bean.set("userActions", userActions);
            }
            Hashtable hashtable = ADMPRoleHandler.getRoleDetails(roleID);
            request.setAttribute("ROLE_DETAILS", hashtable);
            bean.set("userActionValues", "false");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("createADMPRole");
    }

    public ActionForward saveADMPRole(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String message = null;
        DynaValidatorForm bean = (DynaValidatorForm) form;
        try {
            // Save and delete both stop unless ClientAuthorizationUtil.isAuthorized passes for
            // 2000, and the thrown exception is reported through the error status message.
            if (!ClientAuthorizationUtil.isAuthorized(request, 2000L)) {
                throw new Exception("Access is Denied");
            }
            String[] userPropIds = {"1001"};
            String admpRoleName = request.getParameter("ADMP_ROLE_NAME");
            String admpRoleDescription = request.getParameter("ADMP_ROLE_DESCRIPTION");
            Long roleID = (Long) bean.get("roleID");
            String[] actions = request.getParameterValues("actions");
            String[] userActions = null;
            boolean bool = false;
            // Sets bool when any submitted action equals an entry of userPropIds, so actions
            // {"1005","1001"} match on "1001"; with no actions parameter the inner loop never runs
            // and bool stays false.
            for (int i = 0; i < userPropIds.length; i++) {
                for (int j = 0; actions != null && j < actions.length; j++) {
                    if (userPropIds[i].equals(actions[j])) {
                        bool = true;
                        break;
                    }
                }
            }
            // Only then are the form's userActions passed on; otherwise null goes to the save or
            // update call.
            if (bool) {
                userActions = (String[]) (String[]) bean.get("userActions");
            }

            if (roleID == null || roleID.longValue() == 0L) {
                if (!ADMPRoleHandler.isRoleExists(admpRoleName)) {
                    ADMPRoleHandler.saveADMPRole(admpRoleName, admpRoleDescription, actions, userActions);
                    message = rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.success_created_helpDesk_role");
                } else {

                    // Nothing is saved, and the entered name and description are echoed back in
                    // ROLE_DETAILS so the page can show them again.
                    message = rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.role_name_already_exists");
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("ADMP_ROLE_NAME", admpRoleName);
                    hashtable.put("ADMP_ROLE_DESCRIPTION", admpRoleDescription);
                    request.setAttribute("message", message);
                    request.setAttribute("ROLE_DETAILS", hashtable);
                }
            } else {
                ADMPRoleHandler.updateADMPRole(roleID, admpRoleName, admpRoleDescription, actions, userActions);
                message = rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.success_updated_helpDesk_role");
            }
            ArrayList rolesList = ADMPRoleHandler.getADMPRoles(rb);
            request.setAttribute("AdmpRoleList", rolesList);
        } catch (Exception e) {
            message = rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.error_in_saving_helpDesk_role");
            e.printStackTrace();
            if (e.getMessage() != null) {
                message = message + ":" + e.getMessage();
            }
        }
        request.setAttribute("statusMessage", message);
        return mapping.findForward("viewADMPRoles");
    }

    public ActionForward deleteADMPRole(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            if (!ClientAuthorizationUtil.isAuthorized(request, 2000L)) {
                throw new Exception("Access is Denied");
            }
            String roleIDString = request.getParameter("roleID");
            // A missing or non-numeric roleID makes parsing throw, which is handled below like a
            // failed delete.
            Long roleID = Long.parseLong(roleIDString);
            ADMPRoleHandler.deleteADMPRole(roleID);
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            // A failure whose message is null sets no statusMessage at all.
            if (message != null) {
                message = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.error_in_deleting_helpDesk_roles"), new Object[]{message});
                request.setAttribute("statusMessage", message);
            }
        }
        // Runs outside the try, so the list is reloaded after both success and failure, and an
        // error here propagates to the caller.
        ArrayList rolesList = ADMPRoleHandler.getADMPRoles(rb);
        request.setAttribute("AdmpRoleList", rolesList);
        return mapping.findForward("viewADMPRoles");
    }

    /**
     * Writes the XML reply straight to the response and returns null, so Struts performs no
     * forward. childId always collects descendants of selectedId, while parentId collects
     * ancestors only when check is "true". A missing check parameter throws on equals and is
     * caught, so nothing is written.
     */
    public ActionForward getParentChildIDS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long selectedId = Long.parseLong(request.getParameter("selectedId"));
            String check = request.getParameter("check");
            ArrayList parentId = new ArrayList();
            ArrayList childId = new ArrayList();
            childId = getParentChildIds(new String("PARENT_ID"), selectedId, new String("ACTION_ID"), childId, false);
            if (check.equals("true")) {
                parentId = getParentChildIds(new String("ACTION_ID"), selectedId, new String("PARENT_ID"), parentId, true);
            }
            ClientUtil.getXMLElement(response, parentId, childId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends to the passed list and returns it: it reads ADMPActionDetails rows selected by
     * columnName and Value, adds each row's resultColumnName value, then recurses on that value.
     * If 1 has the single child 2 and 2 has the child 4, the descendants of 1 come out as [2, 4].
     */
    public static ArrayList getParentChildIds(String columnName, Long Value, String resultColumnName, ArrayList result, Boolean reverse) {
        try {
            int i = 1;
            Criteria crit = new Criteria(new Column("ADMPActionDetails", columnName), Value, 0);
            DataObject dob = CommonUtil.getPersistence(new boolean[0]).get("ADMPActionDetails", crit);
            if (!dob.isEmpty()) {
                Iterator iterator = dob.getRows("ADMPActionDetails");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    Long newValue = (Long) r.get(resultColumnName);
                    result.add((Long) r.get(resultColumnName));
                    // In reverse mode the names are swapped once per call and then passed back to
                    // the recursion in swapped order, so each level again queries by ACTION_ID and
                    // collects PARENT_ID, climbing toward the root: for 5 with parent 3, whose
                    // parent is 1, the result is [3, 1].
                    if (i == 1 && reverse) {
                        String a = resultColumnName;
                        resultColumnName = columnName;
                        columnName = a;
                        i++;
                    }
                    if (reverse) {
                        getParentChildIds(resultColumnName, newValue, columnName, result, Boolean.valueOf(true));
                    } else {
                        getParentChildIds(columnName, newValue, resultColumnName, result, Boolean.valueOf(false));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
