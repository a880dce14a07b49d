/*
 * Loads one column-transform configuration row by its id and keeps the class name, method name and
 * comma-split default arguments found there. The constructor does the lookup, so a built instance
 * already holds whatever the row gave. When no row matches, all three fields keep their null
 * defaults.
 */
package com.calvodex.ads.fw.common.table.converter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.Serializable;

public class TransformerDataCollector implements Serializable {

    private String className = null;
    private String methodName = null;
    protected Object[] transFormerDefaultArguments = null;

    protected TransformerDataCollector(Long transformId) throws BaseStatusCode {

        try {
            // 0 is the equality comparator
            Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnTransformConfigurations", "TRANSFORM_ID"), transformId, 0);
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSUIColumnTransformConfigurations", criteria);
            // With no matching row nothing is set and the constructor returns normally rather than
            // failing.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSUIColumnTransformConfigurations");
                setClassName(row.get("CLASS").toString());
                setMethodName(row.get("METHOD").toString());
                if (row.get("DEFAULT_ARGS") != null) {
                    // DEFAULT_ARGS "a,b" becomes a two-element array; split keeps surrounding
                    // spaces and drops trailing empty strings, so "a,b," also gives two.
                    setTransFormerDefaultArguments(row.get("DEFAULT_ARGS").toString().split(","));
                }
            }
        } catch (DataAccessException e) {
            // Any DataAccessException from the read is rethrown as the framework status built by
            // getBaseStatusCode(7430).
            throw BaseStatusCode.getBaseStatusCode(7430);
        }
    }

    public String getClassName() {
        return className;
    }

    protected void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    protected void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object[] getTransFormerDefaultArguments() {
        return transFormerDefaultArguments;
    }

    protected void setTransFormerDefaultArguments(String[] transFormerDefaultArguments) {
        this.transFormerDefaultArguments = transFormerDefaultArguments;
    }

    /**
     * An empty argument array is reported as null, the same as no arguments, so callers need only
     * a null check.
     */
    public Object[] getArguments() {
        if (transFormerDefaultArguments != null && transFormerDefaultArguments.length > 0) {
            return transFormerDefaultArguments;
        }
        return null;
    }
}
