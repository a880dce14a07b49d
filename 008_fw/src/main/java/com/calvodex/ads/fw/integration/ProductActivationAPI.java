/*
 * Handles two product actions, activating a product and starting it, both through
 * ProductActivationHandler. Each writes a one-entry status JSON, SUCCESS_STATUS or ERROR_STATUS
 * with text from the request's locale bundle, directly to the response writer and returns null;
 * exceptions are left to the caller.
 */
package com.calvodex.ads.fw.integration;

import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProductActivationAPI {

	private static volatile ProductActivationAPI instance = null;

	public static ProductActivationAPI getInstance() {
		if (instance == null) {
			synchronized (ProductActivationAPI.class) {
				if (instance == null) {
					instance = new ProductActivationAPI();
				}
			}
		}
		return instance;
	}

	public String activateProduct(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		String pName = request.getParameter("pName");
		if (ProductActivationHandler.activateProduct(pName)) {
			status.put(IntegrationConstants.STATUS.SUCCESS_STATUS, rb.getString("ads.common.text.success"));
		} else {
			status.put(IntegrationConstants.STATUS.ERROR_STATUS, rb.getString("ads.common.text.fail"));
		}
		response.getWriter().write(status.toString());
		return null;
	}

	public String startProduct(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		String productName = request.getParameter("productName");
		// With HA enabled, only the master server may start a product; any other node replies with
		// an error and never calls the handler.
		if (HAHandler.isHAEnabled() && !HAHandler.isMasterServer()) {
			status.put(IntegrationConstants.STATUS.ERROR_STATUS, rb.getString("ads.home.layout.promotion.ha.activated.failed.msg"));
		} else {
			if (ProductActivationHandler.startProduct(productName)) {
				status.put(IntegrationConstants.STATUS.SUCCESS_STATUS, rb.getString("ads.admin.personalize.message.success"));
			} else {
				// The support address comes from the bundle and is passed as the format argument
				// of the startup-failure message.
				String supportMailId = rb.getString("ads.common.text.email");
				status.put(IntegrationConstants.STATUS.ERROR_STATUS,
						MessageFormat.format(rb.getString("ads.home.layout.promotion.startup_failed"), supportMailId));
			}
		}
		response.getWriter().write(status.toString());
		return null;
	}
}
