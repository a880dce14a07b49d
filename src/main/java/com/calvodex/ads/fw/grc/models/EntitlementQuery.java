/*
 * Carries the options for one entitlement lookup: directory IDs, JIT and SOD policy association
 * filters, selected columns, a filter criteria, pagination and sorting. Lombok's @Getter adds a
 * getter for each field and no setters are declared, so values are set only through the
 * constructor.
 */
package com.calvodex.ads.fw.grc.models;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.grc.constants.JITConstants;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import lombok.Getter;

@Getter
public class EntitlementQuery {
    /**
     * These null initializers are always overwritten by the constructor, so a null field means a
     * null argument.
     */
    private Long[] directoryIds = null;
    private JITConstants.JITPolicyAssociationStatus jitPolicyAssociation = null;
    private SODConstants.SODPolicyAssociationStatus sodPolicyAssociation = null;
    private String[] selectColumns = null;
    private Criteria filterCriteria = null;
    private ADSPagination pagination = null;
    private ADSSortObjectList sortObjects = null;

    public EntitlementQuery(Long[] directoryIds, JITConstants.JITPolicyAssociationStatus jitPolicyAssociationStatus,
                            SODConstants.SODPolicyAssociationStatus sodPolicyAssociationStatus, String[] selectColumns,
                            Criteria filterCriteria, ADSPagination pagination, ADSSortObjectList sortObjects) {
        // Arrays and objects are stored by reference, not copied, so later changes by the caller
        // show through the getters.
        this.directoryIds = directoryIds;
        this.jitPolicyAssociation = jitPolicyAssociationStatus;
        this.sodPolicyAssociation = sodPolicyAssociationStatus;
        this.selectColumns = selectColumns;
        this.filterCriteria = filterCriteria;
        this.pagination = pagination;
        this.sortObjects = sortObjects;
    }
}
