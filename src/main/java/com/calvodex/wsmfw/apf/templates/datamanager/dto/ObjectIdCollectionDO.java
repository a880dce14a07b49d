/*
 * Holds a container ID and the IDs of the objects stored under it, and turns them into JSON. The
 * ID list stays null until a list or a non-null first ID is given, or until addObjectUniqueId
 * creates it on first use.
 */
package com.calvodex.wsmfw.apf.templates.datamanager.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ObjectIdCollectionDO {

	@JsonProperty("CONTAINER_ID")
	private long containerId;
	@JsonProperty("OBJECT_UUID_ARRAY")
	private List<Long> uniqueObjectIdArray;

	public ObjectIdCollectionDO(long containerId) {
		this.containerId = containerId;
	}

	public ObjectIdCollectionDO(long containerId, Long uniqueObjectId) {
		this.containerId = containerId;
		// A null ID leaves the list null, so toJSONString then omits OBJECT_UUID_ARRAY.
		if (!Objects.isNull(uniqueObjectId)) {
			this.addObjectUniqueId(uniqueObjectId);
		}
	}

	public ObjectIdCollectionDO(long containerId, List<Long> uniqueObjectIdArray) {
		this.containerId = containerId;
		this.uniqueObjectIdArray = uniqueObjectIdArray;
	}

	/**
	 * A null ID passed here is added to the list; only the two-argument constructor filters out
	 * nulls.
	 */
	public void addObjectUniqueId(Long uniqueId) {
		if (Objects.isNull(this.uniqueObjectIdArray)) {
			this.uniqueObjectIdArray = new ArrayList<>();
		}
		this.uniqueObjectIdArray.add(uniqueId);
	}

	public long getContainerId() {
		return containerId;
	}

	public List<Long> getUniqueObjectIdArray() {
		return uniqueObjectIdArray;
	}

	public String toJSONString() {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		try {
			return objectMapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

}
