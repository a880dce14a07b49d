package com.calvodex.ads.fw.common.table.structure;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import org.json.JSONObject;

/**
 * Interface for ClientTableStructureProvider.
 * To provide custom table structure, implement this interface with implementation of retrieveStructure(), customizeColumns() and handleStructureModifications().
 * Kindly specify the implementation class into 'STRUCTURE_HANDLER_CLASS' in "ADSUITableDetails" table
 */
public interface ClientTableStructureProvider {

    /**
     * Retrieve custom table structure
     * @param tableIdentifier
     * @return JSONObject
     * @throws BaseStatusCode
     */
    public JSONObject retrieveStructure(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode;

    /**
     * Allows to add/remove columns for client UI
     * @param tableIdentifier
     * @param columnIds
     * @param add
     * @throws BaseStatusCode
     */
    public void customizeColumns(TableUniqueIdentifier tableIdentifier, String[] columnIds, boolean add) throws BaseStatusCode;

    /**
     * This method will be called to handle additional queries like column names modifications, column hiding logic etc.
     * @param tableIdentifier
     * @param tableStructure
     * @return JSONObject tableStructure
     * @throws DataAccessException
     * @throws BaseStatusCode
     */
    public JSONObject handleStructureModifications(TableUniqueIdentifier tableIdentifier, JSONObject tableStructure) throws DataAccessException,BaseStatusCode;

}
