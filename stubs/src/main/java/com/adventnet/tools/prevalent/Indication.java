// Stand-in for the host framework's licence library: the marks the product leaves once it has been
// started (the product-info file under lib/), read to tell a first start from later ones.
package com.adventnet.tools.prevalent;

import java.io.File;

public class Indication {

    private final File petInfo;
    private final File productInfo;
    private boolean startedBefore;

    private Indication(String petInfoFile, String productInfoFile) {
        this.petInfo = new File(petInfoFile);
        this.productInfo = new File(productInfoFile);
    }

    public static Indication getInstanceToWrite(String petInfoFile, String productInfoFile) {
        return new Indication(petInfoFile, productInfoFile);
    }

    /** Reads the marks from the files. */
    public void deSerialize() {
        startedBefore = productInfo.isFile() && productInfo.length() > 0 || petInfo.isFile() && petInfo.length() > 0;
    }

    /** True once the product has been started at least once. */
    public boolean getFirstTimeUser() {
        return startedBefore;
    }
}
