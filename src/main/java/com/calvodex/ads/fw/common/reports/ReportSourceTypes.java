/*
 * Three report source kinds, each carrying a fixed integer code returned by getValue.
 */
package com.calvodex.ads.fw.common.reports;

public enum ReportSourceTypes {
     PREDEFINED(0),
     CUSTOM(1),
     EXTENSION(2);

     private Integer value;

     ReportSourceTypes(int value)
     {
          this.value = value;
     }

     public Integer getValue()
     {
          return this.value;
     }
}
