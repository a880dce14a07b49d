package com.calvodex.ads.fw.common.api.jsonapi;

import org.json.JSONObject;

/**
 * Representation of the individual error objects that will be returned in case of an error.
 */
public class JSONAPIError {
	
	private final String id, status, code, title, detail;
	private final JSONObject links, source, meta;
	
	/**
	 * Copies every builder field as it is, so a null here means the setter was never called or was
	 * called with null.
	 */
	private JSONAPIError(final Builder builder) {
		this.id = builder.id;
		this.links = builder.links;
		this.status = builder.status;
		this.code = builder.code;
		this.title = builder.title;
		this.detail = builder.detail;
		this.source = builder.source;
		this.meta = builder.meta;
	}
	
	public String getId() {
		return this.id;
	}
	
	/**
	 * Returns the same JSONObject the builder was given, so changes made through it show up in
	 * later toString output.
	 */
	public JSONObject getLinks() {
		return this.links;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getDetail() {
		return this.detail;
	}
	
	/**
	 * The {@code source} object can point to the attribute that triggered the error
	 * 
	 * @return the {@code source} {@link JSONObject} object, or null if not set.
	 */
	public JSONObject getSource() {
		return this.source;
	}
	
	public JSONObject getMeta() {
		return this.meta;
	}
	
	/**
	 * Emits only the members that are non-null, so an error built with no setters serialises as an
	 * empty object "{}".
	 */
	@Override
	public String toString() {
		JSONObject error = new JSONObject();
		if(this.id != null) {
			error.put("id", this.id);
		}
		if(this.links != null) {
			error.put("links", this.links);
		}
		if(this.status != null) {
			error.put("status", this.status);
		}
		if(this.code != null) {
			error.put("code", this.code);
		}
		if(this.title != null) {
			error.put("title", this.title);
		}
		if(this.detail != null) {
			error.put("detail", this.detail);
		}
		if(this.source != null) {
			error.put("source", this.source);
		}
		if(this.meta != null) {
			error.put("meta", this.meta);
		}
		return error.toString();
	}
	
	/**
	 * To set individual values to the JSONAPIError instance.<br>
	 * Can use as like the below mentioned code: <br>
	 * <code><pre>
	 * JSONAPIError error = new JSONAPIError
	 *                            .Builder()
	 *                            .setDetail("Some Error Detail")
	 *                            .setCode("42")
	 *                            .setStatus("404")
	 *                            .build();
	 * </pre></code>
	 */
	public static class Builder {
		
		/**
		 * Fields start null; each setter overwrites, and the last call for a member wins.
		 */
		private String id, status, code, title, detail;
		private JSONObject links, source, meta;
		
		public Builder() {
		}
		
		/**
		 * Sets a unique identifier for this particular occurrence of the problem.
		 * 
		 * @param id The unique identifier
		 * @return
		 */
		public Builder setId(final String id) {
			this.id = id;
			return this;
		}
		
		/**
		 * 
		 * <p> Sets the links that lead to further details about this particular occurrence of the problem.</p>
		 * 
		 * @param links a {@link JSONObject} of links
		 * @return
		 */
		public Builder setLinks(final JSONObject links) {
			this.links = links;
			return this;
		}
		
		/**
		 * Sets the HTTP status code applicable to the problem, expressed as a string value.
		 * 
		 * @param status the HTTP status code
		 * @return
		 */
		public Builder setStatus(final String status) {
			this.status = status;
			return this;
		}
		
		/**
		 * The {@code code} can be an application-specific error code, expressed as a string value.
		 * 
		 * @param code The application-specific error code
		 */
		public Builder setCode(final String code) {
			this.code = code;
			return this;
		}
		
		/**
		 * Sets the title for this particular occurrence of the problem.
		 * @param title the error title
		 * @return
		 */
		public Builder setTitle(final String title) {
			this.title = title;
			return this;
		}
		
		/**
		 * Sets the error message explaining the particular error.
		 * @param detail the error message
		 * @return
		 */
		public Builder setDetail(final String detail) {
			this.detail = detail;
			return this;
		}
		
		/**
		 * 
		 * <p> Sets the {@code source} object which describes which part of the request document caused this occurrence of the problem.<br>
		 * The {@code source} object can point to the attribute that triggered the error
		 * </p>
		 * @see #setSource(String)
		 * 
		 * @param source the source object pointing to the request attribute.
		 * @return
		 */
		public Builder setSource(final JSONObject source) {
			// Overwrites any pointer set earlier by setSource(String), and the reverse also holds.
			this.source = source;
			return this;
		}
		
		/**
		 * Sets the {@code source} object which describes which part of the request document caused this occurrence of the problem.<br>
		 * The {@code source} object points to the attribute that triggered the error
		 * 
		 * @param attributeKeyName The request attribute key which triggerred the error.
		 * @return
		 */
		public Builder setSource(final String attributeKeyName) {
			// Builds {"pointer": DATA_ATTRIBUTES_PATH + name}; a null name is concatenated as the
			// text "null" rather than leaving source unset.
			this.source = new JSONObject().put("pointer", JSONAPIConstants.DATA_ATTRIBUTES_PATH + attributeKeyName);
			return this;
		}
		
		/**
		 * 
		 * <p>Sets an object containing non-standard meta-information about the error occurrence.</p>
		 * 
		 * @param meta a {@link JSONObject} of meta information 
		 * @return
		 */
		public Builder setMeta(final JSONObject meta) {
			this.meta = meta;
			return this;
		}
		
		/**
		 * A builder can be reused, and each build takes a snapshot of the current field values.
		 */
		public JSONAPIError build() {
			return new JSONAPIError(this);
		}
	}
}
