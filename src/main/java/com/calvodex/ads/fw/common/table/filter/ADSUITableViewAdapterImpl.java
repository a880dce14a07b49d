/*
 * Implements TableViewAdapter by denying every view, update and delete access check and leaving
 * request data unchanged.
 */
package com.calvodex.ads.fw.common.table.filter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.TableViewAdapter;

import org.json.JSONObject;

public class ADSUITableViewAdapterImpl implements TableViewAdapter {

	@Override
	public boolean isViewAccessGranted(Long userId, Long viewId)  throws BaseStatusCode{
		// Each of the three checks returns false regardless of userId or viewId.
		return false;
	}

	@Override
	public boolean isUpdateAccessGranted(Long userId, Long viewId) throws BaseStatusCode {
		return false;
	}

	@Override
	public boolean isDeleteAccessGranted(Long userId, Long viewId)  throws BaseStatusCode{
		return false;
	}

	@Override
	public void processRequestData(JSONObject reqJSONObject) {

	}

}
