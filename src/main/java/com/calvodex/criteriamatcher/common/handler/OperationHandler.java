package com.calvodex.criteriamatcher.common.handler;

import com.calvodex.criteriamatcher.common.operation.Operation;
import com.calvodex.criteriamatcher.util.Utils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class representing a Singleton where all Operation Classes are loaded at runtime into a map
 *
 * <p>Class loaded is used for instantiation strictly without initialization by making {@code isInitialized} attribute as {@code false} while loading the class.
 * Hence if the class was already loaded earlier and if a static block is present in it,
 * then that would also not be executed on loading the same, since JVM caches the loaded class.
 * <br><br> Sample code for runtime loading and instantiation </br>
 *
 * <pre>
 * {@code
 *  Class<?> operationClass = OperationHandler.getInstance().forName(<Qualified classname>);
 *  Operation operationInstance = (Operation) operationClass.getDeclaredConstructor().newInstance();
 * }
 * </pre>
 *
 * Operation Classes Automatically gets loaded into the Map when an instance of Singleton is initialized
 *
 */
public class OperationHandler {


    /**
     * Keyed by the String hashCode of the operation name, so two names with the same hash share
     * one slot and the later entry wins.
     */
    private static final HashMap<Integer, Operation> OPERATION_BY_COMPARISON_HASHCODE = new HashMap<>();
    private static final HashMap<String, Operation> OPERATION_BY_COMPARISON_STRING = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(OperationHandler.class.getName());

    private static final String DEFAULT_FILE_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "CriteriaMatcher" + File.separator + "criteria-matcher-operators.properties";

    private static final String PRODUCT_CONFIG_FILE_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "CriteriaMatcher" + File.separator + "product-operators.properties";

    private OperationHandler() {

        try {
            Properties criteriaMatcherProperties = Utils.loadProperties(DEFAULT_FILE_PATH);
            setSupportedOperationsFromProperties(criteriaMatcherProperties);
            LOGGER.log(Level.FINER, "Supported operations loaded from default filepath:{0}", DEFAULT_FILE_PATH);

            // Optional product specific operations, loaded on top of the default ones
            if (Files.exists(Paths.get(PRODUCT_CONFIG_FILE_PATH))) {
                Properties productConfigProperties = Utils.loadProperties(PRODUCT_CONFIG_FILE_PATH);
                setSupportedOperationsFromProperties(productConfigProperties);
                LOGGER.log(Level.FINER, "Supported operations loaded from product configuration path:{0}", PRODUCT_CONFIG_FILE_PATH);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occured while loading operation classes. Check the file location and try again");
            // This runs inside the holder's static initializer, so a failure here surfaces as an
            // initialization error on getInstance.
            throw new RuntimeException(e);
        }

    }

    private static Boolean isChildOfOperationInterface(Class dynamicClass) throws ClassNotFoundException {
        // isAssignableFrom already covers superclasses and interfaces, so the loop returns on its
        // first pass for any Operation implementation.
        while (dynamicClass != null && !dynamicClass.equals(Object.class)) {
            if (Operation.class.isAssignableFrom(dynamicClass)) {
                return Boolean.TRUE;
            }
            dynamicClass = dynamicClass.getSuperclass();
        }
        return Boolean.FALSE;
    }

    public static OperationHandler getInstance() {
        return SingletonHelper.INSTANCE;
    }

    public Class<?> forName(String className) throws ClassNotFoundException, IllegalAccessException {

        // Loads the class without running its static initializers; they run only when
        // createOperationInstance instantiates it.
        Class<?> dynamicClass = Class.forName(className, Boolean.FALSE, getClass().getClassLoader());
        if (isChildOfOperationInterface(dynamicClass)) {
            return dynamicClass;
        } else {
            // A class that exists but does not implement Operation is rejected, and the message is
            // empty.
            throw new IllegalAccessException();
        }
    }

    private void setSupportedOperationsFromProperties(Properties properties) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {

        try {
            for (String key : properties.stringPropertyNames()) {
                // NOT-prefixed keys are skipped here because each one is registered alongside its
                // base key below.
                if (key.startsWith("NOT")) {
                    continue;
                }
                Operation basicOperation = createOperationInstance(properties.getProperty(key));
                OPERATION_BY_COMPARISON_STRING.put(key, basicOperation);
                // For example, the key EQUALS also registers NOT_EQUALS, either from an explicit
                // class entry or as a negated lambda.
                String notKey = "NOT_" + key;
                if (properties.getProperty(notKey) != null) {
                    OPERATION_BY_COMPARISON_STRING.put(notKey, createOperationInstance(properties.getProperty(notKey)));
                } else {
                    // The derived negation is false for a null actual value, so a missing value
                    // never satisfies a NOT operation.
                    Operation notOperation = (expectedValue, actualValue) -> actualValue != null && !basicOperation.match(expectedValue, actualValue);
                    OPERATION_BY_COMPARISON_STRING.put(notKey, notOperation);
                }
            }
            // Rebuilds the whole hash map from the string map on every call, so after the product
            // file is loaded it holds both files' entries.
            OPERATION_BY_COMPARISON_STRING.forEach((operationString, operationObject) -> OPERATION_BY_COMPARISON_HASHCODE.put(operationString.hashCode(), operationObject));
        } catch (IllegalAccessException e) {
            LOGGER.log(Level.SEVERE, "Class to be loaded is not a subclass of Operation Interface:", e);
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occured while loading supported operations . StackTrace:{0} ", e);
            throw e;
        }
    }

    private Operation createOperationInstance(String className) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException {
        try {
            Class dynamicClass = forName(className);
            Constructor<?> constructor = dynamicClass.getDeclaredConstructor();
            // Each operation class needs an accessible no-argument constructor, and one instance
            // is shared for all matches.
            return (Operation) constructor.newInstance();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns operation suited for comparison operation from the map
     *
     * @param comparison
     * @return
     */
    public Operation getOperation(int comparison) {
        // Returns null for an unknown hash, and the caller must handle that.
        return OPERATION_BY_COMPARISON_HASHCODE.get(comparison);
    }

    public HashMap getSupportedOperations() {
        // Returns the live internal map, not a copy.
        return OPERATION_BY_COMPARISON_STRING;
    }


    private static class SingletonHelper {
        /**
         * The holder class is initialized lazily on the first getInstance call, and JVM class
         * initialization makes that thread-safe.
         */
        private static final OperationHandler INSTANCE = new OperationHandler();
    }
}
