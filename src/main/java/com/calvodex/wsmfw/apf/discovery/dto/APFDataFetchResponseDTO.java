/*
 * Immutable pair of a data-fetch initiation status and a JSON metadata object, both set once by
 * the constructor and exposed by getters; toString prints both for logging.
 */
package com.calvodex.wsmfw.apf.discovery.dto;

import com.calvodex.wsmfw.apf.discovery.enums.APFDiscDataFetchInitiationStatus;

import org.json.JSONObject;

public class APFDataFetchResponseDTO {

    private final APFDiscDataFetchInitiationStatus dataFetchInitiationStatus;
    private final JSONObject postMetaData;

    public APFDataFetchResponseDTO(final APFDiscDataFetchInitiationStatus dataFetchInitiationStatus, final JSONObject postMetaData) {
        this.dataFetchInitiationStatus = dataFetchInitiationStatus;
        this.postMetaData = postMetaData;
    }

    public APFDiscDataFetchInitiationStatus getDataFetchInitiationStatus() {
        return dataFetchInitiationStatus;
    }

    public JSONObject getPostMetaData() {
        return postMetaData;
    }

    @Override
    public String toString() {
        // String concatenation renders a null status or metadata as the text "null" rather than
        // throwing, so this is safe to call on a partly filled object.
        return "APFDataFetchResponseDTO{" +
                "dataFetchInitiationStatus=" + dataFetchInitiationStatus +
                ", postMetaData=" + postMetaData +
                '}';
    }
}
