/*
 * Points every Attributes operation at the ADSIAMADAttributes table by setting tableName in its
 * constructor.
 */
package com.calvodex.ads.fw.iamapps.onpremise.ad;

import com.calvodex.ads.fw.iamapps.interfaces.Attributes;

public class ADAttributes extends Attributes{
	public ADAttributes(){
		tableName="ADSIAMADAttributes";
	}
}
