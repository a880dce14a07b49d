/*
 * Implements TableViewAdapter with each of its three checks, for view, update and delete access,
 * returning false for every user and view.
 */
package com.calvodex.ads.fw.common.table.filter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.TableViewAdapter;

public class ADSUITableViewAdapterImpl implements TableViewAdapter{

	@Override
	public boolean isViewAccessGranted(Long user, Long view) throws BaseStatusCode {		
		return false;
	}

	@Override
	public boolean isUpdateAccessGranted(Long user, Long view) throws BaseStatusCode {		
		return false;
	}

	@Override
	public boolean isDeleteAccessGranted(Long user,Long view) throws BaseStatusCode {		
		return false;
	}

}
