/*
 * Aggregation types, each pairing a format name with a message key for display text. A static
 * block indexes the constants by format name once the class loads.
 */
package com.calvodex.ads.fw.common.reports;

import java.util.HashMap;

public enum ReportsAggregationTypes {

     COUNT("COUNT", "ads.common.text.count"),
     COUNT_DISTINCT("COUNT_DISTINCT", "ads.common.text.count_distinct"),
     FIRST("FIRST",  "ads.reports.aggregation.first_value"),
     LAST("LAST",  "ads.reports.aggregation.last_value"),
     SUM("SUM", "ads.common.text.sum"),
     AVG("AVG", "ads.common.text.average");

     ReportsAggregationTypes(String formatName, String displayName)
     {
          this.name = formatName;
          this.displayName = displayName;
     }

     String name;
     String displayName;

     /**
      * Keyed by format name, for example "COUNT_DISTINCT", and filled in declaration order.
      */
     private static HashMap<String, ReportsAggregationTypes> aggregationTypesMap = new HashMap<String, ReportsAggregationTypes>();
     static{
          for(ReportsAggregationTypes aggregationType: ReportsAggregationTypes.values()){
               aggregationTypesMap.put(aggregationType.name, aggregationType);
          }
     }
     public String getName()
     {
          return name;
     }
     public String getDisplayName()
     {
          return displayName;
     }
     /**
      * Returns the shared map itself rather than a copy, so changes made by a caller are seen by
      * every later caller.
      */
     public static HashMap<String, ReportsAggregationTypes> getAllAggregationTypes()
     {
          return aggregationTypesMap;
     }
}
