package com.calvodex.ads.fw.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * This class is used to handle the Reflections and add restriction to perform securely managed reflection access.
 * Allowed Methods can be set using the variable inside this class.
 */
public class WhitelistedReflectionHandler {

    /**
     * Holds the class chosen by the last successful forName call; newInstance, getConstructor and
     * getDeclaredMethod all act on it and refuse to run while it is null.
     */
    private Class<?> classobj = null;
    /**
     * Set only by the forName overload that takes a method list; the two-argument
     * getDeclaredMethod refuses every name while this is null.
     */
    private HashSet<String> allowedMethods = null;

    /**
     * Method to initialize the class specific to special case where class is allowed if classes have same super class
     * @param className
     * @param superClass
     * @return
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     */
    public Class<?> forName(String className, String superClass) throws ClassNotFoundException, IllegalAccessException {
        // Loads without running static initializers, so a class that fails the check below never
        // has its static code executed.
        Class cla = Class.forName(className, false, this.getClass().getClassLoader());
        // Only the direct superclass is compared, not the whole hierarchy; a class inheriting from
        // it one level further down is refused. Throws NullPointerException for an interface or
        // for Object, whose superclass is null.
        if ((cla.getSuperclass().getName()).equals(superClass)) {
            classobj = cla;
            return classobj;
        } else {
            throw new IllegalAccessException();
        }
    }

    /**
     * Method to initialize the class if className is allowed in whitelist.
     * @param className
     * @param safeList
     * @return
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     */
    public Class<?> forName(String className, HashSet<String> safeList) throws ClassNotFoundException, IllegalAccessException {
        // The name must match an entry exactly; unlike the other overloads, a class that passes is
        // loaded with initialization.
        if (safeList.contains(className)) {
            classobj = Class.forName(className);
            return classobj;
        } else {
            throw new IllegalAccessException();
        }
    }

    /**
     * Method to initialize the class if className is allowed in whitelist. Also, whitelist the allowed methods for futher method call
     * @param className
     * @param allowedClass
     * @param allowedMethods
     * @return
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     */
    public Class<?> forName(String className, String allowedClass, HashSet<String> allowedMethods) throws ClassNotFoundException, IllegalAccessException {
        // Exactly one class name is accepted here, and the given method set replaces any earlier
        // one for later getDeclaredMethod calls.
        if (allowedClass.equals(className)) {
            classobj = Class.forName(className);
            this.allowedMethods =  allowedMethods;
            return classobj;
        } else {
            throw new IllegalAccessException();
        }
    }

    /**
     * Method to initialize the class if it extends allowedSuperClass or implements allowedInterface in its hierarchy
     * @param className
     * @param allowedSuperClass
     * @param allowedInterface
     * @return
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     */
    public Class<?> forName(String className, String allowedSuperClass, String allowedInterface) throws ClassNotFoundException, IllegalAccessException {
        Class cla = Class.forName(className, false, this.getClass().getClassLoader());
        // Either test alone is enough: a subclass of allowedSuperClass, or any class in the
        // hierarchy that directly implements allowedInterface.
        if (findSuperClass(cla, allowedSuperClass) || isSuperInterface(cla, allowedInterface)) {
            classobj = cla;
            return classobj;
        } else {
            throw new IllegalAccessException();
        }
    }

    /**
     * Method to initialize the class if it passes the check against the allowed super class and allowed interfaces
      * @param allowedSuperClass
     * @param allowedInterfaces
     * @param className
     * @return
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     */

    public Class<?> forName(String allowedSuperClass, HashSet<String> allowedInterfaces,String className) throws ClassNotFoundException, IllegalAccessException {
        Class cla = Class.forName(className, false, this.getClass().getClassLoader());
        // Unlike the three-string overload, both tests must pass when both are given; a null
        // argument skips that test.
        if(safeClassCheck(cla,allowedSuperClass,allowedInterfaces)){
            classobj = cla;
            return classobj;
        }
        else{
            throw new IllegalAccessException();
        }
    }

