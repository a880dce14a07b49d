/*
 * Holds one sub-process sequence entry read from a DOM element. It stores the owning process id,
 * the sub-process id, an order number and two flags, all fixed at construction and exposed through
 * read-only getters.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.sequence;

import java.io.Serializable;

import org.w3c.dom.Element;

public class MgmtFwSubProcessSequence implements Serializable {
    private static final long serialVersionUID = 1L;
    private String processId;
    private String subProcessId;
    private Integer order;
    private Boolean isPrimarySubProcess;
    private Boolean isDynamicSubProcess;
    public MgmtFwSubProcessSequence(Element element) {
        this.processId = element.getAttribute("PROCESS_ID");
        this.subProcessId = element.getAttribute("SUB_PROCESS_ID");
        // Integer.parseInt throws NumberFormatException when ORDER is absent or not a whole
        // number, so every element must carry a numeric ORDER.
        this.order = Integer.parseInt(element.getAttribute("ORDER"));
        // Boolean.parseBoolean yields true only for "true" in any letter case; a missing or
        // different value gives false rather than an error.
        this.isPrimarySubProcess = Boolean.parseBoolean(element.getAttribute("IS_PRIMARY"));
        this.isDynamicSubProcess = Boolean.parseBoolean(element.getAttribute("IS_DYNAMIC_SUB_PROCESS"));
    }
    public String getProcessId() {
        return processId;
    }
    public String getSubProcessId() {
        return subProcessId;
    }
    public Integer getOrder() {
        return order;
    }
    public Boolean isDynamicSubProcess() {
        return isDynamicSubProcess;
    }
    public Boolean isPrimarySubProcess() {
        return isPrimarySubProcess;
    }


}
