package com.adventnet.sym.adsm.common.server.o365;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Mailbox quotas read back from Get-Mailbox, as the modify-mailbox form shows them. */
class O365ExchOnlineCMDExecutorTest {

	private static Properties quotas(String issueWarning, String prohibitSend, String prohibitSendReceive) {
		Properties props = new Properties();
		props.put("IssueWarningQuota", new ArrayList<>(Arrays.asList(issueWarning)));
		props.put("ProhibitSendQuota", new ArrayList<>(Arrays.asList(prohibitSend)));
		props.put("ProhibitSendReceiveQuota", new ArrayList<>(Arrays.asList(prohibitSendReceive)));
		return props;
	}

	/** An Unlimited quota stays Unlimited; it is not shown as a quota of 0. */
	@Test
	void unlimitedQuotaStaysUnlimited() {
		Properties props = quotas("Unlimited", "Unlimited", "Unlimited");
		O365ExchOnlineCMDExecutor.getCustomizedValue(props);
		assertEquals(Arrays.asList("Unlimited"), props.get("IssueWarningQuota"));
		assertEquals(Arrays.asList("Unlimited"), props.get("ProhibitSendQuota"));
		assertEquals(Arrays.asList("Unlimited"), props.get("ProhibitSendReceiveQuota"));
	}

	/** A sized quota is given in KB. */
	@Test
	void sizedQuotaInKilobytes() {
		Properties props = quotas("49 GB (52,613,349,376 bytes)", "99 GB (106,300,440,576 bytes)", "100 GB (107,374,182,400 bytes)");
		O365ExchOnlineCMDExecutor.getCustomizedValue(props);
		assertEquals(Arrays.asList("51380224"), props.get("IssueWarningQuota"));
		assertEquals(Arrays.asList("103809024"), props.get("ProhibitSendQuota"));
		assertEquals(Arrays.asList("104857600"), props.get("ProhibitSendReceiveQuota"));
	}

	/** Each delegate of a list is sent as a quoted value of its own. */
	@Test
	void delegateListItemsAreQuoted() {
		Properties delegates = new Properties();
		delegates.put("PARAMETER", "ResourceDelegates");
		delegates.put("VALUE", "P:ann@x.com bob$x@x.com");
		String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-CalendarProcessing %params%", new ArrayList<>(Arrays.asList(delegates)));
		assertEquals("Set-CalendarProcessing  -ResourceDelegates \"ann@x.com\",\"bob`$x@x.com\" ", cmdlet);
	}
}
