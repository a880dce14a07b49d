/*
 * Holds the table name and column names of AdsmAttributeGroups, each paired with its column
 * position counted from 1.
 */
package com.adventnet.sym.adsm.common.server.reports.constants;

public final class ADSMATTRIBUTEGROUPS
{
  public static final String TABLE = "AdsmAttributeGroups";
  public static final String ATTRIB_GROUP_ID = "ATTRIB_GROUP_ID";
  public static final int ATTRIB_GROUP_ID_IDX = 1;

  public static final String ATTRIB_GROUP_NAME = "ATTRIB_GROUP_NAME";
  public static final int ATTRIB_GROUP_NAME_IDX = 2;

  public static final String DESCRIPTION = "DESCRIPTION";
  public static final int DESCRIPTION_IDX = 3;


  private ADSMATTRIBUTEGROUPS() {

  }
}
