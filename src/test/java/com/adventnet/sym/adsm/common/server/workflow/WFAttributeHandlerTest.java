package com.adventnet.sym.adsm.common.server.workflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import org.junit.jupiter.api.Test;

class WFAttributeHandlerTest {

    @Test
    void adminWithoutSavedColumnsGetsEmptyListInsteadOfEndlessFallback() {
        // No database holds saved columns here, so the admin lookup comes back empty.
        assertTrue(WFAttributeHandler.getInstance().getListReqDefaultColumnList(CommonUtil.ADMIN_LOGIN_ID).isEmpty());
        // The props variant must also return an empty result for the same admin who has no saved
        // columns.
        assertTrue(WFAttributeHandler.getInstance().getListReqDefaultColumnListProps(CommonUtil.ADMIN_LOGIN_ID).isEmpty());
    }
}
