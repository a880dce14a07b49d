package com.calvodex.ads.fw.common.api.jsonapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Representation of the payload of the JSONAPI.
 * Holds data or errors, along with optional meta and included resources.
 */
public class JSONAPIPayload {
	
	private JSONAPIResource data;
	private List<JSONAPIResource> dataCollection;
	private List<JSONAPIError> errors;
	private JSONObject meta;
	private List<JSONAPIResource> included;
	
	private JSONAPIPayload() {
	}

	/**
	 * Either data form, single or collection, counts as data, and an empty errors list still
	 * counts as errors because only null is checked.
	 */
	private JSONAPIPayload(Builder builder) {
		if((builder.data != null || builder.dataCollection != null) && builder.errors != null) {
			throw new IllegalArgumentException("The members data and errors MUST NOT coexist in a JSONAPI Payload.");
		}
		else if((builder.data == null && builder.dataCollection == null) && builder.included != null) {
			throw new IllegalArgumentException("If a JSONAPI Payload does not contain a top-level data key, the included member MUST NOT be present either.");
		}
		this.data = builder.data;
		this.dataCollection = builder.dataCollection;
		this.errors = builder.errors;
		this.meta = builder.meta;
		// Lists are kept by reference, not copied, so later changes by the caller show up in this
		// payload.
		this.included = builder.included;
	}
	
	
	/**
	 * <p> fetches the resource object which matches the requested criteria.
	 * 
	 * @return
	 */
	public JSONAPIResource getData() {
		return this.data;
	}
	
	/**
	 * <p> fetches list of resource objects which match the requested criteria.
	 * 
	 * @return
	 */
	public List<JSONAPIResource> getDataCollection() {
		return this.dataCollection;
	}
	
