/*
 * Declares the operations that act on one node described by a NodeConfiguration: adding, deleting,
 * starting and stopping it, changing its configuration, static settings and JVM options, retrying
 * installation and reverting, plus checks of credentials, Java compatibility, folder permission
 * and IP setup.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import org.json.JSONObject;

public interface BaseOSHandler {
	public JSONObject addNode(NodeConfiguration node) throws Exception;

	public JSONObject deleteNode(NodeConfiguration node) throws Exception;

	public JSONObject startServerFun(NodeConfiguration node) throws Exception;

	public JSONObject stopServerFun(NodeConfiguration node) throws Exception;

	public JSONObject editConfiguration(NodeConfiguration node) throws Exception;

	public JSONObject verifyCredentials(NodeConfiguration node) throws Exception;

	public JSONObject updateStaticSettings(NodeConfiguration node) throws Exception;

	public JSONObject retryInstallation(NodeConfiguration node) throws Exception;

	public JSONObject updateJVMOptions(NodeConfiguration node) throws Exception;

	/**
	 * The two compatibility checks answer with a plain boolean; every other operation reports its
	 * outcome as a JSONObject.
	 */
	public boolean javaCompatibilityCheck(NodeConfiguration node) throws Exception;

	public boolean checkProductJRECompatibility(NodeConfiguration node);

	public JSONObject checkFolderPermission(NodeConfiguration node);

	public JSONObject checkIPConfig(NodeConfiguration node) throws Exception;

	public JSONObject revert(NodeConfiguration node);

}
