/*
 * Holds a group-membership action: an action type string, a list of FcOption groups, a workflow
 * action id and a script config id. init(JSONObject) and serializeToJSONObject read and write the
 * same four keys (actionType, value, actionId and scriptConfigId), so each can rebuild what the
 * other produced. fillMgmtRuleValue and getAdmpInputList form the same kind of pair for the
 * AdmpInput form, where the action type travels as the input name and the groups as its
 * multiple-value list. updateScriptConfig only overwrites scriptConfigId from a module name.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupAttribute extends Component{

    private String groupActionType ="";
    private ArrayList<FcOption> groupList = new ArrayList<FcOption>();

    /**
     * Defaults hold until init or a setter replaces them: 8 for the action id and 1 for the script
     * config id, which is also the id updateScriptConfig gives the Automation module.
     */
    private Long groupWFActionId =8L;
    private Long scriptConfigId=1L;

    public Long getGroupWFActionId() {
        return groupWFActionId;
    }

    public void setGroupWFActionId(Long groupWFActionId) {
        this.groupWFActionId = groupWFActionId;
    }

    /**
     * Keys are read in order, and a missing or mistyped key throws JSONException, which is only
     * printed. Fields read before the failure keep their new values and later ones keep their old
     * ones.
     */
    public void init(JSONObject fcComponentJsonObject){
        try{

            this.setGroupActionType(fcComponentJsonObject.getString("actionType"));

            
            // An ArrayList under value is adopted as the group list itself, with no check of its
            // element type. A JSONArray instead has each element turned into an FcOption and
            // appended to the current list, so a second call on the same instance adds to the
            // earlier groups rather than replacing them.
            if(fcComponentJsonObject.get("value") instanceof ArrayList){
                this.setGroupList((ArrayList) fcComponentJsonObject.get("value"));
            }
            else if(fcComponentJsonObject.get("value") instanceof JSONArray){ 
                JSONArray groupArray = (JSONArray) fcComponentJsonObject.get("value");
                for (int i = 0; i < groupArray.length(); i++) {
                    groupList.add(new FcOption((JSONObject) groupArray.get(i)));
                }

            }  

           this.setGroupWFActionId(fcComponentJsonObject.getLong("actionId"));
           this.setScriptConfigId(fcComponentJsonObject.getLong("scriptConfigId"));

        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }




    public JSONObject serializeToJSONObject(){

        JSONObject groupListDetailsJsonObject = new JSONObject();
        try{
            groupListDetailsJsonObject.put("actionType",groupActionType); 

            JSONArray fcOptionArray = new JSONArray();

            // Each option is written through its own serialization, so value is always a JSONArray
            // and init takes its JSONArray branch when given this output.
            for (int i = 0; i < groupList.size(); i++) {
                FcOption fcOption = groupList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }

            groupListDetailsJsonObject.put("value",fcOptionArray);
            groupListDetailsJsonObject.put("actionId",groupWFActionId);
            groupListDetailsJsonObject.put("scriptConfigId",scriptConfigId);

        }catch(JSONException e){
            e.printStackTrace();
        }
        return  groupListDetailsJsonObject;

    }

    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            
            // A missing taskId throws here, before groupActionType is touched. compareTo tests
            // numeric equality, which == on two boxed Longs would not.
            Long admpTaskId = valueObj.getLong("taskId");
            // The action defaults to removal, and any of the seven ids below switches it to
            // addToGroup; for example, a taskId equal to WorkFlowUtil.ADDTO_GROUP_ACTION_ID gives
            // addToGroup.
            groupActionType = "removeFromGroup";

            if (admpTaskId.compareTo(WorkFlowUtil.ADDTO_GROUP_ACTION_ID) == 0 ||
                admpTaskId.compareTo(ReportsUtil.ADD_TO_GROUP_USER_MENU_ID) == 0 ||
                admpTaskId.compareTo(ReportsUtil.ADD_TO_GROUP_COMPUTER_MENU_ID) == 0 ||
                admpTaskId.compareTo(ReportsUtil.ADD_TO_GROUP_GROUP_MENU_ID) == 0 ||
                admpTaskId.compareTo(WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID) == 0 ||
                admpTaskId.compareTo(WorkFlowUtil.CONTACT_ADDTO_GROUP_ACTION_ID) == 0 ||
                admpTaskId.compareTo(WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID) == 0) {
                groupActionType = "addToGroup";
            }

            // When fieldValues is present and non-empty, only its first entry is read, and that
            // entry's name overrides the action type chosen above from the task id.
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                if (valueArray.length() > 0) {

                    JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                    AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                    groupActionType = admpInput.getName();
                    // A single-valued input leaves an empty group list, while a multiple-valued
                    // one supplies the new group list.
                    if (!admpInput.getIsMultiple()) {
                        groupList = new ArrayList<FcOption>();
                    } else {
                        admpInput.getMultipleInput();
                        groupList = admpInput.getMultipleInput();
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public ArrayList<AdmpInput> getAdmpInputList(){
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try {

            // Builds the one multiple-valued input that fillMgmtRuleValue reads back: its name
            // carries the action type and its list carries the groups.
            AdmpInput admpInput = new AdmpInput();
            admpInput.setName(groupActionType);
            admpInput.setIsMultiple(true);
            admpInput.setMultipleInput(groupList);
            ArrayList<FcOption> inputList = new ArrayList<FcOption>();

            admpInputList.add(admpInput);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return  admpInputList;
    }

    /**
     * Maps a module name to a script config id from 1 to 5, with both report workflow names
     * sharing 4. An unknown name leaves the current id, and a null name throws
     * NullPointerException from equals.
     */
    public void updateScriptConfig(String moduleName){
        
        if(moduleName.equals("Automation")){
            setScriptConfigId(1L);
        }else if(moduleName.equals("AutomationPolicy")){
            setScriptConfigId(2L);
        }else if (moduleName.equals("Workflow")){
            setScriptConfigId(3L);
        }else if (moduleName.equals("WorkflowFromReports") || moduleName.equals("WorkflowFromReportsRV")){
            setScriptConfigId(4L);
        }else if (moduleName.equals("ReportsToDirectManagement")){
            setScriptConfigId(5L);
        }
    }

    public String getGroupActionType() {
        return groupActionType;
    }

    public void setGroupActionType(String groupActionType) {
        this.groupActionType = groupActionType;
    }

    public ArrayList<FcOption> getGroupList() {
        return groupList;
    }

    public void setGroupList(ArrayList<FcOption> groupList) {
        this.groupList = groupList;
    }

    public Long getScriptConfigId() {
        return scriptConfigId;
    }

    public void setScriptConfigId(Long scriptConfigId) {
        this.scriptConfigId = scriptConfigId;
    }
}
