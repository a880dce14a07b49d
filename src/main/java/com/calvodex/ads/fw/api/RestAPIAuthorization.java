/*
 * Interface with two hooks: isAuthorized gives a yes/no verdict for a request and may throw;
 * cleanupTask takes request and response.
 */
package com.calvodex.ads.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * To perform authorization tasks for restApi
 * */

public interface RestAPIAuthorization {

    public boolean isAuthorized(HttpServletRequest request) throws Exception;

    public void cleanupTask(HttpServletRequest request,HttpServletResponse response);

}
