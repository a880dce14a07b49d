/*
 * One ordered action step of a sub-process, read from an XML element. It can carry a decision that
 * is looked up in the same document by DECISION_ID.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.sequence;

import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.decision.MgmtFwActionDecision;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwXMLUtils;

import java.io.Serializable;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MgmtFwActionSequence implements Serializable {

	private static final long serialVersionUID = 1L;

	private String subProcessId;

	private String actionId;

	private Integer order;

	private MgmtFwActionDecision decision;

	/**
	 * The one-argument constructor runs first and sets decision to null. The decision is then
	 * built from the MgmtFwActionDecision element whose DECISION_ID equals this element's.
	 */
	public MgmtFwActionSequence(Element element, Document document) {
		this(element);
		this.decision = new MgmtFwActionDecision(
				MgmtFwXMLUtils.getElementFromXml(document, "MgmtFwActionDecision",
						"DECISION_ID",
						element.getAttribute("DECISION_ID")));
	}

	public MgmtFwActionSequence(Element element) {
		this.subProcessId = element.getAttribute("SUB_PROCESS_ID");
		this.actionId = element.getAttribute("ACTION_ID");
		// ORDER must be an integer string; a missing or non-numeric value throws
		// NumberFormatException.
		this.order = Integer.parseInt(element.getAttribute("ORDER"));
		this.decision = null;
	}

	public String getSubProcessId() {
		return subProcessId;
	}

	public String getActionId() {
		return actionId;
	}

	public Integer getOrder() {
		return order;
	}

	/**
	 * Empty for steps built without the document.
	 */
	public Optional<MgmtFwActionDecision> getDecision() {
		return Optional.ofNullable(decision);
	}
}
