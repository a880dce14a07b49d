package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.decision;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A decision of an action sequence (an MgmtFwActionDecision element): its id, name, description
 * and the class that decides.
 */
public class MgmtFwActionDecision implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String decisionId;
    private final String decisionName;
    private final String description;
    private final String decisionHandler;

    public MgmtFwActionDecision(Element element) {
        if (element == null) {
            throw new IllegalArgumentException("No decision element");
        }
        this.decisionId = element.getAttribute("DECISION_ID");
        this.decisionName = element.getAttribute("DECISION_NAME");
        this.description = element.getAttribute("DESCRIPTION");
        this.decisionHandler = element.getAttribute("DECISION_HANDLER");
    }

    public String getDecisionId() {
        return this.decisionId;
    }

    public String getDecisionName() {
        return this.decisionName;
    }

    public String getDescription() {
        return this.description;
    }

    /** Class name of the MgmtFwActionDecisionHandler that decides. */
    public String getDecisionHandler() {
        return this.decisionHandler;
    }
}
