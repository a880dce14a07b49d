/*
 * Resolves the table model for a table, building each one by reflection and reusing it on later
 * calls. On a cache miss it reads the table's properties and loads the class named by
 * DATA_HANDLER_CLASS. It creates that class with its no-argument constructor and caches the result
 * under the table name.
 */
package com.calvodex.ads.fw.table.model;

import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.table.structure.ClientTableStructure;
import com.calvodex.ads.fw.util.ADSCache;

import org.json.JSONException;
import org.json.JSONObject;

public class ADSUITableModelContainer {

	/**
	 * Static, so every container instance shares the same cached models.
	 */
	private static final ADSCache<String, ADSUITableModel> TABLE_MODEL_CONTAINER = new ADSCache<>();

	private static ADSUITableModelContainer instance = new ADSUITableModelContainer();

	public static synchronized ADSUITableModelContainer getInstance() {
		if (instance == null) {
			instance = new ADSUITableModelContainer();
		}
		return instance;
	}

	public ADSUITableModel getModel(TableUniqueIdentifier tableIdentifier)
			throws BaseStatusCode, JSONException, ClassNotFoundException, InstantiationException, IllegalAccessException {

		ADSUITableModel model = (ADSUITableModel) TABLE_MODEL_CONTAINER.get(tableIdentifier.getTableName());
		if (model == null) {
			JSONObject tableDetails = ClientTableStructure.getTableProperties(tableIdentifier);
			String handlerClass = tableDetails.getString("DATA_HANDLER_CLASS");
			Class dynmaicClass = Class.forName(handlerClass);
			// A class that does not implement ADSUITableModel fails this cast with
			// ClassCastException.
			model = (ADSUITableModel) dynmaicClass.newInstance();
			TABLE_MODEL_CONTAINER.put(tableIdentifier.getTableName(), model);
		}
		return model;
	}
}
