/*
 * Chooses a default container for the given domain and feeds its distinguished name and GUID to
 * container picker component 107. Where the candidate OU list comes from depends on the request:
 * workflow self-requests, other workflow requests, OU-based delegation for a given action, or the
 * login's plain OU list. UserMgmtUtil then picks the container from that list and the domain's
 * naming context.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.SelectContainer;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class SelectContainerDataSource implements IDataProvider, FcLayoutRhsConstants {

    /**
     * The lookups run before the component id is checked, so every call performs them even when no
     * component is filled.
     */
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
        String nc = DomainUtil.getDefaultNamingContext(domainName);
        ArrayList ouList;
        // dpValues must map isWorkFlowMode to a Boolean, and in workflow mode isSelfRequest as
        // well; a missing entry makes the unboxing throw NullPointerException.
        Boolean isWorkFlowMode = (Boolean) dpValues.get("isWorkFlowMode");
        if (isWorkFlowMode) {
            if ((Boolean) dpValues.get("isSelfRequest")) {
                ouList = SelfRequesterUtil.getOuDnList(domainName);
            } else {
                ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
            }
        } else {
            Long actionId = (Long) dpValues.get("actionId");
            ADMPAuthObject authObject = (ADMPAuthObject) dpValues.get("authObject");
            // Delegated OUs are used only when OU_BASED_DELEGATION parses as true and an actionId
            // was given. A null parameter, or any text other than true in any case, falls back to
            // the login's OU list.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != null) {
                ouList = HelpdeskUtil.getDelegatedOUListForAction(domainName, actionId, authObject);
            } else {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }
        }
        String containerName = UserMgmtUtil.getDefaultContainerName(nc, ouList);
        String guid = OUUtil.getOUGUIDFromDN(containerName, domainName);
        // component 107: container picker
        if (componentId == 107) {
            AdmpInput admpInput = new AdmpInput();
            admpInput.setName("Container");
            admpInput.setIsMultiple(true);

            ArrayList<FcOption> inputList = new ArrayList<FcOption>();
            FcOption fcOPtion = new FcOption(containerName, "Container", false);
            inputList.add(fcOPtion);

            // A missing GUID is sent as an empty string, so the second option still carries a
            // non-null value.
            if (guid == null) {
                guid = "";
            }
            fcOPtion = new FcOption(guid, "objectGUID", false);

            inputList.add(fcOPtion);
            // The input holds two options in fixed order: container name first, GUID second.
            admpInput.setMultipleInput(inputList);
            SelectContainer selectContainer = (SelectContainer) iComponent;
            selectContainer.setAdmpInput(admpInput);
        }
    }
}
