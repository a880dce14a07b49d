/*
 * Singleton callback that takes action execution responses, hands each to the result handler set
 * on its action, and then reports the action's outcome to MgmtFwDecisionManager. Every branch
 * finds the action from the execution id through MgmtFwResponseUtil.getActionId and
 * MgmtFwProcessAction.getActionObject. Each branch that calls the result handler does so before
 * the decision manager, so if the handler throws, no outcome is reported. The outcome is passed as
 * an error flag, which is the negation of success.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result;

import com.calvodex.wsmfw.apf.mgmtfw.callback.interfaces.MgmtFwActionCallback;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwAbstractResponse;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwFallbackResponse;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponse;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponseCollection;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwResponseUtil;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.decision.MgmtFwDecisionManager;

import java.util.Optional;

/**
 * <code>MgmtFwResultListener.java</code> class
 * implements {@code MgmtFwActionCallback} class and
 * invoke the {@code MgmtFwDecisionManager}
 * after completing the corresponding action.
 *
 * @param <R> defines the response data
 */
public final class MgmtFwResultListener<R> implements MgmtFwActionCallback<R> {
    /**
     * Raw type, so the same instance is returned whatever R the caller expects.
     */
    private static volatile MgmtFwResultListener instance;

    /**
     * The static synchronized method already holds the class monitor, and the inner block takes
     * the same lock again. The null check under that lock means at most one instance is created.
     */
    public static synchronized MgmtFwResultListener getInstance() {
        synchronized (MgmtFwResultListener.class) {
            if (instance == null) {
                instance = new MgmtFwResultListener();
            }
            return instance;
        }
    }

    /**
     * Dispatches on the runtime type of the response. The checks run in order and the first match
     * wins, so the MgmtFwAbstractResponse branch only gets responses that match none of the
     * earlier types. A response that matches no branch is ignored without error.
     */
    @Override
    public void onComplete(Object response) {
        if (response instanceof MgmtFwObjectResponse) {
            onSingleActionCompleted((MgmtFwObjectResponse) response);
        } else if (response instanceof MgmtFwObjectResponseCollection) {
            onCollectionActionCompleted((MgmtFwObjectResponseCollection) response);
        } else if (response instanceof Long) {
            // A bare Long is taken as the action execution id itself, with no payload.
            onActionCompletion((Long) response);
        } else if (response instanceof MgmtFwFallbackResponse) {
            // Fallback responses skip the result handler and go straight to the decision manager.
            MgmtFwFallbackResponse fallBackResponse = (MgmtFwFallbackResponse) response;
            Long actionExecId = fallBackResponse.getActionExecId();
            MgmtFwProcessAction action = MgmtFwProcessAction.getActionObject(MgmtFwResponseUtil.getActionId(actionExecId));
            MgmtFwDecisionManager.onActionCompletion(actionExecId, action, !fallBackResponse.isActionSuccess());
        } else if (response instanceof MgmtFwAbstractResponse) {
            MgmtFwAbstractResponse<?> mgmtFwAbstractResponse = (MgmtFwAbstractResponse) response;
            Long actionExecId = mgmtFwAbstractResponse.getActionExecId();
               MgmtFwProcessAction action = MgmtFwProcessAction.getActionObject(MgmtFwResponseUtil.getActionId(actionExecId));
               handleActionResponse(actionExecId, action, (R) response);
            // Every response in this branch is stored, but only one flagged as completed reports
            // an outcome.
            if (mgmtFwAbstractResponse.isActionCompleted()) {
                var isSuccess = mgmtFwAbstractResponse.isActionSuccess();
                MgmtFwDecisionManager.onActionCompletion(actionExecId, action, !isSuccess);
            }
        }
    }

    /**
     * Unlike handleActionResponse, this method skips a missing result handler instead of throwing.
     * The error flag is set if any object of the execution was not successful.
     */
    private void onActionCompletion(Long actionExecId) {
        MgmtFwProcessAction action = MgmtFwProcessAction.getActionObject(MgmtFwResponseUtil.getActionId(actionExecId));
        Optional<MgmtFwResultDataHandler> resultHandlerOptional = action.getResponseHandler();
        if(resultHandlerOptional.isPresent()) {
            // The execution id is passed both as the id and as the response data.
            resultHandlerOptional.get().handleResult(actionExecId, actionExecId,  action);
        }
        boolean isError = !MgmtFwResponseUtil.isAllObjectsSuccessful(actionExecId);
        MgmtFwDecisionManager.onActionCompletion(actionExecId, action, isError);
    }


    /**
     * <code>onSingleActionCompleted</code> method is called
     * on processing a single object action execution.
     *
     * @param response contains the action execution output data.
     */
    private void onSingleActionCompleted(MgmtFwObjectResponse<?> response) {
        Long actionExecId = response.getActionExecId();
        MgmtFwProcessAction action = MgmtFwProcessAction.getActionObject(MgmtFwResponseUtil.getActionId(actionExecId));
        // Any status other than SUCCESS counts as an error, so a PARTIAL_SUCCESS single response
        // is reported as an error.
        boolean isError = !response.getStatus().equals(MgmtFwResponseConstants.ResponseStatus.SUCCESS);
        handleActionResponse(actionExecId, action, (R) response);
        MgmtFwDecisionManager.onActionCompletion(actionExecId, action, isError);
    }


    /**
     * <code>onCollectionActionCompleted</code> method is called
     * on processing a single batch of objects action execution.
     *
     * @param response contains the action execution output data.
     */
    private void onCollectionActionCompleted(MgmtFwObjectResponseCollection<?> response) {
        Long actionExecId = response.getActionExecId();
        MgmtFwProcessAction action = MgmtFwProcessAction.getActionObject(MgmtFwResponseUtil.getActionId(actionExecId));
        handleActionResponse(actionExecId, action, (R) response);
        // Batches are stored on arrival, but the decision manager is only called once responses
        // for all objects of the execution are recorded in the action's entity table.
        // Boolean.TRUE.equals treats a null result as not yet complete.
        if (Boolean.TRUE.equals(MgmtFwResponseUtil.isAllObjectsResponseReceived(actionExecId, action.getTableNameByObjectType(action.isAAAEntities(), true)))) {
            boolean isError = !MgmtFwResponseUtil.isAllObjectsSuccessful(actionExecId);
            MgmtFwDecisionManager.onActionCompletion(actionExecId, action, isError);
        }
    }

    /**
     * <code>handleActionResponse</code> method get the response handler and handle the respective response
     * @param actionExecId represent actionExecutionId
     * @param action represent object of MgmtFwProcessAction
     * @param response represent the incoming response
     */
    private void handleActionResponse(Long actionExecId, MgmtFwProcessAction action, R response) {
        // If no handler is configured, an ActionError of type UNKNOWN_ERROR is thrown, and the
        // caller never reaches the decision manager.
        Optional<MgmtFwResultDataHandler> resultHandlerOptional = action.getResponseHandler();
        if(resultHandlerOptional.isPresent()) {
            resultHandlerOptional.get().handleResult(actionExecId, response, action);
            return;
        }
        throw new MgmtFwException.ActionError("Error occurred while retrieving action result handler.", MgmtFwException.ActionError.ErrorType.UNKNOWN_ERROR);
    }
}
