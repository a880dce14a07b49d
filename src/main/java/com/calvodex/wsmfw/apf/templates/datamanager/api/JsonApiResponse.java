package com.calvodex.wsmfw.apf.templates.datamanager.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to generate and manage JSON API responses.
 *
 * @param <T> Type of the data attributes
 */
class JsonApiResponse<T> {
    /**
     * Errors are kept apart from the data: toJSON leaves them out, and writeJSONResponse adds them
     * as a sibling key.
     */
    private String dataType;
    private T dataAttributes;
    private List<ErrorObject> errors;


    /**
     * Constructor to initialize a JsonApiResponse instance with the specified dataType.
     *
     * @param dataType The type of data
     */
    public JsonApiResponse(String dataType) {
        this.dataType = dataType;
    }
    /**
     * Set the data attributes.
     *
     * @param dataAttributes The data attributes
     */
    public void setDataAttributes(T dataAttributes) {
        this.dataAttributes = dataAttributes;
    }

    /**
     * Create a new error object.
     *
     * @param title The error title
     * @param e The exception
     */
    public void setErrorObject(String title, Exception e) {
        final String details;
        // Only a ClientErrorException's own message is passed through; any other exception gets
        // fixed text, keeping internal details out of the response.
        if (e instanceof ClientErrorException) {
            details = e.getMessage();
        } else {
            details = "An error occurred while processing the request; please contact support.";
        }
        setErrorObject(title, details);
    }

    /**
     * Create a new error object.
     *
     * @param title The error title
     * @param detail The error detail
     */
    public void setErrorObject(String title, String detail) {
        // The list is created on the first error, so a response without errors holds null here.
        if (Objects.isNull(errors)) {
            errors = new ArrayList<>();
        }
        errors.add(createErrorObject(title, detail));
    }

    /**
     * Create an ErrorObject.
     *
     * @param title The error title
     * @param detail The error detail
     * @return ErrorObject instance
     */
    private ErrorObject createErrorObject(String title, String detail) {
        return new ErrorObject(title, detail);
    }

    /**
     * Get the array of error objects in JSON format.
     *
     * @return Array of error objects in JSON format
     */
    JSONArray getErrors() {
        JSONArray errorArray = new JSONArray();
        // Never returns null; with no recorded errors the array is empty.
        if (errors != null) {
            for (ErrorObject errorObject : errors) {
                errorArray.put(errorObject.toJSON());
            }
        }
        return errorArray;
    }

    /**
     * Get the JSON representation of the response.
     *
     * @return JSON representation of the response
     */
    JSONObject toJSON(){
        JSONObject json = new JSONObject();
        json.put("dataType", dataType);
        // org.json drops a key that is put with null, so on failure the data object carries only
        // dataType.
        json.put("dataAttributes", dataAttributes);
        return json;
    }
}
