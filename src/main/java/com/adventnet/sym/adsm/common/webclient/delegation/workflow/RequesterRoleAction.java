/*
 * Serves the requester-role screens of the workflow settings as Struts dispatch methods, each of
 * which checks the caller against the workflow configuration permission and answers with a JSON
 * body. The listing method builds a sorted, searched and paged role list. The edit method returns
 * one role's details with the categories it can offer. Saving creates or updates a role after a
 * name uniqueness check, and deleting removes one role by id. All data work goes to
 * RequesterRoleHandler and WorkFlowUserHandler, and status text comes from the resource bundle for
 * the request's locale.
 */
package com.adventnet.sym.adsm.common.webclient.delegation.workflow;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterRoleHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequesterRoleAction extends DispatchAction {

    /**
     * Lazily built shared instance, marked volatile so that the double-checked lock in getInstance
     * hands other threads a fully constructed object.
     */
    private static volatile RequesterRoleAction instance = null;

    public static RequesterRoleAction getInstance() {
        if (instance == null) {
            // The outer null check skips locking once the instance exists; the inner check stops
            // two threads that both saw null from each creating one.
            synchronized (RequesterRoleAction.class) {
                if (instance == null) {
                    instance = new RequesterRoleAction();
                }
            }
        }
        return instance;
    }

        /**
         * This method is used to Sort and search the Requester roles.
         *
         * @param request
         * @param response
         * @throws Exception
         */
    public void ShowReqRoleResultRows (HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        // An unauthorized caller gets isAuthorized false in an ordinary JSON body rather than an
        // error status.
        if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            Long loginId = ClientUtil.getSessionLoginId(request);
            String params = request.getParameter("params");
            JSONObject json = new JSONObject(params);
            JSONArray viewColumnList = RequesterRoleHandler.getViewColumns();
            JSONObject pageNavigation = json.optJSONObject("pageNavigation");
            // With no paging in the request, the saved defaults for this login and view are used
            // and put back into json; otherwise the requested range is stored as this login's
            // default for later requests.
            if(pageNavigation == null){
             pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "WorkFlowView");
             json.put("pageNavigation", pageNavigation);
            }
            else{
            NavigateRangeUtil.setDefaultRange("WorkFlowView", pageNavigation.getInt("range"), loginId);
            }
            // These casts need an integer, a boolean and strings under these keys; a missing key
            // or another type throws into the catch, and the response then carries no role data.
            Integer startIndex = (Integer) pageNavigation.get("startIndex");
            Integer range = (Integer) pageNavigation.get("range");
            Boolean isAscending = (Boolean) json.get("ascending");
            String sortColumn = (String) json.get("sortColumn");
            String searchText = (String) json.get("searchText");
            // startIndex is 1-based, and 0 is accepted as meaning the first row.
            if (startIndex == 0) {
                startIndex = 1;
            }
            Integer toIndex = startIndex + range;
            // The handler also gets the paging values, but its result can still hold more rows
            // than one page, so it is cut below.
            JSONArray rolesList = RequesterRoleHandler.getRequesterRolesJSONList(isAscending, sortColumn, searchText, startIndex, range,rb);
            JSONArray toClient=rolesList;
            // Slice positions startIndex-1 through startIndex+range-2, clipped to the list end.
            // Example: startIndex 26, range 25 and 40 rows give toIndex 51 and endIndex 50,
            // clipped to 40, so positions 25 to 39 are sent.
            if(rolesList.length()>range){
                toClient= new JSONArray();
                Integer endIndex = toIndex - 1;
                if(endIndex> rolesList.length()) {
                    endIndex = rolesList.length();
                }
                for (int i = (startIndex - 1); i < endIndex; i++) {
                    toClient.put(rolesList.get(i));
            }
            }
            // totalCount is the size before slicing, so the client can page across the whole list.
            pageNavigation.put("totalCount",rolesList.length());
            responseObj.put("isAscending", isAscending);
            responseObj.put("sortColumn", sortColumn);
            responseObj.put("pageNavigation", pageNavigation);
            responseObj.put("viewColumnList", viewColumnList);
            responseObj.put("roleList", toClient);
        } catch (Exception e) {
            // On failure the response is still written below, holding whatever keys were set
            // before the error.
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }
        /**
         * This Method is used to Create and Edit the Requester roles.
         *
         * @param request
         * @param response
         */
    public void createOrEditRole(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj=new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    try{
        if(!ClientAuthorizationUtil.isAuthorized(request,  DelegationUtil.WF_CONFIG_ACTION_ID)) {
            ClientUtil.writeAsUnauthorizedRequest(response);
            return;
        }
        long roleID;
        // A missing or non-numeric roleID falls back to 1, and id 1 is answered with isAuthorized
        // false below, so neither case returns role details.
        try {
            roleID = new Long(request.getParameter("roleID"));
        } catch (Exception ex) {
            roleID = 1l;
        }
        if(roleID == 1) {
            responseObj.put("isAuthorized", false);
        } else {
            // The self-requester role asks for category type 3 and every other role for type 1;
            // the categories are always looked up as the admin login.
            int type = roleID == RequesterRoleHandler.SELF_REQUESTER_ROLE_ID ? 3 : 1;
            responseObj.put("roleID", roleID);
            responseObj.put("ROLE_DETAILS", RequesterRoleHandler.getRoleDetails(roleID));
            responseObj.put("categoryTypeMap",WorkFlowUserHandler.getRequestorRolesForWFDisplayJson(DelegationUtil.ADMIN_LOGIN_ID, type,rb));
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    } catch(Exception e){
        e.printStackTrace();
    }
    }



  public void saveRequesterRoles(HttpServletRequest request,HttpServletResponse response) {
          
    // message starts as the generic save error and isSuccess as false, so any path that misses the
    // success lines reports failure.
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
    String message =rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.error_in_saving_helpDesk_role");
    Boolean isSuccess=Boolean.FALSE;
    JSONObject jobj;
    JSONObject responseObj = new JSONObject();


      try {
            // The body arrives as a JSON string in the params parameter, and it is parsed before
            // the authorization check, so malformed input ends in the generic catch.
            jobj = new JSONObject(request.getParameter("params"));
          long roleID=jobj.getLong("roleID");
          if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
              ClientUtil.writeAsUnauthorizedRequest(response);
              return;
              }
          String roleName=jobj.getString("roleName");
          String roleDesc=jobj.getString("roleDesc");
          // The role's own id goes to the uniqueness check along with the name.
          if(RequesterRoleHandler.isRoleNameUnique(roleID, roleName)){
              JSONArray actionIdList=jobj.getJSONArray("actionIdList");
              ArrayList<Long> actionList=new ArrayList<>();
              for(int i=0;i<actionIdList.length();i++)
                  actionList.add(actionIdList.getLong(i));
              // roleID 0 creates a new role; any other value updates that role with the new name,
              // description and full action list.
              if(roleID!=0){
                  RequesterRoleHandler.updateADMPRole(roleID, roleName, roleDesc, actionList);
              message = rb.getString("admp.workflow.requester_role.createrequester.update_success");
              }
              else {
                 RequesterRoleHandler.saveADMPRole(roleName,roleDesc,actionList);
                  message= rb.getString("admp.workflow.requester_role.createrequester.create_success");
                  }
                  isSuccess = Boolean.TRUE;
              }
          else{
              message = rb.getString("admp.workflow.requester_role.createrequester.already_exist");
          }
          }
      catch(DataAccessException e){//No I18N
          // A DataAccessException from the handler is reported with the role-size message; every
          // other failure gets the generic save error.
          message =rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.helpDesk_role_size_exceeds");
          e.printStackTrace();
      }
      catch (Exception e) {//No I18N
          message =rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.error_in_saving_helpDesk_role");
          e.printStackTrace();
          }
      finally{
          // The status and success flag are written whatever happened above, and a failure while
          // writing them is ignored.
          try {
              responseObj.put("statusMessage", message);
              responseObj.put("isSuccess", isSuccess);                                //NO I18N
              ClientUtil.writeJSONResponse(response, responseObj);
          }
          catch (Exception ex) {}
      }
  }

 /**
     * This method is to delete the Requester Role.
     * @param request
     * @param response
     */
    public void deleteRequesterRole(HttpServletRequest request, HttpServletResponse response){
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseObj=new JSONObject();
        try{
            if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.WF_CONFIG_ACTION_ID)) {
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            Long roleID=new Long(request.getParameter("roleID"));
            // Only the handler call sits in this inner try, so a failed delete still sends a JSON
            // reply with isSuccess false and the delete_error message.
            try{
                RequesterRoleHandler.deleteRequesterRole(roleID);
                responseObj.put("statusMessage",rb.getString("admp.workflow.requester_role.createrequester.delete_success"));
                responseObj.put("isSuccess", true);
            }
            catch(Exception exception){
                responseObj.put("statusMessage",rb.getString("admp.workflow.requester_role.createrequester.delete_error"));
                responseObj.put("isSuccess", false);
                exception.printStackTrace();
            }
            ClientUtil.writeJSONResponse(response, responseObj);
        }catch(Exception exception){
        exception.printStackTrace();
        }
    }
}
