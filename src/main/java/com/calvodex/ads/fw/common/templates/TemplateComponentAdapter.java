/*
 * Contract for a template component that exposes its value and can render itself as JSON.
 */
package com.calvodex.ads.fw.common.templates;

import org.json.JSONObject;

public interface TemplateComponentAdapter {

		public Object getValue();
		public org.json.JSONObject toJSONObject() throws Exception;
}
