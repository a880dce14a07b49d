package com.adventnet.sym.adsm.common.webclient.workflow;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.adventnet.sym.adsm.common.webclient.usermanagement.UserAction;
import com.adventnet.sym.adsm.common.webclient.usermanagement.UserBean;

/**
 * A workflow request to create a user, made under the free edition.
 */
class WorkflowRequestTest {

	@BeforeAll
	static void home() throws Exception {
		WebRequests.home();
		WebRequests.objectClasses();
	}

	@Test
	void requestToCreateAUserIsRefusedByTheLicenceAndNothingIsRaised() throws Exception {
		WebRequests web = new WebRequests().signedIn(1L, "corp.local").param("methodToCall", "createAddUserRequest").session("userCreationID", 1L);
		web.run(new UserAction(), WebRequests.form(UserBean.class, "container", "mode"), "status");
		// The free edition this build reports has no workflow module: the page shows the edition's licence message.
		assertEquals("server.util.LicenseUtil.license_restriction_end_of_evaluation_subscription_period_the_product_has_reverted_to_free_version",
				web.attributes.get("message"));
		// Null criteria reads every request row, so this holds only while no test in the same
		// database raises a request.
		assertTrue(CommonUtil.getPersistence().get("ADSMRequests", (Criteria) null).isEmpty());
	}
}
