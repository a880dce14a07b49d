// Stand-in for the maker's community client: what the client knows of the product it runs in. A
// product overrides it; the class in use is named by the system property
// "community.product.impl" (see ProductClientUtil).
package com.zoho.za.communityclient.product;

public class DefaultProductImpl {

    /** The product name, from the system property "product.name". */
    public String getProductName() {
        return System.getProperty("product.name", "Product");
    }
}
