// Stand-in for the maker's community client: the product implementation named by the system
// property "community.product.impl" (a DefaultProductImpl subclass), else DefaultProductImpl.
package com.zoho.za.communityclient.util;

import com.zoho.za.communityclient.product.DefaultProductImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProductClientUtil {

    private static final Logger LOGGER = Logger.getLogger(ProductClientUtil.class.getName());
    private static volatile DefaultProductImpl product;

    private ProductClientUtil() {
    }

    public static DefaultProductImpl getProduct() {
        if (product == null) {
            synchronized (ProductClientUtil.class) {
                if (product == null) {
                    product = load(System.getProperty("community.product.impl"));
                }
            }
        }
        return product;
    }

    public static String getProductName() {
        return getProduct().getProductName();
    }

    private static DefaultProductImpl load(String className) {
        if (className != null && !className.isEmpty()) {
            try {
                return (DefaultProductImpl) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                LOGGER.log(Level.WARNING, "Cannot load product implementation " + className, e);
            }
        }
        return new DefaultProductImpl();
    }
}
