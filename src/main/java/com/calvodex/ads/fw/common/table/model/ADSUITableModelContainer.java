/*
 * Hands out one ADSUITableModel per table name. A model is created on first request from the
 * DATA_HANDLER_CLASS in the table properties, and all models are kept in a map cached under
 * TABLE_MODEL_CONTAINER.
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
	/**
	 * Returns null for a null identifier. A missing property or unknown class surfaces as the
	 * declared exceptions, and a class that is not an ADSUITableModel raises ClassCastException.
	 */
	public static synchronized ADSUITableModel getModel(TableUniqueIdentifier tableIdentifier)
			throws BaseStatusCode, JSONException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		ADSUITableModel model = null;
		if(tableIdentifier!=null)
		{
			@SuppressWarnings("unchecked")
			HashMap<String, ADSUITableModel> modelMap =(HashMap<String, ADSUITableModel>)CacheHandler.get("TABLE_MODEL_CONTAINER");
			if(modelMap==null)
			{
				// A new map is created when the cache holds none; it is stored only after a model
				// is added.
				modelMap = new HashMap<String, ADSUITableModel>();
			}
			
			model = modelMap.get(tableIdentifier.getTableName());
			// Calls are serialised on this class, so concurrent first requests create the model
			// only once.
			if(model==null)
			{
				JSONObject tableDetails = ClientTableStructureHandler.getTableProperties(tableIdentifier);			
				String handlerClass = tableDetails.getString("DATA_HANDLER_CLASS");
				Class<?> dynmaicClass = Class.forName(handlerClass);
				model = (ADSUITableModel) dynmaicClass.newInstance();
				if(model!=null)
				{
					modelMap.put(tableIdentifier.getTableName(), model);
					// Putting the map back stores it when it was newly created above.
					CacheHandler.put("TABLE_MODEL_CONTAINER", modelMap);
				}
			}
		
		}
		
		return model;
	}
	
}
