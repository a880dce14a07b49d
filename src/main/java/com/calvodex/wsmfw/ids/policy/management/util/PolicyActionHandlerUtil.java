package com.calvodex.wsmfw.ids.policy.management.util;

import com.calvodex.wsmfw.ids.policy.model.PolicyActionHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util class to create PolicyActionHandler objects from the name of its implementation class
 */
public class PolicyActionHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger(PolicyActionHandlerUtil.class.getName());

    // Singleton instance
    private static final PolicyActionHandlerUtil INSTANCE = new PolicyActionHandlerUtil();

    // Cache for loaded handler instances and classes
    private final Map<String, PolicyActionHandler> handlerCache = new ConcurrentHashMap<>();
    private final Map<String, Class<? extends PolicyActionHandler>> classCache = new ConcurrentHashMap<>();

    /**
     * Private constructor to prevent instantiation
     */
    private PolicyActionHandlerUtil() {}

    /**
     * Gets the singleton instance of this factory
     *
     * @return The factory instance
     */
    public static PolicyActionHandlerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a PolicyActionHandler instance from the given class name.
     * The handler instances are cached.
     *
     * @param handlerClassName The fully qualified class name of the handler
     * @return A PolicyActionHandler instance
     * @throws PolicyActionHandlerCreationException If the handler cannot be created
     * @throws IllegalArgumentException If the class name is null or empty
     */
    public PolicyActionHandler createHandler(String handlerClassName) {
        if (handlerClassName == null || handlerClassName.trim().isEmpty()) {
            throw new IllegalArgumentException("Handler class name cannot be null or empty");
        }

        // The trimmed name is used as the cache key, so " a.B " and "a.B" share one entry.
        handlerClassName = handlerClassName.trim();

        // Check cache first
        PolicyActionHandler cachedHandler = handlerCache.get(handlerClassName);
        if (cachedHandler != null) {
            return cachedHandler;
        }

        try {
			// Two threads that miss the cache at the same moment can each build a separate
			// instance. The last put wins, and the other caller keeps its own copy.
			Class<? extends PolicyActionHandler> handlerClass = getHandlerClass(handlerClassName);
			PolicyActionHandler handler = handlerClass.getDeclaredConstructor().newInstance();
			handlerCache.put(handlerClassName, handler);
			return handler;
		} catch (NoSuchMethodException e) {
			String errorMsg = "Handler class must have a public no-arg constructor: " + handlerClassName;
			LOGGER.log(Level.SEVERE, errorMsg, e);
			throw new PolicyActionHandlerCreationException(errorMsg, e);
		} catch (Exception e) {
			String errorMsg = "Failed to create handler: " + handlerClassName;
			LOGGER.log(Level.SEVERE, errorMsg, e);
			throw new PolicyActionHandlerCreationException(errorMsg, e);
		}
    }

    /**
     * Gets the handler class from cache or loads it if not present
     *
     * @param handlerClassName The fully qualified class name
     * @return The handler class
     * @throws ClassNotFoundException if the class cannot be found
     * @throws PolicyActionHandlerCreationException If the class does not implement PolicyActionHandler
     */
    @SuppressWarnings("unchecked")
	private Class<? extends PolicyActionHandler> getHandlerClass(String handlerClassName) throws ClassNotFoundException {
		Class<? extends PolicyActionHandler> cachedClass = classCache.get(handlerClassName);
        if (cachedClass != null) {
            return cachedClass;
        }

        // Class.forName uses the class loader of this class, so the handler must be visible to it.
        // Loading also runs the handler class's static initializers.
        Class<?> loadedClass = Class.forName(handlerClassName);
        // The assignability check comes before the unchecked cast, so only PolicyActionHandler
        // subtypes are ever cached.
        if (!PolicyActionHandler.class.isAssignableFrom(loadedClass)) {
            // This runtime exception passes through createHandler's catch block and gets logged
            // and wrapped again there.
            throw new PolicyActionHandlerCreationException("Class does not implement PolicyActionHandler: " + handlerClassName);
        }

        Class<? extends PolicyActionHandler> handlerClass = (Class<? extends PolicyActionHandler>) loadedClass;
        classCache.put(handlerClassName, handlerClass);

        return handlerClass;
    }

    public static class PolicyActionHandlerCreationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public PolicyActionHandlerCreationException(String message) {
            super(message);
        }

        public PolicyActionHandlerCreationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
