/*
 * Resolves and caches the model object for a table. The model class name comes from the table
 * properties under "DATA_HANDLER_CLASS" and is created through its no-argument constructor. Each
 * instance is stored by table name in a map kept under the cache key "TABLE_MODEL_CONTAINER". A
 * null identifier yields null.
 */
package com.calvodex.ads.fw.common.table.model;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ADSUITableModelContainer 
{
	public static ADSUITableModel getModel(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode, JSONException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		ADSUITableModel model = null;
		if(tableIdentifier != null)
		{
			// A missing map is replaced by a fresh one, which is stored only after a model is
			// added, so a cache miss on the map is recovered on the next successful load. Later
			// calls for the same table name get the same instance.
			HashMap<String, ADSUITableModel> modelMap = (HashMap<String, ADSUITableModel>) CacheHandler.get("TABLE_MODEL_CONTAINER");
			if(modelMap == null)
			{
				modelMap = new HashMap<String, ADSUITableModel>();
			}
			 model = modelMap.get(tableIdentifier.getTableName());
			 if(model == null)
			 {
				 JSONObject tableDetails = ClientTableStructureHandler.getTableProperties(tableIdentifier);
				 String handlerClass = tableDetails.optString("DATA_HANDLER_CLASS", null);
				 Class<?> dynmaicClass = Class.forName(handlerClass);
				 model = (ADSUITableModel) dynmaicClass.newInstance();
				 if(model != null)
				 {
					modelMap.put(tableIdentifier.getTableName(), model);
					CacheHandler.put("TABLE_MODEL_CONTAINER", modelMap);
				 }
			 }
		}
		return model;
	}
}
