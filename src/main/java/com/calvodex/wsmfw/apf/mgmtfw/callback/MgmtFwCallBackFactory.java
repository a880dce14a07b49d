package com.calvodex.wsmfw.apf.mgmtfw.callback;

import com.calvodex.wsmfw.apf.mgmtfw.callback.interfaces.MgmtFwTaskCallBack;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory class to create MgmtFwTaskCallBack instances.
 * This class is responsible for instantiating the callback class with the provided name.
 */
class MgmtFwCallBackFactory {
    /**
     * Creates a MgmtFwTaskCallBack instance of the given class.
     *
     * @param callBackClass  The class name of the callback to instantiate.
     * @return A MgmtFwTaskCallBack instance of the given class.
     * @throws IllegalArgumentException if callback details are invalid or the callback class cannot be instantiated.
     */
    public static MgmtFwTaskCallBack createCallBack(String callBackClass) {
        // Every call creates a fresh instance, so callback classes keep no state between tasks; a
        // public no-argument constructor is required.
        try {
            // Load the callback class based on the provided class name
            Class<?> clazz = Class.forName(callBackClass);

            // Ensure that the callback class implements the MgmtFwTaskCallBack interface
            if (!MgmtFwTaskCallBack.class.isAssignableFrom(clazz)) {
                // The type is checked before instantiation, so the cast on return cannot fail.
                throw new IllegalArgumentException("Invalid callBackClass: " + callBackClass +
                    ". It must implement MgmtFwTaskCallBack interface.");
            }

            // Instantiate the callback using a no-argument constructor
            Constructor<?> constructor = clazz.getConstructor();
            return (MgmtFwTaskCallBack) constructor.newInstance();

        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Invalid callBackClass: " + callBackClass + ". Class not found.", e);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Error instantiating callBackClass: " + callBackClass, e);
        }
    }
}
