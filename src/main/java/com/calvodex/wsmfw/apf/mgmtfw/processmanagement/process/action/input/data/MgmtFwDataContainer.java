/*
 * Groups stored objects into lists under string keys in one shared map. addData files an object
 * under its class's simple name, and getData and getSingleData read that list back with a cast.
 * addCustomData and getCustomData use a key the caller picks, so a custom key equal to a simple
 * name replaces that type's list.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MgmtFwDataContainer implements Serializable {
	private static final long serialVersionUID = 1L;
	private Map<String, List<Object>> dataMap = new HashMap<>();

	public <T> void addData(T data) {
		// Calls getClass on data, so a null argument throws NullPointerException; classes that
		// share a simple name but sit in different packages land in the same list.
		String className = data.getClass().getSimpleName();
		dataMap.computeIfAbsent(className, key -> new ArrayList<>()).add(data);
	}

	public <T> List<T> getData(Class<T> clazz) {
		String className = clazz.getSimpleName();
		List<Object> dataList = dataMap.get(className);

		if (dataList != null) {
			List<T> filteredList = new ArrayList<>();
			for (Object obj : dataList) {
				// clazz.cast throws ClassCastException if an entry under the same simple name
				// belongs to another class.
				filteredList.add(clazz.cast(obj));
			}
			return filteredList;
		}

		return new ArrayList<>();
	}

	public <T> T getSingleData(Class<T> clazz) {
		// Returns null when there are no entries and also when there are several, so two stored
		// Strings give null.
		List<T> dataList = getData(clazz);

		if (dataList.size() == 1) {
			return dataList.get(0);
		}

		return null;
	}

	public void addCustomData(String key, Object value) {
		dataMap.put(key, Collections.singletonList(value));
	}

	public Object getCustomData(String key) {
		List<Object> dataList = dataMap.get(key);

		if (dataList != null && dataList.size() == 1) {
			return dataList.get(0);
		}

		return null;
	}

	public Set<String> getAvailableDataTypes() {
		// This is the map's live key view, so it shows keys added after the call.
		return dataMap.keySet();
	}

}
