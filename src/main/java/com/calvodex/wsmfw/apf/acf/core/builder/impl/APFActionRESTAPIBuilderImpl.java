package com.calvodex.wsmfw.apf.acf.core.builder.impl;

import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderInterface;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds a REST request of an action from its URL (APFAPIURLs of the input's URL id and
 * environment): the URL keys are filled from the URL values, headers and query params from the
 * header and param values, the body from the properties, and, when the action runs with a
 * credential, the Authorization header is added.
 */
public class APFActionRESTAPIBuilderImpl implements APFActionBuilderInterface {

	private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIBuilderImpl.class.getName());

	@Override
	public void doBuild(APFActionBuilderBean actionBuilderBean) throws Exception {
		try {
			APFActionInput actionInput = actionBuilderBean.getActionInput();
			APFAPIURLBean urlBuilder = new APFAPIURLBean(actionInput.getURLId(), actionInput.getEnvironmentId()).build();

			// An empty map replaces missing URL and header values, while param values are passed
			// on as they are, null included.
			HashMap<Object, Object> urlValues = actionInput.getURLValues() != null ? actionInput.getURLValues() : new HashMap<>();
			urlBuilder.processBaseURLWithData(new JSONObject(), urlValues);

			APFAPIBean apiBuilder = new APFAPIBean(urlBuilder, actionInput.getHeaderValues() != null ? actionInput.getHeaderValues() : new HashMap<>(), actionInput.getParamValues());
			if (urlBuilder.getParamsDO() != null) {
				// The body is loaded only when the URL defines params; otherwise the properties
				// are not used.
				apiBuilder.loadBodyContent(actionInput.getProperties());
			}

			// Either a credential id or a base credential adds the Authorization header, so the
			// credential id used for the URL keys may be null here.
			if (actionInput.getCredentialId() != null || actionInput.getBaseCredential() != null) {
				apiBuilder.appendHeaders(APFCredentialModuleHandler.getAuthorizationHeaderMap(actionInput, actionInput.getCredentialId(), null,
						APFCredentialUtil.getURLKeys(actionInput.getCredentialId(), actionInput.getAppConfigId()), apiBuilder, urlBuilder));
			}

			// The builders are set only after every step succeeded. On any failure they keep their
			// earlier values, and the exception is recorded on the bean instead of being thrown.
			actionBuilderBean.setURLBuilder(urlBuilder);
			actionBuilderBean.setApiBuilder(apiBuilder);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred in builder :: ", exception);
			actionBuilderBean.setException(exception);
		}
	}

	/** A retried action is built again from the same input, so that tokens and URL values are current. */
	@Override
	public void reBuild(APFActionBuilderBean actionBuilderBean) throws Exception {
		// Clearing first keeps a successful rebuild from carrying the earlier exception; a failing
		// rebuild sets it again.
		actionBuilderBean.setException(null);
		doBuild(actionBuilderBean);
	}
}
