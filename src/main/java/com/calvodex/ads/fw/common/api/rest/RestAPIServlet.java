/*
 * Sends each REST request to an API method chosen by the request's URL rule. service runs fixed
 * steps in order: authorise, find the method named by the rule's apimethod attribute, build its
 * arguments from the parameter annotations, run the preCheck hook, then invoke the method and
 * write its APIResponse through RestUtil. Methods are found by reflection and cached in a map
 * shared by every servlet instance. An ADSException becomes an error response, and any other
 * throwable is logged and turned into an internal server error.
 */
package com.calvodex.ads.fw.common.api.rest;

import com.adventnet.iam.security.ActionRule;
import com.calvodex.ads.fw.common.api.rest.annotation.ADSRestAnnotationResolver;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.exception.ADSException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestAPIServlet extends HttpServlet {

  private static final long serialVersionUID = -1L;

  private static final String URLRULE = "urlrule";

  private static final String API_METHOD = "apimethod";

  private static final String PACKAGE_SEPERATOR = ".";

  private static Logger logger = Logger.getLogger(RestAPIServlet.class.getName());

  /**
   * Maps the class name, a dot and the method name to the Method. It is a concurrent map because
   * many request threads read and fill it at once.
   */
  private static final Map<String, Method> API_METHODS = new ConcurrentHashMap<String, Method>();

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    try {
      authorise(request);
      Method method = getMethodToCall(request);
      Object[] parameterValues = getParameterValues(request, method);
      // A non-null result from preCheck is used instead of calling the API method. The base hook
      // always returns null.
      APIResponse apiResponse = preCheck(method, parameterValues);
      if (apiResponse == null) {
        apiResponse = getResponse(method, parameterValues);
      }
      RestUtil.setHttpResponse(response, apiResponse);
    } catch (ADSException e) {
      e.logException(logger);
      RestUtil.setHttpResponse(response, APIResponseBuilder.getErrorResponse(e));
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Error occured invoking the API : " +
                                   ((ActionRule) request.getAttribute(URLRULE))
                                       .getCustomAttribute(API_METHOD), e);

      RestUtil.setHttpResponse(response, APIResponseBuilder.getInternalServerError(e));
    }
  }

  private APIResponse getResponse(Method method, Object[] parameterValues) throws Throwable {
    APIResponse apiResponse;
    try {
      // The null target means only static methods can be invoked here. InvocationTargetException
      // wraps whatever the API method threw, and rethrowing its cause lets an ADSException reach
      // the ADSException catch in service.
      apiResponse = (APIResponse) method.invoke(null, parameterValues);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    return apiResponse;
  }

  private Method getMethodToCall(HttpServletRequest request) throws ClassNotFoundException {
    ActionRule rule = (ActionRule) request.getAttribute(URLRULE);
    String apiMethod = rule.getCustomAttribute(API_METHOD);
    return getMethod(apiMethod);
  }

  /**
   * Subclasses can override this to answer with a response of their own before the API method
   * runs.
   */
  protected APIResponse preCheck(Method method, Object[] parameterValues) {
    return null;
  }

  /**
   * First step in service. The base version does nothing, and any exception a subclass throws here
   * is caught by service and becomes an error response.
   */
  protected void authorise(HttpServletRequest request) {

  }

  /**
   * On a cache miss the whole declaring class is scanned, so one load adds entries for all its
   * qualifying methods. If the name is still absent afterwards, null is returned.
   */
  private Method getMethod(String apiMethod) throws ClassNotFoundException {
    if (API_METHODS.containsKey(apiMethod)) {
      return API_METHODS.get(apiMethod);
    }
    fillAPIMethods(apiMethod);
    return API_METHODS.get(apiMethod);
  }

  private void fillAPIMethods(String apiMethod)
      throws ClassNotFoundException, SecurityException {
    String className = getClassName(apiMethod);
    Class<?> apiClass = Class.forName(className);
    Method[] methods = apiClass.getDeclaredMethods();

    for (Method method : methods) {
      // Only public methods whose return type is APIResponse or a subtype are cached.
      if (Modifier.isPublic(method.getModifiers()) &&
              APIResponse.class.isAssignableFrom(method.getReturnType())) {
        API_METHODS.put(className + PACKAGE_SEPERATOR + method.getName(), method);
      }
    }
  }

  private String getClassName(String apiMethod) {
    // Example: for "pkg.Api.list" this yields "pkg.Api", and the text after the last dot is the
    // method name.
    return apiMethod.substring(0, apiMethod.lastIndexOf(PACKAGE_SEPERATOR));
  }

  private Object[] getParameterValues(HttpServletRequest request, Method method)
      throws Exception {
    ArrayList<Object> paramList = new ArrayList<Object>();
    Class<?>[] parameterTypes = method.getParameterTypes();
    Annotation[][] annotations = method.getParameterAnnotations();
    for (int i = 0; i < parameterTypes.length; i++) {
      // Only the first annotation on each parameter is used, so every parameter must carry at
      // least one. The resolver builds the value from that annotation and the parameter's type.
      Annotation annotation = annotations[i][0];
      Class<?> paramDataType = parameterTypes[i];
      paramList.add(
          ADSRestAnnotationResolver.getInstance().getParameterValue(request, annotation, paramDataType));
    }
    return paramList.toArray();
  }
}
