/*
 * Creates objects by class name through WhitelistedReflectionHandler, which receives the class
 * name along with the expected superclass and interface names. Each overload uses a fresh handler.
 * Any exception from lookup or construction is rethrown as an APFDiscException that carries the
 * class name and the cause.
 */
package com.calvodex.wsmfw.apf.discovery.util;

import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.lang.reflect.Constructor;

public class APFDiscSafeUtils {
	/**
	 * Finds the constructor that matches parameterTypes and calls it with initArgs, which must
	 * match those types in count and order.
	 */
	public static Object getInstance(String className,String superClass,String interfaceClass,Class<?>[] parameterTypes, Object[] initArgs) throws APFDiscException{
		Constructor<?> constructor;
		try {
			WhitelistedReflectionHandler reflectionHandler  = new WhitelistedReflectionHandler();
			reflectionHandler.forName(className, superClass, interfaceClass);
			constructor=reflectionHandler.getConstructor(parameterTypes);
			return constructor.newInstance(initArgs);
		}catch (Exception e) {
			throw new APFDiscException("Error while getting constructor for class :: "+className,e);
		}
	}
	
	public static Object getInstance(String className,String superClass,String interfaceClass,Class<?>[] parameterTypes) throws APFDiscException{
		Constructor<?> constructor;
		try {
			WhitelistedReflectionHandler reflectionHandler  = new WhitelistedReflectionHandler();
			reflectionHandler.forName(className, superClass, interfaceClass);
			constructor=reflectionHandler.getConstructor(parameterTypes);
			return constructor.newInstance();
		}catch (Exception e) {
			throw new APFDiscException("Error while getting constructor for class :: "+className,e);
		}
	}
	
	/**
	 * Leaves construction to the handler's own newInstance instead of selecting a constructor
	 * here.
	 */
	public static Object getInstance(String className,String superClass,String interfaceClass) throws APFDiscException{
		Object instance;
		try {
			WhitelistedReflectionHandler reflectionHandler  = new WhitelistedReflectionHandler();
			reflectionHandler.forName(className, superClass, interfaceClass);
			instance=reflectionHandler.newInstance();
			return instance;
		}catch (Exception e) {
			throw new APFDiscException("Error while getting constructor for class :: "+className,e);
		}
	}
}
