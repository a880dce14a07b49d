/*
 * Attribute store for built-in attributes that inherits everything from APFAttributesGenericProps.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

public class APFBuiltinAttributes extends APFAttributesGenericProps 
{

}
