/*
 * Declares a checkbox layout component that inherits all of its behaviour from FcSingleCheckBox.
 */
package com.adventnet.sym.adsm.common.server.layout.component.gapps;

import com.adventnet.sym.adsm.common.server.layout.component.FcSingleCheckBox;

public class FcGappsForceChangePwdNextLogin extends FcSingleCheckBox {

}
