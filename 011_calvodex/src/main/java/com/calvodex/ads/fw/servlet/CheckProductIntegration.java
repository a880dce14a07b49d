/*
 * Answers a POST with whether the product named by PRODUCT_NAME and PRODUCT_SEQ_ID counts as
 * integrated, written as plain "true" or "false" text. Before it answers, it may record the
 * product's PORT and PROTOCOL and flag its ADSProductDiscovery row as available. That happens only
 * when CommonUtil.isSameHost accepts the caller's address, CommonUtil.isProductIntegrated says the
 * product is not yet integrated, and this install is the parent product. The values come from the
 * product's own conf/product_detail.conf, found through its GUID and the registry. Any exception
 * is logged at INFO, and no reply body is written.
 */
package com.calvodex.ads.fw.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckProductIntegration extends HttpServlet
{
	private static Logger out = Logger.getLogger("ADSLogger");
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		try
		{
			String strProductSeqID = request.getParameter("PRODUCT_SEQ_ID");
			String strProductName = request.getParameter("PRODUCT_NAME");
			// This status is computed first, so the printed answer is this value even when the
			// discovery row is updated below.
			boolean blnIsintegrated = IntegrationUtil.isIntegratedProduct(strProductName,strProductSeqID);
			if(CommonUtil.isSameHost(request.getRemoteAddr()) && !CommonUtil.isProductIntegrated(strProductName))
			{
				out.log(Level.INFO,"Product not integrated, since product is in localhost marking for integration alert");
				if(CommonUtil.isParentProduct())
				{
					HashMap<String,String> colValMap = new HashMap<String, String>();
					// The product id is converted to a string for this lookup, while the update
					// below passes it unconverted.
					String guid = (String)DBUtil.getColumnValue("ADSProductInfos", "GUID",new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"),String.valueOf(CommonUtil.getProductId(strProductName)), 0));
					String installLocation = RegistryUtil.getInstalledLocation(guid);
					// A null or empty install location skips the discovery update silently, and
					// the reply is still written.
					if(installLocation != null && !installLocation.isEmpty())
					{
						// For example, an install location of "D:\App " is trimmed, giving
						// "D:\App\conf\product_detail.conf" on Windows.
						String productDetailFile = installLocation.trim() + File.separator + "conf" + File.separator + "product_detail.conf";
						colValMap.put("PORT",StartupUtil.getProductDetails("PORT",productDetailFile));
						colValMap.put("PROTOCOL",StartupUtil.getProductDetails("PROTOCOL",productDetailFile));
						colValMap.put("IS_AVAILABLE", "true");
						
						DBUtil.updateColumns("ADSProductDiscovery", new Criteria(Column.getColumn("ADSProductDiscovery", "PRODUCT_ID"), CommonUtil.getProductId(strProductName), 0), colValMap);
					}
				}
			}
			response.setContentType("text/html");
			// This local writer shadows the static logger named out for the rest of the try block.
			PrintWriter out = response.getWriter();
			out.println(blnIsintegrated);
			out.flush();
		}
		catch(Exception e)
		{
			// After an exception the caller may get an empty body instead of true or false.
			out.log(Level.INFO, " Exception in CheckProductIntegration:"+e.getMessage());
		}
	}
}
