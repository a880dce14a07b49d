/*
 * Declares a public class with no fields or methods.
 */
package com.calvodex.ads.fw.criteriabuilder.util;

public class ADSCriteriaUtil {

}
