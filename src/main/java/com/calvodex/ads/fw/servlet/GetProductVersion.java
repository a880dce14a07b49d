/*
 * Answers a POST with the product name, version and build number, read from the product properties
 * and written to the response as one JSON object.
 */
package com.calvodex.ads.fw.servlet;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetProductVersion extends HttpServlet {
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject versionDetails = new JSONObject();
		FileInputStream fis = null;
		try {
			try {
				String uniqueKey = request.getParameter("license");
				Properties productDetails = CommonUtil.getProductDetails();
				versionDetails.put("PRODUCT_NAME", productDetails.getProperty("product.name"));
				versionDetails.put("PRODUCT_VERSION", productDetails.getProperty("product.version"));
				versionDetails.put("BUILD_NUMBER", productDetails.getProperty("product.build_number"));
			} catch (Exception e) {
				throw e;
			}
			// The body is the JSON object's string form, sent as text/html. A property absent from
			// the file leaves its key out of the object, and any failure is only printed, leaving
			// the response without a body.
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println(versionDetails);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

}
