/*
 * Handles mobile requests that enable, disable, reset, delete or move computers. Each action
 * builds a commit listener from the request, sets its object type to "computer", loads its input
 * records and checks authorization. An authorized request is committed through
 * commitMobileRequest. A refused one gets a reply from fillResultFormat instead. Either way, the
 * listener's formatted JSON array is returned as a string. Enable and disable store the choice in
 * the "isEnable" request attribute and then share one routine.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class MComputerMgmtAPIcall
{
    /**
     * A missing isEnable parameter or "true" in any letter case sets "true"; any other value, such
     * as "no", sets "false", so this entry point can also disable.
     */
    public static String enableComputer(HttpServletRequest request) throws Exception
    {
        String isEnable = request.getParameter("isEnable");
        if(isEnable != null && !"true".equalsIgnoreCase(isEnable)){
        	request.setAttribute("isEnable", "false");
        }else{
        	request.setAttribute("isEnable", "true");
        }
        return enableDisableComputer(request);
    }
    
    public static String disableComputer(HttpServletRequest request) throws Exception
    {
        // Always stores "false", whatever parameters the request carries.
        request.setAttribute("isEnable", "false");
        return enableDisableComputer(request);
    }
    
    public static String enableDisableComputer(HttpServletRequest request) throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        // Order matters here: the object type and input records are set up before
        // checkAuthorization, and commit happens only after it succeeds.
        MEnableDisableCommitListener enableDisable = new MEnableDisableCommitListener(request);
        enableDisable.setObjectType("computer");
        enableDisable.getInputRecords();
        if(!enableDisable.checkAuthorization())
        {
            enableDisable.fillResultFormat();
            jsonArray = enableDisable.getFormattedResult();
            return jsonArray.toString();
        }
        enableDisable.commitMobileRequest();
        jsonArray = enableDisable.getFormattedResult();
        return jsonArray.toString();
    }
    
    public static String resetComputer(HttpServletRequest request) throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        // Resets a computer's password with the same set-up, authorize, then commit-or-fill
        // sequence as enableDisableComputer.
        MResetPwdCommitListener pesetPwdUserListener = new MResetPwdCommitListener(request);
        pesetPwdUserListener.setObjectType("computer");
        pesetPwdUserListener.getInputRecords();
        if(!pesetPwdUserListener.checkAuthorization())
        {
            pesetPwdUserListener.fillResultFormat();
            jsonArray = pesetPwdUserListener.getFormattedResult();
            return jsonArray.toString();
        }
        pesetPwdUserListener.commitMobileRequest();
        jsonArray = pesetPwdUserListener.getFormattedResult();
        return jsonArray.toString();
    }

    public static String deleteComputer(HttpServletRequest request) throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        // Deletes the selected computer through MDeleteCommitListener; unauthorized requests skip
        // commitMobileRequest and return the filled result.
        MDeleteCommitListener deleteUserListener = new MDeleteCommitListener(request);
        deleteUserListener.setObjectType("computer");
        deleteUserListener.getInputRecords();
        if(!deleteUserListener.checkAuthorization())
        {
            deleteUserListener.fillResultFormat();
            jsonArray = deleteUserListener.getFormattedResult();
            return jsonArray.toString();
        }
        deleteUserListener.commitMobileRequest();
        jsonArray = deleteUserListener.getFormattedResult();
        return jsonArray.toString();
    }

    public static String moveComputer(HttpServletRequest request) throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        // Moves the selected computer through MMoveCommitListener, following the same sequence and
        // reply format as the other actions.
        MMoveCommitListener moveComputerListener = new MMoveCommitListener(request);
        moveComputerListener.setObjectType("computer");
        moveComputerListener.getInputRecords();
        if(!moveComputerListener.checkAuthorization())
        {
            moveComputerListener.fillResultFormat();
            jsonArray = moveComputerListener.getFormattedResult();
            return jsonArray.toString();
        }
        moveComputerListener.commitMobileRequest();
        jsonArray = moveComputerListener.getFormattedResult();
        return jsonArray.toString();
    }
}
