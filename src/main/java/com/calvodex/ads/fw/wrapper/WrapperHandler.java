/*
 * Subclass that adds nothing, making the on-premise handler available in this package.
 */
package com.calvodex.ads.fw.wrapper;

public class WrapperHandler extends com.calvodex.ads.fw.onpremise.wrapper.WrapperHandler{

}
