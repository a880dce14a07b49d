package com.calvodex.ads.fw.servlet;

/**
 * The servlet forward mapping under the package of its caller; its member lives in
 * com.calvodex.ads.fw.common.servlet.ServletForwardInterface.
 */
public interface ServletForwardInterface extends com.calvodex.ads.fw.common.servlet.ServletForwardInterface {
}
