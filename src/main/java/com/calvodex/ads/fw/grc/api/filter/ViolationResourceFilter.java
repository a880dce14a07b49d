/*
 * Builds database criteria for violation list filters. A status filter given as a name becomes an
 * equality match on the stored violation type value, and every other attribute goes to the
 * inherited APIResourceFilter logic. The status column's table and column are looked up through
 * GRCUtils from the violation resource's STATUS field definition rather than written here.
 */
package com.calvodex.ads.fw.grc.api.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilter;
import com.calvodex.ads.fw.common.api.rest.filter.operators.DefaultADSRestFilterAttributeOperator;
import com.calvodex.ads.fw.common.api.rest.resource.APIResource;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceFilter;
import com.calvodex.ads.fw.grc.constants.SODConstants.ViolationType;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import static com.calvodex.ads.fw.grc.constants.GRCCommonConstants.STATUS;
import static com.calvodex.ads.fw.grc.constants.GRCRestConstants.FilterResource.VIOLATION;

public class ViolationResourceFilter extends APIResourceFilter {

    public ViolationResourceFilter(ADSRestFilter adsRestFilter, APIResource apiResource, boolean isSubResourceFilter) {
        super(adsRestFilter, apiResource, isSubResourceFilter);
    }

    @Override
    protected Criteria getCriteria(String attributeName, DefaultADSRestFilterAttributeOperator attributeOperator, Object dbValue, boolean isNegated) {

        // Only a string status value is translated; other value types go to the default handling
        // unchanged. On the custom path the passed operator is ignored and the comparison is
        // always equality.
        if (attributeName.equalsIgnoreCase(STATUS)) {

            if (!(dbValue instanceof String)) {
                return super.getCriteria(attributeName, attributeOperator, dbValue, isNegated);
            }

            // The name is turned into a ViolationType, and its getValue result is what the
            // criteria compares against the column.
            ViolationType violationType = ViolationType.forName((String) dbValue);
            APIResourceField apiResourceField = GRCUtils.getAPIResourceField(VIOLATION, STATUS);
            // 0 is the EQUAL comparator
            Criteria violationTypeCriteria = new Criteria(new Column(apiResourceField.getTableName(), apiResourceField.getColumnName()), violationType.getValue(), 0);

            // Negation is applied to the built criteria, giving a not-equal match on the same
            // column.
            if (isNegated) {
                violationTypeCriteria = violationTypeCriteria.negate();
            }

            return violationTypeCriteria;

        } else {
            return super.getCriteria(attributeName, attributeOperator, dbValue, isNegated);
        }
    }
}
