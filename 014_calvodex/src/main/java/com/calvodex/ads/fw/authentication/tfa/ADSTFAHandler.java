package com.calvodex.ads.fw.authentication.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modes and settings of the two-factor authentication served by the authenticators of this
 * package; the modes are the rows of ADSTFAProviderModes, as for the two-factor framework.
 */
public class ADSTFAHandler {

	private static Logger out = Logger.getLogger("ADSLogger");
	private static final String PROVIDER_MODES = "ADSTFAProviderModes";

	/**
	 * Authenticator of this package for each mode name.
	 */
	private static final String[][] MODE_CLASSES = {
		{"TFA_MAIL_AUTHENTICATOR", "ADSVCAuthenticator"},
		{"TFA_GOOGLE_AUTHENTICATOR", "ADSGoogleAuthenticator"},
		{"TFA_RSA_AUTHENTICATOR", "ADSRSAAuthenticator"},
		{"TFA_DUO_AUTHENTICATOR", "ADSDuoWebAuthenticator"}
	};

	public static Long getTFAModeID(String modeName) {
		return ADSTwoFactorHandler.getTwoFactorAuthModeID(modeName);
	}

	/**
	 * Settings of the mode as PARAM_NAME to PARAM_VALUE (ADSTFAModeParams).
	 */
	public static JSONObject getTFAProperties(String modeName) {
		return ADSTwoFactorHandler.getTwoFactorAuthProperties(modeName);
	}

	public static boolean isForceTFAEnabled() {
		return ADSTwoFactorHandler.isForceTFAEnabled();
	}

	public static boolean isTFAEnabled() {
		return ADSTwoFactorHandler.isTwoFactorAuthEnabled();
	}

	/**
	 * Switches two-factor authentication on or off.
	 */
	public static void setTFAStatus(Boolean status) {
		ADSTwoFactorHandler.setTwoFactorConfigStatus(status);
	}

	/**
	 * Class of the authenticator of this package serving the mode, null for any other mode.
	 */
	public static String getTFAClassName(String modeName) {
		for (String[] modeClass : MODE_CLASSES) {
			if (modeClass[0].equalsIgnoreCase(modeName)) {
				return ADSTFAHandler.class.getPackage().getName() + "." + modeClass[1];
			}
		}
		return null;
	}

	/**
	 * Enables or disables the mode of the given MODE_ID.
	 */
	public static void updateTFAModeStatus(String modeId, Boolean status) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(PROVIDER_MODES, "MODE_ID"), Long.valueOf(modeId), QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get(PROVIDER_MODES, criteria);
			Iterator<?> rows = dobj.getRows(PROVIDER_MODES);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				row.set("ENABLED", status);
				dobj.updateRow(row);
			}
			CommonUtil.getPersistence().update(dobj);
		} catch (Exception e) {
			out.log(Level.INFO, "ADSTFAHandler.updateTFAModeStatus", e);
		}
	}

	/**
	 * The modes served by this package, each as its ADSTFAProviderModes row, by MODE_ID.
	 */
	public static JSONArray getTFAPropsList() {
		return getModes(null);
	}

	/**
	 * The enabled modes served by this package, each as its ADSTFAProviderModes row, by MODE_ID.
	 */
	public static JSONArray getConfiguredTFAArray() {
		return getModes(new Criteria(Column.getColumn(PROVIDER_MODES, "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
	}

	private static JSONArray getModes(Criteria criteria) {
		JSONArray modes = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(PROVIDER_MODES));
			query.addSelectColumn(Column.getColumn(PROVIDER_MODES, "*"));
			if (criteria != null) {
				query.setCriteria(criteria);
			}
			query.addSortColumn(new SortColumn(PROVIDER_MODES, "MODE_ID", true));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			Iterator<?> rows = dobj.getRows(PROVIDER_MODES);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if (getTFAClassName((String) row.get("MODE_NAME")) != null) {
					modes.put(DBUtil.getRowAsJSON(row));
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "ADSTFAHandler.getModes", e);
		}
		return modes;
	}
}
