/*
 * Loads the attributes of one app entity together with their properties in a single join query. A
 * constructor records the entity id and, optionally, an extra Criteria. build() joins
 * APFAttributes to APFAttributesProps on ATTRIBUTE_ID, restricts the rows to that entity, and
 * stores the fetched DataObject, which getAttributesDO() then returns. Calls must run in that
 * order, because the getter returns null until build() succeeds.
 */
package com.calvodex.wsmfw.apf.acf.bean.attribute;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class APFAttributeBean
{
     /**
      * No setter exists, so only the constructors can set this id. build() always adds an
      * APP_ENTITY_ID condition built from it.
      */
     private Long       appEntityId         = null;
     /**
      * Optional filter from the caller. build() overwrites it with the combined filter, so after
      * build() it holds the caller's condition ANDed with the entity condition.
      */
     private Criteria   attributesCriteria  = null;
     private DataObject attributesDO        = null;
     
     public APFAttributeBean(){}
     
     public APFAttributeBean(Long appEntityId)
     {
          this.appEntityId = appEntityId;
     }

     public APFAttributeBean(Long appEntityId, Criteria attributesCriteria)
     {
          this.appEntityId = appEntityId;
          this.attributesCriteria = attributesCriteria;
     }
     
     /**
      * With no caller criteria the entity condition is used alone; otherwise it is ANDed onto the
      * caller's. The result is written back into the field, so a second build() ANDs the same
      * entity condition again, which leaves the filter unchanged, and then runs the query again.
      */
     public APFAttributeBean build() throws DataAccessException
     {
          Criteria        appEntityIdCriteria = new Criteria(Column.getColumn("APFAttributes", "APP_ENTITY_ID"), appEntityId, 0);
          attributesCriteria                  = (attributesCriteria == null) ? (appEntityIdCriteria) : (attributesCriteria.and(appEntityIdCriteria));
          
          SelectQuery     attributesQuery     = DBUtil.getJoinQuery("APFAttributes", "APFAttributesProps", "ATTRIBUTE_ID", "ATTRIBUTE_ID", 1, attributesCriteria);

          // These columns define what the returned rows carry: the attribute metadata from
          // APFAttributes here, then the default value and the inbound and outbound models and
          // conversion methods from APFAttributesProps.
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_ID"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_NAME"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","APP_ENTITY_ID"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","DATATYPE"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","DISPLAY_NAME"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_LINKING_CAPABILITY"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_TYPE"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_COLUMN_NAME"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","IS_CUSTOM_ATTRIBUTE"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_COLUMN_NAME"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","PRIORITY"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_COLUMN_NAME"));
          
          // The props table's ATTRIBUTE_ID is selected along with its values, so its rows also
          // carry the join key.
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributesProps","ATTRIBUTE_ID"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributesProps","APP_DEFAULT_VALUE"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributesProps","INBOUND_ATTRIBUTE_MODEL"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributesProps","INBOUND_CONVERSION_METHOD"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributesProps","OUTBOUND_ATTRIBUTE_MODEL"));
          attributesQuery.addSelectColumn(Column.getColumn("APFAttributesProps","OUTBOUND_CONVERSION_METHOD"));
          
          // Runs the query through the shared persistence from CommonUtil. If it throws
          // DataAccessException, attributesDO keeps its earlier value and the exception leaves
          // build(), although attributesCriteria has already been replaced.
          attributesDO = CommonUtil.getPersistence().get(attributesQuery);
          return this;
     }
     
     public DataObject getAttributesDO()
     {
          return attributesDO;
     }
}
