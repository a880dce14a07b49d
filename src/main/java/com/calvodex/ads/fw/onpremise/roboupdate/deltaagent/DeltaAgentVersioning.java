package com.calvodex.ads.fw.onpremise.roboupdate.deltaagent;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class DeltaAgentVersioning implements Component{

	@Override
	public String name() {
		
		return CommonUtil.getProductName();
	}

	@Override
	public String version() {
		
		return CommonUtil.getBuildNumber();
	}

	@Override
	public PatchType getPatchType(String version) {
	       
        if (version.equalsIgnoreCase(version())) return PatchType.SAME;
        return PatchType.MAJOR;
	}

	@Override
	public int compare(String version1, String version2) {
		
		return new Integer(version1).compareTo(new Integer(version2));
	}

}
