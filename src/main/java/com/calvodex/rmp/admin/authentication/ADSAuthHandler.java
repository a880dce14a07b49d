package com.calvodex.rmp.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.delegation.role.RoleHandler;

import java.util.ArrayList;

/**
 * The actions (ADSActions) the technician's roles allow.
 */
public class ADSAuthHandler {

	/** The ADSActions rows mapped to any of the roles (ADSRoleVsActions), by parent and priority. */
	public static DataObject getAuthorizedActionsDO(ArrayList<Long> userRoles) {
		// An entry matches if it has any of the roles; a role listed twice changes nothing.
		Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), userRoles.toArray(), QueryConstants.IN);
		return RoleHandler.getRoleActionDO(criteria);
	}
}
