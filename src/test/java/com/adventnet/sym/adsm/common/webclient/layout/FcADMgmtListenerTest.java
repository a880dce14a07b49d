package com.adventnet.sym.adsm.common.webclient.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;

/** A bulk run reuses one listener for several mailbox rows, calling reInit between them. */
class FcADMgmtListenerTest {

	/**
	 * One form row whose only field, under key 1, holds a single EmailAddresses value.
	 */
	private static FcFormDataContainer rowWithEmailAddress(String address) {
		FcAttributes attribute = new FcAttributes();
		attribute.setAttribLdapName("EmailAddresses");
		attribute.setAttributeValue(address);
		FcLayoutField field = new FcLayoutField();
		field.setFcAttributeList(new ArrayList<>(Arrays.asList(attribute)));
		FcFormDataContainer formData = new FcFormDataContainer();
		formData.put(1L, field);
		return formData;
	}

	/** The second row gets only its own Exchange Online address, not the first row's. */
	@Test
	void secondRowDoesNotInheritFirstRowsEmailAddresses() {
		FcADMgmtListener listener = new FcADMgmtListener();
		listener.getProperties(false, rowWithEmailAddress("smtp:first@example.com"), new FcNativeProperties(), new Properties(), "user", 1L);
		// A bulk run calls this between rows. If reInit left the collected addresses in place, the
		// first row's address would still be listed.
		listener.reInit();
		listener.getProperties(false, rowWithEmailAddress("smtp:second@example.com"), new FcNativeProperties(), new Properties(), "user", 1L);

		// Exact list: the first row's address must be gone, not just the second one present.
		assertEquals(Arrays.asList("smtp:second@example.com"), listener.exchOnlineEmailAddresses);
	}
}
