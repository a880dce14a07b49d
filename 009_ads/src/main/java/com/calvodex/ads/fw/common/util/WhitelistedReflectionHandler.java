package com.calvodex.ads.fw.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Keeps the last class accepted by a forName overload, plus the method names given with it; later
 * calls act on that state.
 */
public class WhitelistedReflectionHandler {
	
	private Class<?> classobj = null;
	private HashSet<String> allowedMethods = null;
	
	
	/**
     * Validates the direct superclass for the given className
     * and keeps the loaded class
     *
     * @param className
     *          - The name of the loaded class object that needs to be validated
     * @param superClass
     *          - The name of the class against which the className must be validated
     * @return The loaded class if validation succeeds
     *         otherwise throws IllegalAccessException
     */
	public Class<?> forName(String className,String superClass) throws ClassNotFoundException, IllegalAccessException {
	
		// Loading with initialize false keeps static initializers from running during the check.
		// Only the direct superclass is compared, not further ancestors.
		Class<?> cla = Class.forName(className, false, this.getClass().getClassLoader() );
		if( cla.getSuperclass().getName().equals(superClass))
		{
			// A rejected name throws before this point, so the class kept from an earlier call
			// stays in place.
			classobj = cla;
			return classobj;
		}
		else
			throw new IllegalAccessException();
	}
	
	/**
     * Validates the given className against a safe list
     * and keeps the loaded class
     *
     * @param className
     *          - The name of the class that needs to be validated
     * @param safeList
     *          - The class names that are allowed to be loaded
     * @return The loaded class if className is in safeList
     *         otherwise throws IllegalAccessException
     */
	public Class<?> forName(String className, HashSet<String> safeList) throws ClassNotFoundException, IllegalAccessException {
		
		// The name must appear in the set exactly; the class is then loaded and initialized
		// through Class.forName(String).
		if(safeList.contains(className))
		{
			classobj = Class.forName(className);
			return classobj;
		}
		else
		{
			throw new IllegalAccessException();
		}
	}
	
	/**
     * Validates className with allowedClass
     * and keeps the loaded class
     *
     * @param className
     *          - The name of the loaded class object that needs to be validated
     * @param allowedClass
     *          - The name of the class against which the className must be validated
     * @param allowedMethods
     * 			- Methods List of class
     * @return The loaded class if className is allowed
     *         otherwise throws IllegalAccessException
     */
    
	public Class<?> forName(String className, String allowedClass, HashSet<String> allowedMethods) throws ClassNotFoundException, IllegalAccessException 
	{
		// Only one name is accepted here: the class name must equal allowedClass exactly.
		if(allowedClass.equals(className))
		{
			classobj = Class.forName(className);
			// Only this overload sets the allowed method names; classes loaded by the other
			// overloads keep whatever set was stored before, or null.
			this.allowedMethods = allowedMethods; 
			return classobj;
		}
		else
		{
			throw new IllegalAccessException();
		}
	}
	
	/**
     * Validates superclass or interface for the given className
     *
     * @param className
     *          - The name of the loaded class object that needs to be validated
     * @param superClass
     *          - The name of the class against which the className must be validated
     * @param interfaceClass
     *          - The Interface that the class should implement as its first interface
     * @return The loaded class if validation succeeds
     *         otherwise throws IllegalAccessException
     */
	public Class<?> forName(String className,String superClass,String  interfaceClass) throws ClassNotFoundException, IllegalAccessException {
		
		
		// Loaded without initialization so the checks below run before any static code.
		Class<?> cla = Class.forName(className, false, this.getClass().getClassLoader() );
		Class<?> intClazz[] = cla.getInterfaces();
		 // Accepts a match on the superclass chain or on the first directly declared interface
		 // only; interfaces declared later or inherited from superclasses do not count.
		 if( findSuperClass(cla,superClass) || (intClazz.length>0 && intClazz[0].getName().equals(interfaceClass)) )
		 {
			 classobj = cla;
			 return classobj;
		 }
		 else
		 {
			 throw new IllegalAccessException();
		 }
	}
	
	/**
     * Finds out whether the given class or any of its super classes is named superClass
     *
     * @param classObject
     *          - The loaded class object that needs to be validated
     * @param superClass
     *          - The name of the class against which the classObject must be validated.
     * @return true - If classObject is superClass or a subclass of it
     *         otherwise returns false
     */
	public boolean findSuperClass(Class<?> classObject,String  superClass){
	    // Walks from the class itself up through its superclasses, comparing each exact name.
	    while(classObject!=null && !(classObject.getName().equals("java.lang.Object"))){
	    	if(classObject.getName().equals(superClass))
	    		return true;
	    	classObject=classObject.getSuperclass();
	    }
	    return false;
	}
	
	
	  /**
     * Creates new instance from the class object loaded in the forName function
     *
     * @throws IllegalAccessException, InstantiationException
     * @return  new instance
     *          
     */
	public Object newInstance() throws IllegalAccessException, InstantiationException {
		
		// Null until a forName call has succeeded, so calling this first throws.
		if(classobj!=null)
			return classobj.newInstance();
		else
			throw new InstantiationException();
			
	}
	
	/**
     * Gets the constructor of the loaded class
     *
     * @param intArgsClass
     *          - specifies the parameters to match
     * @throws NoSuchMethodException, InstantiationException
     * @return  Constructor
     *          
     */
	public Constructor getConstructor(Class<?>[] intArgsClass) throws NoSuchMethodException, InstantiationException {
		
		// Only public constructors of the kept class are found, matched by exact parameter types.
		if(classobj!=null)
			return classobj.getConstructor(intArgsClass);
		else
			throw new InstantiationException();
	}
	

	  /**
     * Gets a method belonging to the loaded class
     *
     * @param methodName
     *          - Name of the method that needs to be validated
     * @param allowedMethod
     *          - Name of the method against which methodName needs to be validated
     * @throws NoSuchMethodException, InstantiationException
     * @return  Method
     *          
     */
	
	public Method getDeclaredMethod(String methodName, String allowedMethod) throws NoSuchMethodException, InstantiationException {
		
		// Looks up only a method that takes no parameters, and only when both names are equal.
		if(classobj!=null && methodName.equals(allowedMethod))
			return classobj.getDeclaredMethod(methodName);
		else
			throw new InstantiationException();
	}
	
	
	/**
     * Gets a method of the loaded class if it is among the allowed methods
     * given to forName
     */
	public Method getDeclaredMethod(String methodName, Class[] parameters) throws NoSuchMethodException, IllegalAccessException {
		
		// When allowedMethods is null, for example after a forName overload that does not set it,
		// every name is rejected.
		if(classobj!=null && allowedMethods!=null && allowedMethods.contains(methodName))
			return classobj.getDeclaredMethod(methodName, parameters);
		else
			throw new IllegalAccessException();
	}
}
