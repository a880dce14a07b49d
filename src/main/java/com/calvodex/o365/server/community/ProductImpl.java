/*
 * Supplies the community client with the product display name taken from the product defaults.
 */
package com.calvodex.o365.server.community;

import com.calvodex.o365.server.admin.ProductHandler;
import com.zoho.za.communityclient.product.DefaultProductImpl;

public class ProductImpl extends DefaultProductImpl {

	public String getProductName() {
		String name = ProductHandler.getProductDefaults().getM365productDisplayName();
		
		return name;
	}

}
