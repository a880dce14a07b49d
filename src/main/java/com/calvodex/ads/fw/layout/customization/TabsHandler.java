/*
 * Exposes the common tabs handler in this package without adding members.
 */
package com.calvodex.ads.fw.layout.customization;

public class TabsHandler extends com.calvodex.ads.fw.common.layout.customization.TabsHandler{
}
