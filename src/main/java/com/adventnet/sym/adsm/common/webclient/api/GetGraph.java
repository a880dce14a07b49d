/*
 * Declares an empty LayoutAction subclass, adding nothing to its parent's behavior.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.calvodex.ads.fw.layout.LayoutAction;

public class GetGraph extends LayoutAction{
}
