/*
 * Calls a static method, chosen by class and method name, through reflection with the given
 * argument types and values; the shorter form passes null for both.
 */
package com.calvodex.ads.fw.common.util;

import java.lang.reflect.Method;

public class MethodUtil {
    
    public static Object executeStaticMethod(String className, String methodName) throws Exception{
        return executeStaticMethod(className, methodName, null, null);
    }
    
    public static Object executeStaticMethod(String className, String methodName, Class[] methodArgTypes, Object[] methodArgs) throws Exception{
        Class clazz = Class.forName(className);

        Method method = clazz.getDeclaredMethod(methodName, methodArgTypes);
        return method.invoke(null, methodArgs);
    }
    
}
