/*
 * Loads attribute definitions from a persistence DataObject and turns each APFAttributes row into
 * a model object, either into an id-keyed HashMap, an APFAttributeList or an APFRestAttributeList.
 * Subclasses build and run the queries; the DataObject they get back goes through these helpers.
 * Deletion by id is implemented here for all subclasses.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFRestAttribute;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class APFAbstractAttributeImpl implements APFAttributeInterface
{


    /**
     * Builds a map keyed by attribute id, so two rows with the same ATTRIBUTE_ID leave only the
     * later one. Each APFAttribute gets the whole DataObject as well as its own row.
     */
    protected HashMap<Long, APFAttribute> extractData(DataObject attributesDo) throws Exception {
        HashMap<Long, APFAttribute> attributes = new HashMap<Long, APFAttribute>();

        if(attributesDo != null && attributesDo.containsTable("APFAttributes"))
        {
            Iterator attributesRows = attributesDo.getRows("APFAttributes");

            while(attributesRows.hasNext()){
                Row attributeRow = (Row) attributesRows.next();

                APFAttribute attribute = new APFAttribute(attributesDo, attributeRow);

                attributes.put(attribute.getAttributeId(), attribute);
            }
        }
        else{
            // A null DataObject or one without the APFAttributes table is an error rather than an
            // empty map, so callers never receive an empty result from this path.
            throw new APFException("Attributes Dataobject is null or No matching attributes found for given input(s)");
        }

        return attributes;
    }

    /**
     * Same row walk as extractData, but collects into an APFAttributeList and reports failures as
     * ADSException with an error code instead of a checked exception.
     */
    protected APFAttributeList getAttributesModel(DataObject attributesDo)
    {
    	APFAttributeList attributes = new APFAttributeList();
    	
        try 
        {
        	if(attributesDo == null || !attributesDo.containsTable("APFAttributes"))
        	{
        		throw new ADSException(APFError.NO_ATTRIBUTES_FOUND);
        	}
            Iterator attributesRows = attributesDo.getRows("APFAttributes");
            while(attributesRows.hasNext())
            {
                attributes.add( new APFAttribute(attributesDo, (Row) attributesRows.next()) );
            }
        }
        catch(DataAccessException e){
            // Persistence failures while reading rows get their own error code, separate from the
            // general internal error below.
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        } 
        catch (Exception e) 
        {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
		}
        return attributes;
    }

    /**
     * Needs both the APFAttributes and APFRestAttributes tables present, but iterates only
     * APFAttributes rows; each APFRestAttribute receives the full DataObject along with its row.
     */
    protected APFRestAttributeList getRestAttributesModel(DataObject restAttrDO){
    	APFRestAttributeList apfRestAttributesList = new APFRestAttributeList();
    	
        try 
        {
            if(restAttrDO == null || !restAttrDO.containsTable("APFAttributes") || !restAttrDO.containsTable("APFRestAttributes"))
            {
                throw new ADSException(APFError.NO_ATTRIBUTES_FOUND);
            }
            
        	Iterator attributesRows = restAttrDO.getRows("APFAttributes");
            while(attributesRows.hasNext())
            {
                apfRestAttributesList.add(new APFRestAttribute(restAttrDO, (Row) attributesRows.next()));
            }
        }
        catch(DataAccessException e){
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        } 
        catch (Exception e) 
        {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
        }

        return apfRestAttributesList;
    }

    /**
     * Returns a query on APFAttributes with no columns or criteria added; callers must add them
     * before running it.
     */
    protected SelectQuery getBasicAttributeColumSelectQuery(){
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("APFAttributes"));

        return selQuery;
    }

    @Override
    public String deleteAttributes(List attributeIds)
    {
        // One IN criterion on ATTRIBUTE_ID deletes every listed attribute in a single persistence
        // call.
        Criteria attrCrit = new Criteria(
                Column.getColumn("APFAttributes", "ATTRIBUTE_ID"),
                attributeIds.toArray(),
                QueryConstants.IN
        );
        try
        {
            CommonUtil.getPersistence().delete(attrCrit);
        }
        catch (Exception e)
        {
            // Failures are not thrown; the exception message is returned in place of the success
            // text, so callers must inspect the string to tell the outcomes apart.
            return e.getMessage();
        }
        return "Deleted Successfully";
    }
}
