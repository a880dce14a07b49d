/*
 * Acts as the fixed RequesterListener for the policy id -3L. Its details are constant
 * placeholders, an update replaces that policy's workflow board mapping, and deletion is refused.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.sym.adsm.common.server.delegation.RequesterListener;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WfAllManagersTechnician implements RequesterListener {
	
	@Override
	public Map<String, Object> getRequesterDetails(Long id,String key,String tableName,AdventNetResourceBundle rb) {
		// The arguments other than rb are ignored; only NAME and DOMAIN_NAME are localized, and
		// every other entry is an empty or false placeholder.
		Map<String, Object> hash = new Hashtable<>();
		hash.put("isNotRequester", Boolean.TRUE);
		hash.put("isHDT",Boolean.FALSE);
		hash.put("isEnabledHDT",Boolean.FALSE);
		hash.put("DESCRIPTION", "");
		hash.put("emailID", "");
		hash.put("NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.all_mgrs"));
		hash.put("DOMAIN_NAME", rb.getString("ads.common.text.product_name"));
		hash.put("ADMP_CONFIGURED_DOMAINS", Collections.emptyList());
		hash.put("ADMP_OU_DETAILS", Collections.emptyMap());
		hash.put("ADMP_ISEXCLUDECHILDOU_DETAILS", Collections.emptyMap());	
		hash.put("ADMP_TEMPLATE_DETAILS", "");
		hash.put("fileServerListHash", Collections.emptyMap());
		return hash;
	}

	@Override
	public Boolean updateRequesterValues(Long policyId, JSONObject json, String authDomainList[]) {
		try {
			JSONArray boardIds = json.getJSONArray("workFlowTypeIds");
			// The existing board policies for -3L are removed before the new ones are mapped. An
			// exception after the removal returns FALSE without restoring them here.
			WorkflowGroupHandler.removeWFBoardPolicies(-3L);
			WorkflowGroupHandler.updateBoardMapping(-3L,boardIds);
		} catch (Exception e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	@Override
	public Boolean delete(Long id) {
		throw new UnsupportedOperationException("'All Managers' policy cannot be deleted");
	}
}
