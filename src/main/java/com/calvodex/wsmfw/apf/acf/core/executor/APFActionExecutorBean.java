package com.calvodex.wsmfw.apf.acf.core.executor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;

import java.io.Serializable;

/**
 * 
 * APF Action executor bean which will hold APF action execution data
 *
 */
public class APFActionExecutorBean implements Serializable {

	private static final long serialVersionUID = 3L;
	
	private APFActionBuilderBean actionBuilderBean = null;	//builder value bean
	
	private APFActionExecutorInterface executorClass = null; //executor class
	
	private Object actionResponse = null; 		//represent execution data of APFInputData

	/**
	 * Null means there is no further page to fetch.
	 */
	private String nextToken = null;	// pagination key which needs to be updated to request URL if it is exist.

	private Exception exception = null;	//to handle exception while execution
	
	/**
	 * Read by the handler; when null it is loaded from the APFAPIValues row of the action's URL
	 * id.
	 */
	public String nextTokenRequestStructure = null;

	/**
	 * Initialize action executor bean with default constructor
	 * If it initialize in this way, need to use set method to set argument
	 */
	public APFActionExecutorBean() {
	}
	
	/**
	 * Initialize action executor bean with builder bean
	 * 
	 * @param actionBuilderBean -> builtup details with builder bean 
	 */
	public APFActionExecutorBean(APFActionBuilderBean actionBuilderBean) {
		this.actionBuilderBean = actionBuilderBean;
	}
	
	/**
	 * To set details related to executor Impl which will be already fetched from DB
	 * 
	 * @throws Exception
	 */
	public APFActionExecutorBean build() throws Exception {
		// The executor row is looked up by the executor id of the builder's action input, so the
		// builder bean must be set first; a missing row makes the next line fail.
		Row executorRow = (Row)DBUtil.getRowFromTable("APFActionExecutors", "EXECUTOR_ID", actionBuilderBean.getActionInput().getExecutorId());
		// The class named in EXECUTOR_CLASS must have a public no-argument constructor and
		// implement APFActionExecutorInterface, or the cast throws.
		executorClass = (APFActionExecutorInterface)Class.forName((String)executorRow.get("EXECUTOR_CLASS")).newInstance();
		return this;	
	}
	
	/**
	 * To do actual business logic of action processing
	 * 
	 * @throws Exception
	 */
	public void execute( boolean isRetriedAction ) throws Exception {
	    // A retried action goes to reExecute, which sends the already built request again without
	    // applying the next token.
	    if( !isRetriedAction ) {
	        executorClass.doExecute(this);
	    } else {
	        executorClass.reExecute(this);
	    }
	}

	/**
	 * Method to indicate whether action to be executed again or not
	 * 
	 * @return boolean
	 */
	public boolean hasNext() {
		// Any non-null token, even an empty string, counts as another page; executors clear it by
		// setting null.
		return nextToken != null;
	}
	
	/**
	 * To set action builder using bean
	 * @param actionBuilderBean
	 */
	public void setActionBuilderBean(APFActionBuilderBean actionBuilderBean) {
		this.actionBuilderBean = actionBuilderBean;
	}
	
	/**
	 * To set action response from executor
	 * @param actionResponse
	 */
	public void setActionResponse( Object actionResponse ) {
		this.actionResponse = actionResponse;
	}
	
	/**
	 * To set next token
	 * @param nextToken
	 */
	public void setNextToken( String nextToken ) {
		this.nextToken = nextToken;
	}
	
	/**
	 * To set next token structure
	 * @param nextTokenStructure
	 */
	public void setNextTokenStructure( String nextTokenStructure ) {
		this.nextTokenRequestStructure = nextTokenStructure;
	}
	
	/**
	 * To set exception to APFActionExecutorBean
	 * @param exception
	 */
	public void setException( Exception exception ) {
		this.exception = exception;
	}
	

	/**
	 * To get APFActionBuilderBean
	 * @return APFActionBuilderBean
	 */
	public APFActionBuilderBean getActionBuilderBean() {
		return actionBuilderBean;
	}
	
	/**
	 * To get next token request structure
	 * @return nextTokenRequestStructure
	 */
	public String getNextTokenRequestStructure() {
		return nextTokenRequestStructure;
	}

	/**
	 * To get action response
	 * @return actionResponse
	 */
	public Object getActionResponse() {
		return actionResponse;
	}

	/**
	 * To get next token
	 * @return nextToken
	 */
	public String getNextToken() {
		return nextToken;
	}

	/**
	 * To get exception from the APFActionExecutorBean
	 * @return exception
	 */
	public Exception getException() {
		return exception;
	}

}
