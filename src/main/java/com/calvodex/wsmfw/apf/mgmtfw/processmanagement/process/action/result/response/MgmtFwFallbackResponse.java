package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response;

/**
 * this class will only have the action execution id of an action.
 *
 * */
public final class MgmtFwFallbackResponse extends MgmtFwAbstractResponse<Long> {

    /**
     * The wrapped value is itself the action execution id, so the response carries nothing else.
     */
    public MgmtFwFallbackResponse(Long response) {
        super(response);
    }

    @Override
    protected Long extractActionExecId(Long response) {
        return response;
    }

    @Override
    public boolean isActionCompleted() {
        return true;
    }

    @Override
    public boolean isActionSuccess() {
        return false;
    }
}
