/*
 * Holds the table name and column names of AdsmAttribToAttribGroupMapping, each paired with its
 * column position counted from 1.
 */
package com.adventnet.sym.adsm.common.server.reports.constants;

public final class ADSMATTRIBTOATTRIBGROUPMAPPING
{
  public static final String TABLE = "AdsmAttribToAttribGroupMapping";
  public static final String ATTRIB_GROUP_ID = "ATTRIB_GROUP_ID";
  public static final int ATTRIB_GROUP_ID_IDX = 1;

  public static final String ATTRIB_ID = "ATTRIB_ID";
  public static final int ATTRIB_ID_IDX = 2;

  public static final String IS_DOMAIN_SPECIFIC_ATTRIB = "IS_DOMAIN_SPECIFIC_ATTRIB";
  public static final int IS_DOMAIN_SPECIFIC_ATTRIB_IDX = 3;


  /**
   * The private constructor keeps the class from being instantiated.
   */
  private ADSMATTRIBTOATTRIBGROUPMAPPING() {

  }
}
