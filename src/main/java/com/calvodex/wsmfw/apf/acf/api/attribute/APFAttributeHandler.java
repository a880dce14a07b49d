/*
 * Translates entity data between the product's attribute names and an application's REST JSON,
 * driven by the APFAttributes rows in the bean's DataObject. getEntityData runs outbound: it
 * writes each body value, or the attribute's default, into entityData at a dotted path through
 * putAtPath. getJSONArrayFromResults runs inbound: it reads each attribute out of every result
 * through JSONTransformerUtil.transform. Both look up an attribute's optional APFAttributesProps
 * row by ATTRIBUTE_ID through getProps. When the DataObject has no APFAttributes table, no mapping
 * happens and data passes through as given.
 */
package com.calvodex.wsmfw.apf.acf.api.attribute;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.bean.attribute.APFAttributeBean;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps entity data between the product's attribute names (APFAttributes.ATTRIBUTE_NAME) and an
 * application's REST payloads. OUTBOUND_ATTRIBUTE_MODEL / INBOUND_ATTRIBUTE_MODEL of
 * APFAttributesProps give the payload path of an attribute (a dotted path, see
 * {@link JSONTransformerUtil}); without a model the attribute name itself is the key.
 */
public class APFAttributeHandler
{
     /**
      * Puts each attribute value of bodyContent (or the attribute's APP_DEFAULT_VALUE when none is
      * given) into entityData at the attribute's outbound path. Answers entityData.
      */
     public static JSONObject getEntityData(APFAttributeBean attributeBean, HashMap<Object, Object> bodyContent, JSONObject entityData) throws Exception
     {
          // A null target is replaced here, so callers may pass null and must use the returned
          // object.
          if (entityData == null)
          {
               entityData = new JSONObject();
          }
          DataObject attributesDO = attributeBean.getAttributesDO();
          // With no attribute definitions, every body entry is copied flat under its own key, and
          // entries are not filtered against any attribute list.
          if (attributesDO == null || !attributesDO.containsTable("APFAttributes"))
          {
               if (bodyContent != null)
               {
                    for (Object key : bodyContent.keySet())
                    {
                         entityData.put(String.valueOf(key), bodyContent.get(key));
                    }
               }
               return entityData;
          }
          Iterator<Row> attributes = attributesDO.getRows("APFAttributes");
          while (attributes.hasNext())
          {
               Row attribute = attributes.next();
               String attributeName = (String) attribute.get("ATTRIBUTE_NAME");
               Row props = getProps(attributesDO, attribute);
               Object value = bodyContent != null ? bodyContent.get(attributeName) : null;
               // An explicit null in bodyContent counts as missing, so APP_DEFAULT_VALUE applies;
               // with neither value, the attribute is skipped rather than written as null.
               if (value == null && props != null)
               {
                    value = props.get("APP_DEFAULT_VALUE");
               }
               if (value == null)
               {
                    continue;
               }
               String model = props != null ? (String) props.get("OUTBOUND_ATTRIBUTE_MODEL") : null;
               // A blank OUTBOUND_ATTRIBUTE_MODEL falls back to the attribute name, and a
               // non-blank model is trimmed before it is used as the path.
               putAtPath(entityData, model != null && !model.trim().isEmpty() ? model.trim() : attributeName, value);
          }
          return entityData;
     }

     /**
      * Turns each result object of an application into an object keyed by attribute name, reading
      * every attribute at its inbound path; attributes not found in a result are left out.
      */
     public static JSONArray getJSONArrayFromResults(APFAttributeBean attributeBean, JSONArray results) throws Exception
     {
          DataObject attributesDO = attributeBean.getAttributesDO();
          // When nothing can map the results, the same array instance comes back unconverted.
          if (results == null || attributesDO == null || !attributesDO.containsTable("APFAttributes"))
          {
               return results;
          }
          JSONArray converted = new JSONArray();
          for (int i = 0; i < results.length(); i++)
          {
               Object result = results.get(i);
               JSONObject entity = new JSONObject();
               // Each result needs a fresh row iterator, because the previous one is exhausted.
               Iterator<Row> attributes = attributesDO.getRows("APFAttributes");
               while (attributes.hasNext())
               {
                    Row attribute = attributes.next();
                    String attributeName = (String) attribute.get("ATTRIBUTE_NAME");
                    Row props = getProps(attributesDO, attribute);
                    String model = props != null ? (String) props.get("INBOUND_ATTRIBUTE_MODEL") : null;
                    Object value = JSONTransformerUtil.transform(model != null && !model.trim().isEmpty() ? model.trim() : attributeName, result);
                    // Only the NOT_FOUND sentinel leaves a key out, so an attribute absent from a
                    // result is told apart from one present with an empty value.
                    if (!JSONTransformerUtil.NOT_FOUND.equals(value))
                    {
                         entity.put(attributeName, value);
                    }
               }
               converted.put(entity);
          }
          return converted;
     }

     private static Row getProps(DataObject attributesDO, Row attribute) throws Exception
     {
          if (!attributesDO.containsTable("APFAttributesProps"))
          {
               return null;
          }
          return attributesDO.getRow("APFAttributesProps", new Criteria(Column.getColumn("APFAttributesProps", "ATTRIBUTE_ID"), attribute.get("ATTRIBUTE_ID"), QueryConstants.EQUAL));
     }

     private static void putAtPath(JSONObject target, String path, Object value)
     {
          // For "user.name.first" the keys are user, name and first; missing objects user and name
          // are created, and first receives the value. A single-segment path skips the loop.
          String[] keys = path.split("\\.");
          JSONObject current = target;
          for (int i = 0; i < keys.length - 1; i++)
          {
               // optJSONObject answers null for a key holding a non-object too, so an existing
               // scalar at an intermediate key is replaced by a new object.
               JSONObject next = current.optJSONObject(keys[i]);
               if (next == null)
               {
                    next = new JSONObject();
                    current.put(keys[i], next);
               }
               current = next;
          }
          current.put(keys[keys.length - 1], value);
     }
}
