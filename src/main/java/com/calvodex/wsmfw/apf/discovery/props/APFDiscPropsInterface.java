/*
 * Contract for the discovery properties handlers that APFDiscProps delegates to. It covers setup
 * from default inputs or from a user id, and setting properties. It also covers getting, setting
 * and checking the current user id, where the check throws APFException.
 */
package com.calvodex.wsmfw.apf.discovery.props;

import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.HashMap;
import java.util.Properties;

public interface APFDiscPropsInterface {

    void initialize(HashMap<String, String> defaultInputs) throws Exception;

    void initialize(String currentUserId) throws Exception;

    void setProperties(Properties discProperties);

    String getCurrentUserId();

    String getCurrentUserId(HashMap<String, String> defaultInputs);

    void setCurrentUserId(HashMap<String, String> jobInputs);

    void setCurrentUserId(HashMap<String, String> jobInputs, String currentUserId);

    void checkUserId() throws APFException;
}
