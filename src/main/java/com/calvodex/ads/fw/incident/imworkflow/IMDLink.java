package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * General: This class provides methods for interacting with the Link in the workflow. It has methods that can be used to serialize and deserialize the link between two dBlocks.
 */
public class IMDLink {
    Long linkId;
    Long sourceId;
    Long destinationId;
    Long templateId;
    String condition;
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Method to initialize
     * @param linkJson  Serialized JSON that contains Link Details
     */
    public void init(JSONObject linkJson){
        // A missing id field is left null; the remaining fields are still read.
        try{
            linkId = linkJson.isNull("linkId") ? null : linkJson.getLong("linkId");
            sourceId = linkJson.isNull("sourceId") ? null : linkJson.getLong("sourceId");
            destinationId = linkJson.isNull("destinationId") ? null : linkJson.getLong("destinationId");
            templateId = linkJson.isNull("templateId") ? null : linkJson.getLong("templateId");
            condition = linkJson.optString("condition",null);
        }
        catch(Exception ex){
            LOGGER.log( Level.INFO,"",ex);
        }
    }

    /**
     * Method to initialize from the Row
     * @param row   Row that is fetched from the Database
     */
    public void init(Row row){
        try{
            linkId = (Long)row.get("LINK_ID");
            sourceId = (Long)row.get("SRC_BLOCK_ID");
            destinationId = (Long)row.get("DEST_BLOCK_ID");
            templateId = (Long)row.get("TEMPLATE_ID");
            condition = (String)row.get("CONDITION");
        }
        catch(Exception ex){
            LOGGER.log( Level.INFO,"",ex);
        }
    }

    /**
     * Method to construct the Row to be inserted into the DataObject , which can later be inserted into the database
     * @param templateId    Template Id
     * @param blockIdMap  Map of the previous dBlock ids to the new dBlock ids, so the links between dBlocks stay the same
     * @return  Returns the row
     */
    public Row addRow(Long templateId, JSONObject blockIdMap){
        Row row = new Row("ADSIMDataLink");
        try{
            row.set("TEMPLATE_ID", templateId);
            // A missing key makes get throw; the failure is only logged and a partly filled row is
            // still returned.
            row.set("SRC_BLOCK_ID", blockIdMap.get(this.sourceId.toString()));
            row.set("DEST_BLOCK_ID", blockIdMap.get(this.destinationId.toString()));
            row.set("CONDITION", condition);
        }
        catch(Exception ex){
            LOGGER.log( Level.INFO,"",ex);
        }
        return row;
    }

    /**
     * Method to serialize this object into JSON
     * @return  Returns the JSONObject containing the Link Details
     */
    public JSONObject serializeToJson(){
        JSONObject returnJson = new JSONObject();
        try{
            returnJson.put("linkId", linkId);
            returnJson.put("sourceId", sourceId);
            returnJson.put("destinationId", destinationId);
            returnJson.put("templateId", templateId);
            returnJson.put("condition",condition);
        }
        catch(Exception ex){
            LOGGER.log( Level.INFO,"",ex);
        }
        return returnJson;
    }

    /**
     * Method to get the Link Destination Id (which would be the Block ID of the next block)
     * @return  Returns the Destination Id of the Link
     */
    public Long getDestinationBlockId()
    {
        return this.destinationId;
    }

    /**
     * Method to get the Link Source Id (which would be the Block Id of the parent block)
     * @return  Returns the source ID of the link
     */
    public Long getSourceBlockId()
    {
        return this.sourceId;
    }

    /**
     * Method to get the Link Condition
     * @return  Returns the Link Condition
     */
    public String getCondition()
    {
        return this.condition;
    }
}
