/*
 * Turns event-to-action mappings, already loaded in a DataObject, into a tree of action beans.
 * createActionTree takes one APFEventsVsActions row, finds its APFEntityActions row in the same
 * DataObject, and builds and populates an APFActionBean for it. It then recursively builds child
 * nodes from the mapping rows whose SUCCESS_OF_ENTITY_ACTION_ID or FAILURE_OF_ENTITY_ACTION_ID
 * equals this row's MAPPING_ID. The mapping rows must form no cycle, since each level recurses
 * into its children until none match.
 */
package com.calvodex.wsmfw.apf.acf.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class APFActionsTree implements Serializable {

    private static final long serialVersionUID = 8578081999772846818L;


    private APFActionBean actionBean;
    private ArrayList<APFActionsTree> successActionNodes;
    private ArrayList<APFActionsTree> failureActionNodes;
    private String paramsCriteria = null;
    private Long delayDuration = null;

    /**
     * Private, so nodes come only from getInstance(), and createActionTree then fills one in.
     */
    private APFActionsTree() {
    }

    public static APFActionsTree getInstance(){
        return new APFActionsTree();
    }

    public APFActionsTree createActionTree(Long appId, DataObject eventDO, Row eventEntityActionRow) throws Exception {

        Row entityActionRow = eventDO.getRow("APFEntityActions", new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"), eventEntityActionRow.get("APP_ENTITY_ACTION_ID"), QueryConstants.EQUAL));

        // APFActionBean.build() reads APFActionExecutions for the execution method and the
        // builder, executor and parser ids. Each node therefore makes a database read even though
        // its mapping rows come from eventDO.
        setActionBean(new APFActionBean((Long)eventEntityActionRow.get("MAPPING_ID"),(Long)entityActionRow.get("ACTION_EXECUTION_ID"), new APFActionInput(appId, (Long)entityActionRow.get("APP_ENTITY_ACTION_ID"), (Long)entityActionRow.get("APP_ENTITY_ID"), (Long)entityActionRow.get("ACTION_EXECUTION_ID")).build(), new APFActionResult((Long)entityActionRow.get("APP_ENTITY_ACTION_ID"))).build());
        setSuccessActionNodes(constructChildActionNodes(appId, (Long)eventEntityActionRow.get("MAPPING_ID"),"SUCCESS_OF_ENTITY_ACTION_ID", eventDO));
        setFailureActionNodes(constructChildActionNodes(appId, (Long)eventEntityActionRow.get("MAPPING_ID"),"FAILURE_OF_ENTITY_ACTION_ID", eventDO));
        setParamsCriteria((String) eventEntityActionRow.get("PARAMS_CRITERIA"));
        // The value goes through toString, so numeric or string column values both parse; a
        // non-numeric value throws NumberFormatException, and an absent one leaves delayDuration
        // null.
        Object delayDurationObj = eventEntityActionRow.get("DELAY_DURATION");
        if (delayDurationObj != null) {
            setDelayDuration(Long.valueOf(delayDurationObj.toString()));
        }
        return this;
    }

    /**
     * The value passed as entityActionId is the parent's MAPPING_ID, matched against the given
     * success or failure column.
     */
    private ArrayList<APFActionsTree> constructChildActionNodes(Long appId, Long entityActionId, String columnName, DataObject eventDO) throws Exception {

        Iterator<Row> eventEntityActionsItr = eventDO.getRows("APFEventsVsActions", new Criteria(Column.getColumn("APFEventsVsActions", columnName), entityActionId, QueryConstants.EQUAL));
        // Stays null rather than empty when no row matches, so callers of getSuccessActionNodes
        // and getFailureActionNodes must check for null.
        ArrayList<APFActionsTree> apfActionsTrees = null;
        if (eventEntityActionsItr.hasNext()) {
            apfActionsTrees = new ArrayList<>();
            do {
                Row eventEntityActionRow = eventEntityActionsItr.next();

                // Each child gets its own fresh node and in turn builds its own success and
                // failure children from the same eventDO.
                apfActionsTrees.add(APFActionsTree.getInstance().createActionTree(appId, eventDO, eventEntityActionRow));
            } while (eventEntityActionsItr.hasNext());
        }
        return apfActionsTrees;
    }

    public void setActionBean(APFActionBean actionBean) {
        this.actionBean = actionBean;
    }

    public void setSuccessActionNodes(ArrayList<APFActionsTree> successActionNodes) {
        this.successActionNodes = successActionNodes;
    }

    public void setFailureActionNodes(ArrayList<APFActionsTree> failureActionNodes) {
        this.failureActionNodes = failureActionNodes;
    }

    public void setParamsCriteria(String paramsCriteria) {
        this.paramsCriteria = paramsCriteria;
    }

    public void setDelayDuration(Long delayDuration) {
        this.delayDuration = delayDuration;
    }

    public APFActionBean getActionBean() {
        return actionBean;
    }

    public ArrayList<APFActionsTree> getSuccessActionNodes() {
        return successActionNodes;
    }

    public ArrayList<APFActionsTree> getFailureActionNodes() {
        return failureActionNodes;
    }

    public String getParamsCriteria() {
        return paramsCriteria;
    }

    public Long getDelayDuration() {
        return delayDuration;
    }

}