    /**
     * Checks that classObject extends allowedSuperClass and implements only allowed interfaces
     * @param classObject
     * @param allowedSuperClass
     * @param allowedInterfaces
     * @return
     */
    public Boolean safeClassCheck(Class classObject,String allowedSuperClass,HashSet<String> allowedInterfaces){
        Boolean isSecureClass = true;
        // With both arguments null the class is accepted, because the flag starts as true.
        if(allowedSuperClass != null) {
            isSecureClass = findSuperClass(classObject, allowedSuperClass);
        }
        // The interface test runs only after the superclass test has passed.
        if(allowedInterfaces != null && isSecureClass == true){
            isSecureClass = findInterfaces(classObject,allowedInterfaces);
        }
        return isSecureClass;
    }

    /**
     *    Walk up the class hierarchy of classObject looking for allowedSuperClass
     * @param classObject
     * @param allowedSuperClass
     * @return
     */
    public boolean findSuperClass(Class classObject, String allowedSuperClass){

        // The walk starts at classObject itself, so a class equal to allowedSuperClass passes. It
        // stops before Object, so asking for "java.lang.Object" always gives false.
        while(classObject != null && !(classObject.getName()).equals("java.lang.Object")){
            if((classObject.getName()).equals(allowedSuperClass)){
                return  true;
            }
            classObject = classObject.getSuperclass();
        }
        return false;
    }

    /**
     *   check for allowedInterfaces in interfaces of classobj
     * @param classobj
     * @param allowedInterfaces
     * @return
     */
    public boolean findInterfaces(Class classobj,HashSet<String> allowedInterfaces){
        // Only interfaces declared directly on this class are checked, not those of its
        // superclasses. A class with no interfaces passes, since the loop never runs.
        Class<?>[] interfaces = classobj.getInterfaces();
        boolean isInterfaceFound = true;
        for(Class anInterface : interfaces){
            if(!(allowedInterfaces.contains(anInterface.getName()))){
                return false;
            }
        }
        return isInterfaceFound;
    }

    /**
     * Matches an interface declared directly by this class or by any superclass, by exact name.
     * Interfaces that extend the allowed one are not followed.
     */
    public static boolean isSuperInterface(Class classobj, String allowedInterface) {
        while (classobj != null && !(classobj.getName()).equals("java.lang.Object")) {
            Class<?>[] interfaces = classobj.getInterfaces();
            if(interfaces.length > 0) {
                for (Class anInterface : interfaces) {
                    if (allowedInterface.equals(anInterface.getName())) {
                        return true;
                    }
                }
            }
            classobj = classobj.getSuperclass();
        }
        return false;
    }

    /**
     * Method to create new instance of a given class
     * @return
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if(classobj != null) {
            // Needs a no-argument constructor; one that is not public may still fail with
            // IllegalAccessException when invoked.
            return classobj.getDeclaredConstructor().newInstance();
        } else {
            throw new InstantiationException();
        }
    }

    /**
     * Method to get constructor of a given class
     * @param intArgsClass
     * @return
     * @throws NoSuchMethodException
     */
    public Constructor getConstructor(Class<?>... intArgsClass) throws NoSuchMethodException, InstantiationException {
        if(classobj != null) {
            // Returns only public constructors whose parameter types match exactly.
            return classobj.getConstructor(intArgsClass);
        } else {
            throw new InstantiationException();
        }
    }

    /**
     * Only the single name given by the caller is allowed, and only a declared method with no
     * parameters is looked up.
     */
    public Method getDeclaredMethod(String methodName, String allowedMethod) throws NoSuchMethodException, InstantiationException {
        if(classobj != null && methodName.equals(allowedMethod)) {
            return classobj.getDeclaredMethod(methodName);
        } else  {
            throw new InstantiationException();
        }
    }

    public Method getDeclaredMethod(String methodName,Class[] parameters) throws NoSuchMethodException, IllegalAccessException {
        // Allowed only by name; any overload with the given parameter types is returned.
        if(classobj != null && allowedMethods != null && allowedMethods.contains(methodName)){
            return classobj.getDeclaredMethod(methodName,parameters);
        } else {
            throw new IllegalAccessException();
        }
    }

}
