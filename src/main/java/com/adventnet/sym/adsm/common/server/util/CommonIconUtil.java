/*
 * Maps icon names to image names, loaded once from ADSMIconList into a static HashMap on the first
 * lookup.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

public class CommonIconUtil
{

  private static HashMap treeIconMap = null;

  private static void loadIconMap()
  {
    // The map is assigned before the read, so a failed read leaves it partly filled and no later
    // call reloads it.
    treeIconMap = new HashMap();
    try
    {
      DataObject dataObj = CommonUtil.getPersistence().get("ADSMIconList",
          (Row) null);
      Iterator it = dataObj.getRows("ADSMIconList");
      while (it.hasNext())
      {
        Row r = (Row) it.next();
        String iconName = (String) r.get("ICON_NAME");
        String imageName = (String) r.get("IMAGE_NAME");
        treeIconMap.put(iconName, imageName);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static String getTreeIcon(String objectClass)
  {
    // Key becomes objectClass plus _tree: User gives User_tree, null gives null_tree.
    return getIcon(objectClass + "_tree");
  }

  public static String getIcon(String objectClass)
  {
    if (treeIconMap == null)
    {
      loadIconMap();
    }
    // Null, empty or unknown keys fall back to default; if that is absent too, null is returned.
    if ((objectClass == null) || objectClass.equals("")
        || (treeIconMap.get(objectClass) == null))
    {
      objectClass = "default";
    }
    return (String) treeIconMap.get(objectClass);
  }

}
