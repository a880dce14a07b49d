package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response;

/**
 * this is an abstract class for a management framework response.
 *
 * @param <T> type of the wrapped response
 * */
public abstract class MgmtFwAbstractResponse<T> {
    private Long actionExecId;
    private T response;

    public MgmtFwAbstractResponse(T response){
        this.response = response;
        // The subclass hook runs during construction, before any subclass field initializers, so
        // implementations must rely only on the passed response.
        this.actionExecId = extractActionExecId(response);
    }

    protected abstract Long extractActionExecId(T response);

    public abstract boolean isActionCompleted();

    public abstract boolean isActionSuccess();

    public Long getActionExecId(){
        return actionExecId;
    }

    public T getResponse(){
        return response;
    }
}
