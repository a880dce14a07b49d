/*
 * Adds nothing to its parent and exposes the common sequence generator under this package.
 */
package com.calvodex.ads.fw.service.util;

public class ProductUniqueSeqGenerator extends com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator {
}
