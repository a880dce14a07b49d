// Stand-in for the maker's security-advisory subscription client: the running product's version
// and build number, from <server.home>/conf/product.conf ("product.version",
// "product.build_number").
package com.zoho.me.security.alert.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CollectBuildNumber {

    public String getProductVersion() throws IOException {
        return productConf().getProperty("product.version");
    }

    public String getBuildNumber() throws IOException {
        return productConf().getProperty("product.build_number");
    }

    private static Properties productConf() throws IOException {
        Properties props = new Properties();
        File file = new File(new File(System.getProperty("server.home", "."), "conf"), "product.conf");
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }
}
