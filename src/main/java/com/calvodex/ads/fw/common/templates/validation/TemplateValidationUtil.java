/*
 * Looks up the template type of a stored template by its id, reading one row of the ADSUITemplates
 * table through the shared persistence layer.
 */
package com.calvodex.ads.fw.common.templates.validation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TemplateValidationUtil
{
  public static final Logger LOGGER = Logger.getLogger("ADSLogger");
  
  public static Long getTemplateTypeId(Long templateId)
  {
    try
    {
      Criteria criteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, 0);
      DataObject dataObject = CommonUtil.getPersistence().get("ADSUITemplates", criteria);
      // When no template matches the id, the result is null.
      if (dataObject.isEmpty())
      {
        return null;
      }
      // Only the first matching row is read.
      Row row = dataObject.getFirstRow("ADSUITemplates");
      return (Long) row.get("TEMPLATE_TYPE_ID");
    }
    catch (Exception e)
    {
      // Any lookup failure is logged and also yields null, so callers cannot tell it apart from a
      // missing template.
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      return null;
    }
  }
  
}
