package com.calvodex.ads.fw.integration;

import javax.servlet.http.HttpServletRequest;

/**
 * Every callback has a default, so implementers override only the hooks they need.
 */
public interface IntegrationChangeListener {

	/**
	 * Please note - this method is deprecated. Use preRemove(request) instead of this.
	 */
	@Deprecated
	default boolean preRemove(){
		// Without an override, the pre-hooks return true.
		return true;
	}
	/**
	 * Please note - this method is deprecated. Use postRemove(request) instead of this.
	 */
	@Deprecated
	default void postRemove(){
	//do nothing		
	}
	
	/**
	 * Please note - this method is deprecated. Use preUpdate(request) instead of this.
	 */
	@Deprecated
	default boolean preUpdate(){
		return true;
	}
	/**
	 * Please note - this method is deprecated. Use postUpdate(request) instead of this.
	 */
	@Deprecated
	default void postUpdate(){
		//do nothing
	}
	/**
	 * <h2>Do not use super.preRemove(request). It will result in repeated invocation of methods</h2>
	 */
	default boolean preRemove(HttpServletRequest request){
		// Falls back to the deprecated no-argument form, so implementations that override only the
		// old methods are still called.
		return preRemove();
	}
	
	/**
	 * <h2>Do not use super.postRemove(request). It will result in repeated invocation of methods</h2>
	 */
	default void postRemove(HttpServletRequest request){
		postRemove();		
	}
	
	/**
	 * <h2>Do not use super.preUpdate(request). It will result in repeated invocation of methods</h2>
	 */
	default boolean preUpdate(HttpServletRequest request){
		return preUpdate();
	}
	
	/**
	 * <h2>Do not use super.postUpdate(request). It will result in repeated invocation of methods</h2>
	 */
	default void postUpdate(HttpServletRequest request){
		postUpdate();
	}
}
