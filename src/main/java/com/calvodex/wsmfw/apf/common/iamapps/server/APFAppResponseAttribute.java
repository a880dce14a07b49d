/*
 * Pairs a value of any type with a flag saying whether it holds multiple values; both are set once
 * at construction.
 */
package com.calvodex.wsmfw.apf.common.iamapps.server;

public class APFAppResponseAttribute<T> {
	
	T attribValue;
	boolean isMultiValued;
	
	public APFAppResponseAttribute(T attribVal, boolean isMultiValued) {
		this.attribValue = attribVal;
		this.isMultiValued = isMultiValued;
	}
	
	public T getAttribValue(){
		return this.attribValue;
	}
	
	public boolean isMultiValued(){
		return this.isMultiValued;
	}
}
