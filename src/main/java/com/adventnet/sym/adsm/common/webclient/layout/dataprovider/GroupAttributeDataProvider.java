/*
 * For component id 106, sets a group attribute component's action type from its workflow action id
 * and gives it a group option list. The four WorkFlowUtil add-to-group action ids map to
 * "addToGroup" with an empty list. Every other id maps to "removeFromGroup" with one unselected
 * "isRemoveAllGroup" option valued "false".
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.GroupAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class GroupAttributeDataProvider implements IDataProvider {
    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
        if (componentId == 106) {
            ArrayList<FcOption> groupList = new ArrayList<>();
            GroupAttribute groupAttribute = (GroupAttribute) iComponent;
            // The workflow action id must already be set on the component, since compareTo is
            // called on it. A non-zero result against all four ids means none matched, so removal
            // is the fallback for any unlisted action.
            if (groupAttribute.getGroupWFActionId().compareTo(WorkFlowUtil.ADDTO_GROUP_ACTION_ID) != 0 && groupAttribute.getGroupWFActionId().compareTo(WorkFlowUtil.CONTACT_ADDTO_GROUP_ACTION_ID) != 0 && groupAttribute.getGroupWFActionId().compareTo(WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID) != 0 && groupAttribute.getGroupWFActionId().compareTo(WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID) != 0) {
                groupAttribute.setGroupActionType("removeFromGroup");
                // The removal case offers a single "isRemoveAllGroup" choice whose value and
                // selection both start false.
                FcOption fcOption = new FcOption();
                fcOption.setLabel("isRemoveAllGroup");
                fcOption.setValue("false");
                fcOption.setIsSelected(false);
                groupList.add(fcOption);
            } else {
                groupAttribute.setGroupActionType("addToGroup");
            }
            // The list is set in both branches and stays empty for the add case.
            groupAttribute.setGroupList(groupList);
        }
    }
}
