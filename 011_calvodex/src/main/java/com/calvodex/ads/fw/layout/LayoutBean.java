/*
 * Shares one LayoutDataContainer per HTTP session among layout beans, and can drop it from the
 * session.
 */
package com.calvodex.ads.fw.layout;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LayoutBean extends com.calvodex.ads.fw.common.layout.LayoutBean {

	private static final Logger LOGGER = Logger.getLogger(com.calvodex.ads.fw.layout.LayoutBean.class.getName());

	private HttpSession session = null;

	public LayoutBean() {
	}

	/**
	 * The container is created only when the session lacks it, so later beans reuse it through the
	 * inherited dataContainer.
	 */
	public LayoutBean(HttpServletRequest request) {
		this.session = request.getSession();
		if (this.session.getAttribute("LayoutDataContainer") == null)
			this.session.setAttribute("LayoutDataContainer", new com.calvodex.ads.fw.common.layout.LayoutDataContainer());		
		dataContainer = (com.calvodex.ads.fw.common.layout.LayoutDataContainer) this.session.getAttribute("LayoutDataContainer");
	}

	/**
	 * After the no-argument constructor session is null; the failure is only logged.
	 */
	public void removeSession() {
		try {
			this.session.removeAttribute("LayoutDataContainer");
		} catch (Exception e) {
			LOGGER.log (Level.SEVERE, "Exception occurred while removing session : ", e);
		}
	}
}
