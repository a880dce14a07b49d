/*
 * For each request, builds one generic String ParameterRule for every parameter name the request
 * wrapper reports as dynamic, so the framework can validate those parameters. A request with no
 * dynamic parameters gets null instead of an empty list.
 */
package com.adventnet.sym.adsm.common.server.security;

import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityRequestWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SecurityProvider extends DefaultSecurityProvider{

	public List<ParameterRule> getDynamicParameterRules(HttpServletRequest request) {
		
		SecurityRequestWrapper securedRequest = SecurityRequestWrapper.getInstance(request);
		
		List<String> dynamicParams = securedRequest.getDynamicParamNames();
		
		if(dynamicParams == null || dynamicParams.size() == 0){
			return null; // No dynamic parameters in the request
		}
		
		// Sized to the name count, since exactly one rule is added per name, duplicates included.
		List<ParameterRule> retValue = new ArrayList<>(dynamicParams.size());
				
		for(String dynamicParamName : dynamicParams)
		{
			ParameterRule pr = new ParameterRule(dynamicParamName, null, 0, -1, 0, 10000, "String", "");
			
			retValue.add(pr);
		}
		
		return retValue;
	}
}
