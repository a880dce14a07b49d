/*
 * Each update processor implements these four steps, and every step reports its outcome in a
 * Properties map.
 */
package com.calvodex.ads.fw.roboupdate.process;

import java.util.Properties;

import org.json.JSONObject;

public interface ProcessorInterface {
	
	public Properties preInstall(String version, String buildNo, String ppmLocation);
	public Properties install(JSONObject updatedBy,RoboUpdateInfoParser parser);
	public Properties revert(JSONObject updatedBy,RoboUpdateInfoParser parser,Long revertStatus);
	public Properties postInstall(String version, String buildNo, String ppmLocation, boolean processStatus);

}
