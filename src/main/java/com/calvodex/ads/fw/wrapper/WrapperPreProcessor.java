/*
 * Interface that adds nothing, extending the on-premise pre-processor under this package.
 */
package com.calvodex.ads.fw.wrapper;

public interface WrapperPreProcessor extends com.calvodex.ads.fw.onpremise.wrapper.WrapperPreProcessor {

}
