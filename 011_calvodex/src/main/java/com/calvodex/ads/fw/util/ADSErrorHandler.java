/*
 * Re-exposes the common ADSErrorHandler under this package without adding any behavior.
 */
package com.calvodex.ads.fw.util;

public class ADSErrorHandler extends com.calvodex.ads.fw.common.util.ADSErrorHandler {

}
