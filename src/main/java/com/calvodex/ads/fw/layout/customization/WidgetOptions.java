/*
 * Exposes the common widget options in this package without adding members.
 */
package com.calvodex.ads.fw.layout.customization;

public class WidgetOptions extends com.calvodex.ads.fw.common.layout.customization.WidgetOptions {
}
