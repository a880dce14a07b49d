/*
 * Reads the entities through the parent handler, then checks only the first entity in the returned
 * set. Its attribute map is emptied when its employee_number value has more than 20 characters,
 * and the set is returned either way.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.bulk;

import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;

import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MgmtFwDFSAppInputDataHandler extends MgmtFwDFSInputDataHandler {

    private static final Logger LOGGER = Logger.getLogger(MgmtFwDFSAppInputDataHandler.class.getName());

    @Override
    public HashSet<MgmtFwEntityDetails> handleInputData(MgmtFwProcessAction action, Long actionExecId, String inputData){
        HashSet<MgmtFwEntityDetails> entityDetails = super.handleInputData(action, actionExecId, inputData);
        try {
            MgmtFwEntityDetails mgmtEntity = entityDetails.iterator().next();
            Map<String,Object> entityMap = mgmtEntity.getAttributeMap();
            // For example, a 21-character value clears the map, while one of exactly 20 characters
            // keeps it.
            if(!entityMap.isEmpty() && entityMap.containsKey("employee_number") && entityMap.get("employee_number").toString().length() > 20) {
                entityMap.clear();
            }
        } catch (Exception ex) {
            // An empty set makes next() throw; that and any other error here is only logged.
            LOGGER.log(Level.SEVERE, "Error while checking sagehr user details input data",ex);
        }
        return entityDetails;
    }
}
