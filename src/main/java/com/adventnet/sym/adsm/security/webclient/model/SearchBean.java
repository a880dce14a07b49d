/*
 * Form bean for template search that reuses TemplateBean's schema loading and carries an optional
 * SearchListener set by callers.
 */
package com.adventnet.sym.adsm.security.webclient.model;

import javax.servlet.http.HttpServletRequest;

public class SearchBean extends TemplateBean {
    private SearchListener listener = null;
    public SearchBean() {
        super();
    }

    /**
     * Loads schema values through the inherited initSchemaValues; a failure is printed and
     * rethrown as a plain Exception whose message prefixes the original one.
     */
    public void init(HttpServletRequest request) throws Exception {
        try {
            initSchemaValues(request);
        }
        catch(Exception e) {
            e.printStackTrace();
            String message = "Error while reading Schema Values. " + e.getMessage();
            throw new Exception(message);
        }
    }

    public SearchListener getListener() {
        return listener;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }
}
