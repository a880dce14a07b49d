/*
 * Abstract report listener built on AdvReportsListener that holds protected state for subclasses:
 * tenant id, delegated linked domain names, object class name, immutable-id properties and a
 * logical-join flag. Only the object class name is set here.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractWAADListener extends AdvReportsListener {

    protected String waadTenantId = null;
    protected ArrayList<String> delegatedLinkedDomainNames = null;
    protected String objectClassName = null;
    protected HashMap immutableIdProps = null;
    protected boolean processLogicalJoin = false;

    public AbstractWAADListener(Integer reportId, Long generatorId, AdventNetResourceBundle rb, String p_ObjectClassName) {
        super(reportId, generatorId, rb);
        this.objectClassName = p_ObjectClassName;
    }

}
