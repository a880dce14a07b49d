/*
 * A Struts dispatch action with no handler methods; it holds only a logger.
 */
package com.adventnet.sym.adsm.common.webclient.admin.authentication;

import java.util.logging.Logger;

import org.apache.struts.actions.DispatchAction;

public class ADAuthAction extends DispatchAction {

    private Logger logger = Logger.getLogger(ADAuthAction.class.getName());

    public ADAuthAction() {
    }
}
