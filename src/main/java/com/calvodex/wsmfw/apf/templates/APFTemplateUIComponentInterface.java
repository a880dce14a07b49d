/*
 * Optional hooks with empty defaults, so implementers override only what they need.
 */
package com.calvodex.wsmfw.apf.templates;

public interface APFTemplateUIComponentInterface {
    default void updateAppSpecificData(){}
    default void updateDomainSpecificData(){}

}
