/*
 * Extends ProductStarter so that, on the first start of a single-exe installation, the server is
 * not reported as running until a parent product is listed. executeProgram reads the install type
 * from the registry under ProductGUID, records whether INIT_STARTUP_FINISHED was already true,
 * then marks it TRUE and hands over to the base startup. The base class's checking thread calls
 * setServerRunningStatus, which is overridden here.
 */
package com.calvodex.ads.startup.trayicon.process;

import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;

public class SingleExeProductStarter extends ProductStarter implements InvokeClass {

	private static boolean isSingleExe = false;
	/**
	 * Static, so the values set by executeProgram are what the checking thread sees later.
	 */
	private static boolean isFirstStart = false;

	@Override
	public void executeProgram(Properties addionalParams, String[] args) {
		String productGUID = addionalParams.getProperty("ProductGUID");
		String installationType = null;
		ProductDataProvider dataProvider = null;
		try {
			if(productGUID != null) {
				installationType = RegistryUtil.getRegValue(productGUID, "PRODUCT_INSTALL_TYPE");
			}
		}catch(Exception e) {
			logger.log(Level.INFO,"Exception in SingleExeProductStarter.executeProgram ::: "+e);
		}

		//True if the installation type is SINGLE_EXE
		isSingleExe = (installationType != null && installationType.trim().equals("SINGLE_EXE"))?true:false;
		String initStartup = StartupUtil.getProductDetails("INIT_STARTUP_FINISHED");
		isFirstStart = !Boolean.parseBoolean(initStartup);//true if first start
		if(isFirstStart) {
			// Written before startup begins, so every later start counts as a normal start.
			StartupUtil.setProductDetails("INIT_STARTUP_FINISHED", "TRUE");
		}
		super.executeProgram(addionalParams, args);
	}

	/**
	 * On the first start of a single exe installation, the server is reported as running
	 * only once a parent product is integrated.
	 */
	public void setServerRunningStatus() {
		if(isFirstStart) {
			String parentProductNames = StartupUtil.getProductDetails("PARENT_PRODUCT");
			boolean isParentIntegrated = (parentProductNames != null && !(new JSONArray(parentProductNames).isEmpty())) ? true : false;
			// Stays false only for single-exe with no parent, e.g. PARENT_PRODUCT "[]"; the base
			// checking thread then keeps polling every two seconds.
			isServerAlreadyRunning = (isSingleExe && !isParentIntegrated)?false:true;
		}else {
			isServerAlreadyRunning = true;
		}
	}
}
