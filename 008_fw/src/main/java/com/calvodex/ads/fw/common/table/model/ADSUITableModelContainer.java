/*
 * Keeps one shared table model instance per table name and creates it the first time that name is
 * asked for. On a miss it reads the table's properties and takes the DATA_HANDLER_CLASS name from
 * them. It resolves that class through WhitelistedReflectionHandler against the allowed
 * data-handler interface, instantiates it with its no-argument constructor and stores it, so later
 * calls for the same name return that same object.
 */
package com.calvodex.ads.fw.common.table.model;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.constants.ADSUITableConstants;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ADSUITableModelContainer {
    /**
     * Keyed by table name alone; this class adds entries but never removes them, and it reads and
     * writes the map only inside the synchronized getModel.
     */
    private static HashMap<String, ADSUITableModel> tableModelContainer = new HashMap<>();

    /**
     * Returns null for a null identifier; because the method is synchronized on the class,
     * concurrent first calls for one table name create only one instance.
     */
    public static synchronized ADSUITableModel getModel(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode, JSONException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        ADSUITableModel model = null;

        if (tableIdentifier != null) {
            model = tableModelContainer.get(tableIdentifier.getTableName());

            if (model == null) {
                JSONObject tableDetails = ClientTableStructureHandler.getTableProperties(tableIdentifier);
                String handlerClass = tableDetails.optString("DATA_HANDLER_CLASS", null);
                Class<?> dynmaicClass = new WhitelistedReflectionHandler().forName(handlerClass, "", ADSUITableConstants.ADSUITableSecurityConstants.ALLOWED_DATA_HANDLER_INTERFACE);

                model = (ADSUITableModel) dynmaicClass.newInstance();

                if (model != null) {
                    tableModelContainer.put(tableIdentifier.getTableName(), model);
                }
            }
        }

        return model;
    }
}
