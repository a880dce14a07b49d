/*
 * Holds shared string constants naming two REST path resource segments.
 */
package com.calvodex.ads.fw.common.rest;

public class ADSToolkitRestConstants {

    public interface PathResource{
        public static final String USER_PREFERENCES  = "user-preferences";
        public static final String LEGO  = "lego";
    }

}
