package com.adventnet.sym.adsm.common.server.layout.component;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A photo component read back from its own serialized JSON text keeps its options. */
class ManagePhotosTest {

	@Test
	void initFromOwnSerializedTextKeepsOptions() throws Exception {
		ArrayList<FcOption> options = new ArrayList<FcOption>();
		// The DN is the option's value and "Sales" its label, as the assertions read them back.
		options.add(new FcOption("CN=Sales,DC=corp,DC=local", "Sales", true));
		ManagePhotos saved = new ManagePhotos();
		saved.getGroupList().addAll(options);

		// Reparsed from text so init sees plain JSON rather than the objects serializeToJSONObject
		// built.
		JSONObject text = new JSONObject(saved.serializeToJSONObject().toString());
		ManagePhotos loaded = new ManagePhotos();
		loaded.init(text);

		assertEquals(1, loaded.getGroupList().size());
		assertEquals("CN=Sales,DC=corp,DC=local", loaded.getGroupList().get(0).getValue());
		assertEquals("Sales", loaded.getGroupList().get(0).getLabel());
	}
}
