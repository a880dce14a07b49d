/*
 * Holds embed dashboard time ranges, each tied to an integer code from 1 to 7 in declaration
 * order.
 */
package com.calvodex.ads.fw.common.layout;

public class EmbedDashboardConstants {

    public enum TimeRange {

        Today(1),
        Yesterday(2),
        Last24hours(3),
        Last7Days(4),
        Last30Days(5),
        Thismonth(6),
        Lastmonth(7);

        private int value;

        TimeRange (int value){
            this.value = value;
        }

        private int getValue(){
            return value;
        }

        /**
         * Looks up a code by scanning the stored values, not ordinals: getType(4) returns
         * Last7Days, while 0 or 8 throws IllegalArgumentException.
         */
        public static TimeRange getType(int value){
            for(TimeRange type : TimeRange.class.getEnumConstants()){
                if(type.getValue()==value){
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid type");
        }
    }
}
