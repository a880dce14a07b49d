package com.adventnet.sym.adsm.common.server.util;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * Comparator to set comparison key for sorting
 */
public class ComparatorUtil implements Comparator
{

  private String key;
  private Boolean isAscending;

  /**
   * Constructor to initialize the key to compare
   * 
   * @param String, key
   */
  public ComparatorUtil(String key, Boolean isAscending)
  {
    this.key = key;
    this.isAscending = isAscending;
  }

  /**
   * Method to compare Integer values of two choices
   * 
   * @param Object,
   *            obj1
   * @param Object,
   *            obj2
   * @return int
   */
  @Override
  public int compare(Object obj1, Object obj2)
  {
    // Both maps must hold an Integer under the key; a missing value or other type throws.
    Integer v1 = (Integer) ((Hashtable) obj1).get(key);
    Integer v2 = (Integer) ((Hashtable) obj2).get(key);
    // isAscending is unboxed, so a null flag throws.
    if (isAscending)
    {
      // Subtraction can overflow for values of opposite sign far apart, giving the wrong order.
      return v1.intValue() - v2.intValue();
    }
    else
    {
      return v2.intValue() - v1.intValue();
    }
  }
}
