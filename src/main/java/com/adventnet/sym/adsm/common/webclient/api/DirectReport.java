/*
 * Declares an empty Struts DispatchAction subclass that inherits all its dispatch behavior
 * unchanged.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import org.apache.struts.actions.DispatchAction;

public class DirectReport extends DispatchAction {
}
