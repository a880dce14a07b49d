package com.calvodex.ads.fw.common.technicianaudit.adapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * <p> This class helps to track any custom operations that you do by performing your own technician audit code. </p> <br>
 * <p>
 * To use an implementation of this as the adapter class of an operation, associate it with the operation in the <b>HANDLER_CLASS_NAME</b> key. <br> <br> </p>
 */
public interface OperationAdapter
{

  /**
   * <p>
   * This method is invoked immediately before a certain operation gets executed. You can intercept it and perform any operations that you want.
   * </p>
   *
   * @param request
   *          A {@link HttpServletRequest} object.
   * @param response
   *          A {@link HttpServletResponse} object.
   * @param operationDetails
   *          Operation details passed as a JSONObject.
   * @param additionalParams
   *          Additional Parameters sent as a JSONObject to this method so that you can use it in any way you want.
   */
  public void handlePreOperation (HttpServletRequest request, HttpServletResponse response, JSONObject operationDetails, JSONObject additionalParams);


  /**
   * <p>
   * This method is invoked immediately after a certain operation gets executed. You can intercept it and perform any operations that you want.
   * </p>
   *
   * @param request
   *          A {@link HttpServletRequest} object.
   * @param response
   *          A {@link HttpServletResponse} object.
   * @param operationDetails
   *          Operation details passed as a JSONObject.
   * @param additionalParams
   *          Additional Parameters sent as a JSONObject to this method so that you can use it in any way you want.
   */
  public void handlePostOperation (HttpServletRequest request, HttpServletResponse response, JSONObject operationDetails, JSONObject additionalParams);

  /**
   * Called with only the name of the operation about to run; hands it on to
   * {@link #handlePreOperation(HttpServletRequest, HttpServletResponse, JSONObject, JSONObject)} as OPERATION_NAME.
   */
  default void handlePreOperation (HttpServletRequest request, HttpServletResponse response, String operationName)
  {
    handlePreOperation(request, response, new JSONObject().put("OPERATION_NAME", operationName), new JSONObject());
  }

  /**
   * Called with only the name of the operation that has run; hands it on to
   * {@link #handlePostOperation(HttpServletRequest, HttpServletResponse, JSONObject, JSONObject)} as OPERATION_NAME.
   */
  default void handlePostOperation (HttpServletRequest request, HttpServletResponse response, String operationName)
  {
    handlePostOperation(request, response, new JSONObject().put("OPERATION_NAME", operationName), new JSONObject());
  }
}
