/*
 * Supplies product-level answers for the on-premise build: the default locale, whether this is a
 * demo install according to conf/demo.conf under server.home, and whether the database accepts a
 * connection. When components start, it maps product tags to ids and starts a technician recovery
 * sync if CENTRALISED_TECHNICIAN_MANAGEMENT is enabled. Translation hands back the key unchanged.
 */
package com.calvodex.ads.fw.onpremise.product;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.onpremise.delegation.schedule.GroupTechnicianRecoveryUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnpremProductImpl implements ProductAdapter
{
	/**
	 * Cached demo answer, shared by all instances and null until demo.conf has been read; a
	 * missing file is not cached, so each call checks for it again.
	 */
	private static Boolean isDemo=null;
	private static final Logger LOGGER = Logger.getLogger(OnpremProductImpl.class.getName());
	
	@Override
	public Locale getDefaultLocale(boolean getFromProductParams) throws Exception
	{
		Properties productDetails = CommonUtil.getProductDetails();
		// The product details property wins; the DEFAULT_LOCALE product param is consulted only
		// when getFromProductParams is true, and null is returned when neither is set.
		if(productDetails.containsKey("product.default_locale"))
		{
			return I18NUtil.getLocale(productDetails.getProperty("product.default_locale"));
		}
		else if(getFromProductParams && CommonUtil.getProductParamValue("DEFAULT_LOCALE") != null)
		{
			return I18NUtil.getLocale(CommonUtil.getProductParamValue("DEFAULT_LOCALE"));
		}
		return null;
	}
	@Override
	public boolean isDemo()
	{
		try {
			if(isDemo != null){
				return isDemo;
			}
			Properties  installProp    = new Properties();
			File  installFile =  new File (System.getProperty("server.home")+File.separator+"conf"+File.separator+"demo.conf");
			if(!installFile.exists())
			{
				return false;
			}
			try (FileInputStream installStream = new FileInputStream(installFile))
			{
				installProp.load(installStream);
			}
			// Only a value of true, in any case, marks a demo install, and the answer is kept for
			// later calls.
			isDemo = installProp.getProperty("demo.isDemo").equalsIgnoreCase("true");
			return isDemo;
		} catch (IOException e) {
			// On a read failure nothing is cached, so the next call tries the file again.
			LOGGER.log(Level.SEVERE, "Exception Occurred", e);
		}
		return false;
	}

	@Override
	public String getTranslatedText(String module, String key, Locale locale) throws Exception
	{
		return key;
	}

	@Override
	public boolean useDomainIdForMappingADSyncTables()
	{
		return false;
	}

	@Override
	public boolean isDBServerRunning()
	{
		Connection con = null;
		boolean result = true;
		try
		{
			// A connection is opened only to test reachability and is closed at once in the
			// finally block; any exception while getting it means false.
			con = RelationalAPI.getInstance().getConnection();
		}
		catch (Exception exp)
		{
			result = false;
		}
		finally
		{
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception exp)
				{
					exp.printStackTrace();
				}
			}
		}
		return result;

	}
	@Override
	public void changeDBServerPreProcess()
	{
		
	}
	
	@Override
	public void handleComponentStartup(List<String> productsTurnedOn) 
	{
		List<Long> productIdList = new ArrayList<Long>();
		for(String productTag : productsTurnedOn)
		{
			// One id per tag is collected, in the same order, before the feature check, so the tag
			// lookup runs even when no sync follows.
			productIdList.add(CommonUtil.getProductIdByTagName(productTag));
		}
		if(FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_MANAGEMENT"))
		{
			GroupTechnicianRecoveryUtil.initiateTechnicianRecoverySync((Criteria) null, productIdList);
		}
	}
}
