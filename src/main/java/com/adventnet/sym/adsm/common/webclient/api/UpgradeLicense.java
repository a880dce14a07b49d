/*
 * Upgrades the license from the "license" request parameter and returns a status string in
 * "RESPONSE" with the "result" forward. A LicenseManager gives the license file location, whose
 * name goes to LicenseUpgradeAction. A localized success message becomes "Success", and LicenseMgr
 * values are reset afterward. On any exception, the exception's message is the response.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.util.LicenseUpgradeAction;
import com.calvodex.ads.fw.license.LicenseManager;

import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpgradeLicense  extends Action{
	
	private static Logger out = Logger.getLogger("ADSLogger");
	private static final String SUCCESS = "Success";
	
	public ActionForward execute(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Locale locale  = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			String licenseContent = request.getParameter("license");
			LicenseManager licenseManager = new LicenseManager("CalvoDex ADManager Plus", licenseContent);
			String licenseFileLocation = licenseManager.getLicenseFileLocation();
			// Keeps the text after the last backslash: "C:\a\lic.xml" gives "lic.xml". A path with
			// no backslash gives index -1+1=0, so the whole string.
			String licenseFileName = licenseFileLocation.substring(licenseFileLocation.lastIndexOf("\\") + 1);
			
			String upgradeStatus = LicenseUpgradeAction.upgradeLicense(request, licenseFileName);
			
			String licenseStatus =  rb.getString("admp.layout.license.upgrade.statmsg_license_upgraded_successfully") ; 
			// The upgrade result is compared with the localized success text, so both must come
			// from the same locale for the match.
			if(upgradeStatus.equals(licenseStatus)) {
				upgradeStatus= SUCCESS;
			}
			
			LicenseMgr.getInstance();
			LicenseMgr.resetValues();
			request.setAttribute("RESPONSE", upgradeStatus);
		} catch (Exception e) {
			request.setAttribute("RESPONSE", e.getMessage());
		}
		return mapping.findForward("result");
	}
}
