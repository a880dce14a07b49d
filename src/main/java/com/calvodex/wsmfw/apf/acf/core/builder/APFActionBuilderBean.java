package com.calvodex.wsmfw.apf.acf.core.builder;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This bean holds the complete details of the builder, which will be used at the time of processing.
 */
public class APFActionBuilderBean implements Serializable {
    private static final long serialVersionUID = 4L;
    private APFActionInput actionInput = null;
    private APFAPIURLBean urlBuilder = null;
    private APFAPIBean apiBuilder = null;
    /**
     * Serialized along with the bean, so any stored exception must itself be serializable.
     */
    private Exception exception = null;

    /**
     * Creates new APFActionBuilderBean Object
     */
    public APFActionBuilderBean() {

    }

    /**
     * Creates new APFActionBuilderBean object with Action Input
     * @param actionInput Input given at the time of executing action
     */
    public APFActionBuilderBean(APFActionInput actionInput) {
        this.actionInput = actionInput;
    }

    /**
     * Retrieves the ActionBuilder Class for the given builder name and call the doBuild() function in the implementation class
     * @param isRetry If isRetry is true the call goes to reBuild() function else doBuild() function will be called
     * @return APFActionBuilderBean object with the builder details for processing
     * @see APFActionRESTAPIBuilderImpl#doBuild(APFActionBuilderBean)
     * @see APFActionRESTAPIBuilderImpl#reBuild(APFActionBuilderBean)
     * @see DBUtil#getRowFromTable(String, String, Object)
     * @throws ClassNotFoundException if none of the classes are found with the specified string name for Class.forName
     * @throws Exception if exception occurs at the time of build.
     */
    public APFActionBuilderBean build(boolean isRetry) throws Exception {
        // actionInput must be set before build is called, otherwise this line throws
        // NullPointerException; the no-arg constructor leaves it null.
        Row builderRow = (Row) DBUtil.getRowFromTable("APFActionBuilders", "BUILDER_ID", actionInput.getBuilderId()); // No I18N
        // BUILDER_CLASS must name a class with a public no-arg constructor that implements
        // APFActionBuilderInterface, or this throws a reflection or ClassCastException. A new
        // instance is created on every build call.
        APFActionBuilderInterface builderClass = (APFActionBuilderInterface) Class.forName(((String) builderRow.get("BUILDER_CLASS"))).newInstance(); // No I18N
        if (!isRetry) {
            builderClass.doBuild(this);
        } else {
            builderClass.reBuild(this);
        }
        // Returns this same bean, which the builder mutated in place, not a copy.
        return this;
    }

    /**
     * Builds with the given URL values added to (and replacing the same keys of) the action
     * input's URL values, as a first run.
     */
    public APFActionBuilderBean build(JSONObject urlValues) throws Exception {
        HashMap<Object, Object> values = actionInput.getURLValues() != null ? actionInput.getURLValues() : new HashMap<>();
        if (urlValues != null) {
            values.putAll(APFCommonUtil.convertJSONToHashMap(urlValues));
        }
        actionInput.setURLValues(values);
        return build(false);
    }

    public APFActionInput getActionInput() {
        return actionInput;
    }

    public void setActionInput(APFActionInput actionInput) {
        this.actionInput = actionInput;
    }

    public APFAPIURLBean getURLBuilder() {
        return urlBuilder;
    }

    public void setURLBuilder(APFAPIURLBean urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public APFAPIBean getApiBuilder() {
        return apiBuilder;
    }

    public void setApiBuilder(APFAPIBean apiBuilder) {
        this.apiBuilder = apiBuilder;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