	/**
	 * <p> fetches true if errors array is not null and not empty
	 * 
	 * @return true if has any errors
	 */
	public boolean hasErrors() {
		// Unlike the constructor check, an empty errors list is treated here as no errors.
		if (this.errors != null && !this.errors.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Fetches the list of Error objects if there are any.
	 * 
	 * @return
	 */
	public List<JSONAPIError> getErrors() { 
		return this.errors;
	}
	
	/**
	 * <p> returns the first error object if errors array is not null and not empty.
	 * 
	 * @return first error object. Null otherwise.
	 */
	public JSONAPIError getFirstErrorObject() {
		if (this.errors != null && !this.errors.isEmpty()) {
			return this.errors.get(0);
		}
		return null;
	}
	
	/**
	 * Fetches the meta information if any.
	 * 
	 * @return
	 */
	public JSONObject getMeta() {
		return this.meta;
	}
	
	/**
	 * Fetches the included resource objects if any.
	 * 
	 * @return
	 */
	public List<JSONAPIResource> getIncluded() {
		return this.included;
	}
	
	/**
	 * Each part is re-parsed from its own toString, so every element's toString must produce valid
	 * JSON; a list's toString joins its elements' JSON into a valid array.
	 */
	@Override
	public String toString() {
		JSONObject payload = new JSONObject();
		
		if(this.data != null || this.dataCollection != null) {
			if(this.data != null) {
				// If both data forms were set, the single resource wins and the collection is
				// dropped.
				payload.put("data", new JSONObject(this.data.toString()));
			}
			else {
				payload.put("data", new JSONArray(this.dataCollection.toString()));
			}
		}
		if(this.errors != null) {
			payload.put("errors", new JSONArray(this.errors.toString()));
		}
		if(this.meta != null) {
			payload.put("meta", new JSONObject(this.meta.toString()));
		}
		if(this.included != null) {
			payload.put("included", new JSONArray(this.included.toString()));
		}
		return payload.toString();
	}
	
	
	/**
	 * Same content as toString but returned as an object, so callers avoid parsing it again.
	 */
	public JSONObject getAsJsonObject() {
		JSONObject payload = new JSONObject();
		
		if(this.data != null || this.dataCollection != null) {
			if(this.data != null) {
				payload.put("data", new JSONObject(this.data.toString()));
			}
			else {
				payload.put("data", new JSONArray(this.dataCollection.toString()));
			}
		}
		if(this.errors != null) {
			payload.put("errors", new JSONArray(this.errors.toString()));
		}
		if(this.meta != null) {
			payload.put("meta", new JSONObject(this.meta.toString()));
		}
		if(this.included != null) {
			payload.put("included", new JSONArray(this.included.toString()));
		}
		return payload;
	}
	
	
	/**
	 * To set individual values to the JSONAPIPayload instance.<br>
	 * Can use as like the below mentioned code: <br>
	 * <code><pre>
	 * JSONAPIResource data = new JSONAPIResource("Resource Identifier", "resource_type", attributes);
	 * 
	 * JSONAPIPayload payload = new JSONAPIPayload
	 *                                  .Builder()
	 *                                  .setData(data)
	 *                                  .setMeta(new JSONObject())
	 *                                  .setIncluded(includedObjects)
	 *                                  .build();
	 * </pre></code>
	 */
	public static class Builder {
		
		private JSONAPIResource data;
		private List<JSONAPIResource> dataCollection;
		private List<JSONAPIError> errors;
		private JSONObject meta;
		private List<JSONAPIResource> included;
		
		public Builder() {
		}
		
		/**
		 * Sets the resource object based on the {@code JSONAPIResource} instance which matches the requested criteria.
		 * 
		 * @param data the required resource object
		 * @return
		 */
		public Builder setData(final JSONAPIResource data) {
			this.data = data;
			return this;
		}
		
		/**
		 * Sets the list of resource objects based on the {@code JSONAPIResource} instance which matches the requested criteria.
		 * 
		 * @param dataCollection the required resource objects
		 * @return
		 */
		public Builder setData(final List<JSONAPIResource> dataCollection) {
			this.dataCollection = dataCollection;
			return this;
		}
		
		/**
		 * Builds the resource object, including its relationships, from the {@code data} member of the request.
		 * 
		 * @param request the request document
		 * @return
		 */
		public Builder setData(final JSONObject request) {
			
			if(request.has("data")) {
				JSONObject data = request.getJSONObject("data");
				JSONAPIResource resource = null;
				// The id is taken only when the member is present; type may be missing and falls
				// back to an empty string.
				if(data.has("id")) {
					resource = new JSONAPIResource(data.getString("id"), data.optString("type"), data.optJSONObject("attributes"));
				}
				else {
					resource = new JSONAPIResource(data.optString("type"), data.optJSONObject("attributes"));
				}
				if(data.has("relationships")) {
					List<JSONAPIRelationship> relationshipList = new ArrayList<JSONAPIRelationship>();
					JSONObject relationships = data.getJSONObject("relationships");
					Iterator<String> relationshipsNames = relationships.keys();
					while (relationshipsNames.hasNext()) {
						String relationshipName = relationshipsNames.next();
						Object relationshipInstance = relationships.getJSONObject(relationshipName).get("data");
						// An object gives a to-one link, a null linkage is skipped, and any other
						// value is cast to JSONArray.
						if (relationshipInstance instanceof JSONObject) {
							JSONObject relationshipObject = (JSONObject) relationshipInstance;
							JSONAPIResourceIdentifier identifier = new JSONAPIResourceIdentifier(relationshipObject.getString("id"), relationshipObject.getString("type"));
							JSONAPIRelationship relationship = new JSONAPIRelationship.Builder().setToOneRelationship(relationshipName, identifier).build();
							relationshipList.add(relationship);
						} else if (relationshipInstance != JSONObject.NULL) {
							JSONArray relationshipArray = (JSONArray) relationshipInstance;
							List<JSONAPIResourceIdentifier> relationshipIdentifiers = new ArrayList<JSONAPIResourceIdentifier>();
							for (int i = 0; i < relationshipArray.length(); i++) {
								JSONObject relationshipObject = relationshipArray.getJSONObject(i);
								JSONAPIResourceIdentifier identifier = new JSONAPIResourceIdentifier(relationshipObject.getString("id"), relationshipObject.getString("type"));
								relationshipIdentifiers.add(identifier);
							}
							// An empty array is skipped, so no relationship entry is made for a
							// to-many that is cleared.
							if (!relationshipIdentifiers.isEmpty()) {
								JSONAPIRelationship relationship = new JSONAPIRelationship.Builder().setToManyRelationship(relationshipName, relationshipIdentifiers).build();
								relationshipList.add(relationship);
							}
						}
					}
					// Called only when the relationships member is present, so otherwise the
					// resource keeps whatever relationships it had by default.
					resource.setRelationships(relationshipList);
				}
				this.data = resource;
			}
			return this;
		}
		
		/**
		 * Sets the details of the occurrence of the problem.
		 * 
		 * @param detail the message/detail of the problem occurred.
		 * @return
		 */
		public Builder setError(final String detail) {
			return setError(detail, null, null, null, null);
		}
		
		
		/**
		 * Sets the details of the occurrence of the problem.
		 * 
		 * @param detail the message/detail of the problem occurred.
		 * @param status HTTP status code applicable to this problem
		 * @return
		 */
		public Builder setError(final String detail, final String status) {
			return setError(detail, status, null, null, null);
		}
		
		/**
		 * Sets the details of the occurrence of the problem.
		 * 
		 * @param detail the message/detail of the problem occurred.
		 * @param status HTTP status code applicable to this problem
		 * @param code An application-specific error code
		 * @return
		 */
		
		public Builder setError(final String detail, final String status, final String code) {
			return setError(detail, status, null, null, code);
		}
		
		/**
		 * Sets the details of the occurrence of the problem.
		 * 
		 * @param detail the message/detail of the problem occurred.
		 * @param status HTTP status code applicable to this problem
		 * @param title the title for this occurrence of the problem
		 * @param sourceAttributeKeyName related request attribute which is causing the problem
		 * @param code An application-specific error code
		 * 
		 */
		public Builder setError(final String detail, final String status, final String title, final String sourceAttributeKeyName, final String code) {
			JSONAPIError error = new JSONAPIError.Builder()
												.setDetail(detail)
												.setStatus(status)
												.setTitle(title)
												.setSource(sourceAttributeKeyName)
												.setCode(code)
												.build();
			return setError(error);
		}
		
		/**
		 * Sets the details of the occurrence of the problem.
		 * 
		 * @param error JSONAPIError which contains details of the error occurred as a JSON Object {@see JSONAPIError}.
		 * @return
		 */
		public Builder setError(final JSONAPIError error) {
			// Replaces any earlier errors instead of appending, and the copy into a mutable list
			// lets later code add to it.
			this.errors = new ArrayList<JSONAPIError>(Arrays.asList(error));
			return this;
		}
		
		/**
		 * Sets the details of the occurrences of the problems.
		 * 
		 * @param errors errors which contains details of the errors occurred as a list of {@code JSONAPIError} {@see JSONAPIError}.
		 * @return
		 */
		public Builder setErrors(final List<JSONAPIError> errors) {
			this.errors = errors;
			return this;
		}
		
		/**
		 * Sets the meta which contains non-standard meta-information of the payload.
		 * 
		 * @param meta non-standard meta-information as a JSON Object.
		 * @return
		 */
		public Builder setMeta(final JSONObject meta) {
			this.meta = meta;
			return this;
		}
		
		/**
		 * Sets the related resources along the primary data aka resource objects. A compound document. 
		 * <p>
		 * To reduce the number of HTTP requests, a server can choose to include associated resources in a response inside a compound document.
		 * The to-be-included resources are included in an {@code included} member in a JSONAPI Payload.
		 * 
		 * @param included The to-be-included resources.
		 * @return
		 */
		public Builder setIncluded(final List<JSONAPIResource> included) {
			this.included = included;
			return this;
		}
		
		public JSONAPIPayload build() throws IllegalArgumentException {
			return new JSONAPIPayload(this);
		}
	}
}
