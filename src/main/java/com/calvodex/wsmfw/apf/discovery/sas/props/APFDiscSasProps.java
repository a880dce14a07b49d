/*
 * Binds the discovery props interface to a per-thread user context held by ADSSaSThreadLocal, and
 * carries the user between threads as a "ZUID" string in job input maps. setCurrentUserId writes
 * that key and initialize reads it back on the worker side. Both initialize methods replace only
 * the user and keep the thread's current zaaid.
 */
package com.calvodex.wsmfw.apf.discovery.sas.props;

import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.props.APFDiscPropsInterface;

import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

public class APFDiscSasProps implements APFDiscPropsInterface {
    @Override
    public void initialize(HashMap<String, String> defaultInputs) throws Exception {
        // Long.parseLong throws NumberFormatException when "ZUID" is missing or not numeric, so
        // the thread context stays unset.
        long zuid = Long.parseLong(defaultInputs.get("ZUID"));
        ADSSaSThreadLocal.initialize(zuid, ADSSaSThreadLocal.getCurrentZaaid());
    }

    @Override
    public void initialize(String currentUserId) throws Exception {
        ADSSaSThreadLocal.initialize(Long.parseLong(currentUserId), ADSSaSThreadLocal.getCurrentZaaid());
    }

    @Override
    public void setProperties(Properties discProperties) {
        // Needs the thread-local user to be initialised first, and copies its ZOID into the
        // discovery properties for later handlers.
        discProperties.setProperty("ZOID", ADSSaSThreadLocal.getCurrentUser().getZoid());
    }

    @Override
    public String getCurrentUserId() {
        return String.valueOf(ADSSaSThreadLocal.getCurrentZuid());
    }

    @Override
    public String getCurrentUserId(HashMap<String, String> defaultInputs) {
        return defaultInputs.get("ZUID");
    }

    @Override
    public void setCurrentUserId(HashMap<String, String> jobInputs) {
        // Stores the same "ZUID" key that initialize(HashMap) and getCurrentUserId(HashMap) read
        // back.
        jobInputs.put("ZUID", String.valueOf(ADSSaSThreadLocal.getCurrentZuid()));
    }

    @Override
    public void setCurrentUserId(HashMap<String, String> jobInputs, String currentUserId) {
        jobInputs.put("ZUID", currentUserId);
    }

    @Override
    public void checkUserId() throws APFException {
        // Fails discovery early when no user was bound to this thread.
        if (Objects.isNull(ADSSaSThreadLocal.getCurrentZuid())) {
            throw new APFException("zuid is not passed from the dataFetch callback");
        }
    }
}
