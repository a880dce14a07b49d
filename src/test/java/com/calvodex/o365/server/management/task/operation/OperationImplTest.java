package com.calvodex.o365.server.management.task.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A sub-operation that fails with an unexpected exception keeps the operation from reporting
 * success.
 */
class OperationImplTest {

    /**
     * Builds a sub-operation that either throws an unchecked exception or records a SUCCESS
     * result, so one operation can mix both outcomes. Every instance gets id 1; only the title
     * tells them apart.
     */
    private static SubOperationImpl subOperation(String title, boolean throwing) {
        SubOperationImpl sub = new SubOperationImpl(1L) {
            @Override
            public JSONObject executeOperation(JSONObject inputData, JSONObject operationResult) throws Exception {
                if (throwing) {
                    throw new IllegalStateException("service unavailable");
                }
                updateResult(operationResult, "done", TaskStatus.SUCCESS, TaskStatus.MessageType.STRING.getMessageType());
                return operationResult;
            }

            // Delegates to executeOperation, so the throw happens on whichever path the operation
            // calls.
            @Override
            public JSONObject executeOperationWithOutValidation(JSONObject inputData, JSONObject operationResult) throws Exception {
                return executeOperation(inputData, operationResult);
            }

            @Override
            public boolean isNull(Object value) {
                return value == null;
            }
        };
        sub.setSubOperationTitle(title);
        return sub;
    }

    @Test
    void operationWithOneThrowingSubOperationIsNotReportedAsSuccess() {
        OperationImpl operation = new OperationImpl(1L);
        operation.setOperationName("MODIFY_USER");
        operation.setOperationCategory("USER");
        operation.setDelayOperation(false);
        operation.addExecutor(subOperation("first step", false));
        operation.addExecutor(subOperation("second step", true));

        JSONObject result = operation.executeOperation(new JSONObject().put("INPUT_ROW", new JSONObject()));

        // One success plus one unexpected exception must give PARTIAL_SUCCESS. The status array
        // still holds one entry per sub-operation, the throwing one included.
        assertEquals(TaskStatus.PARTIAL_SUCCESS, result.get("STATUS_LEVEL"));
        assertEquals(2, result.getJSONObject("STATUS").getJSONArray("STATUS").length());
    }
}
