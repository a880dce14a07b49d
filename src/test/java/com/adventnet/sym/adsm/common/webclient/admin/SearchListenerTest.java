package com.adventnet.sym.adsm.common.webclient.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The employee search's LDAP filter: the typed text goes into every attribute criterion once. */
class SearchListenerTest {

	/**
	 * This sets private fields by reflection and calls the private getSearchCriteria with a single
	 * attribute, cn, using the contains search.
	 */
	private static String criteria(String searchText) throws Exception {
		SearchListener listener = new SearchListener();
		set(listener, "searchString", searchText);
		set(listener, "searchType", "contains");
		set(listener, "searchBy", new ArrayList<>(Arrays.asList("ALL_FIELDS")));
		Properties cn = new Properties();
		cn.put("ATTRIB_ID", 1);
		cn.put("ATTRIB_LDAP_NAME", "cn");
		// The placeholder in the criterion is the same text the test types in.
		cn.put("LDAP_CRITERIA", "(cn=%searchString%)");
		Method m = SearchListener.class.getDeclaredMethod("getSearchCriteria", ArrayList.class, String.class, String.class);
		m.setAccessible(true);
		return (String) m.invoke(listener, new ArrayList<>(Arrays.asList(cn)), "user", "(objectClass=user)");
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = SearchListener.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	void searchTextHoldingThePlaceholderEndsAndIsSearchedAsTyped() {
		// The timeout catches a replacement that keeps finding the placeholder it just wrote in.
		String filter = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> criteria("%searchString%"));
		// The typed text must appear once, as typed, between the * wildcards of contains.
		assertEquals("(&(objectClass=user)(|(cn=*%searchString%*)))", filter);
	}
}
