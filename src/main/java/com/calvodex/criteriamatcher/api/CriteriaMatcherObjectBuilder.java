package com.calvodex.criteriamatcher.api;

import com.calvodex.criteriamatcher.core.classmatcher.ClassBasedMatcher;
import com.calvodex.criteriamatcher.core.data.Criteria;
import com.calvodex.criteriamatcher.core.methodmatcher.MethodBasedMatcher;
import com.calvodex.criteriamatcher.util.Utils;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Initializes the matcher properties required by Criteria Matcher
 * The Matcher Type used can be set by using {@link CriteriaMatcherObjectBuilder#asMatcherType(CriteriaMatcherType)} in case of precompiled/loaded/builtin classes
 * For Dynamic classes ( classes compiled by sending the file location ),it is set by default.
 *
 */
public class CriteriaMatcherObjectBuilder {

    private static final Logger LOGGER = Logger.getLogger(CriteriaMatcherObjectBuilder.class.getName());
    /**
     * The path depends on the server.home system property at class load; if it is unset the path
     * begins with the text "null".
     */
    private static final String DEFAULT_PROPERTY_FILE_LOCATION = System.getProperty("server.home") + File.separator + "conf" + File.separator + "CriteriaMatcher" + File.separator + "configuration.properties";
    /**
     * Default matcher type loaded from configuration; each builder starts from this value.
     */
    private static CriteriaMatcherType matcherType;
    private CriteriaMatcherType builderMatcherType = matcherType;
    private String className;
    private String classFilePath;
    private Criteria criteriaObject;

    static {
        //initialised from configuration . default value is set as String "METHOD_MATCHER"
        try {
            Properties matcherConfigProperties = Utils.loadProperties(DEFAULT_PROPERTY_FILE_LOCATION);
            // valueOf throws IllegalArgumentException for a configured name that is not an enum
            // constant, and that failure is rethrown from the static block.
            matcherType = CriteriaMatcherType.valueOf(matcherConfigProperties.getProperty("Criteria_Matcher_Type", "METHOD_MATCHER"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occured while loading Criteria_Matcher_Type property from given property file in location : {0}", DEFAULT_PROPERTY_FILE_LOCATION);
            // Rethrowing from a static initializer makes the class fail to load, so every later
            // use of the builder fails too.
            throw e;
        }
    }

    /**
     * Initialize the matcherType for the algorithm to work with.Possible values are {@link CriteriaMatcherType#METHOD_MATCHER} and {@link CriteriaMatcherType#CLASS_MATCHER}
     *
     * @param criteriaMatcherType
     * @return
     */
    public CriteriaMatcherObjectBuilder asMatcherType(CriteriaMatcherType criteriaMatcherType) {
        // This sets the matcher type for this builder only.
        builderMatcherType = criteriaMatcherType;
        return this;

    }

    /**
     * Sets the location of the .class file to be matched with the Algorithm
     *
     * @param classFilePath
     * @return
     */
    public CriteriaMatcherObjectBuilder inClassFileLocation(String classFilePath) {
        this.classFilePath = classFilePath;
        return this;
    }

    /**
     * Takes the Criteria to be matched as argument, unmarshaller used here should be the one used to unmarshal the .class file. Else it might contain null values
     *
     * @param criteriaObject
     * @return
     */
    public CriteriaMatcherObjectBuilder withCriteriaObject(Criteria criteriaObject) {
        this.criteriaObject = criteriaObject;
        return this;
    }

    /**
     * Sets className for dynamically generated classes
     *
     * @param className
     * @return
     */
    public CriteriaMatcherObjectBuilder withClassName(String className) {
        this.className = className;
        return this;
    }

    /**
     * @return
     * @throws Exception
     */
    public CriteriaMatcher build() throws Exception {
        CriteriaMatcher criteriaMatcherObject = null;
        // Without a criteria object no matcher is built and the caller receives null rather than
        // an exception.
        if (criteriaObject != null) {
            // Any type other than METHOD_MATCHER, including a null set through asMatcherType,
            // falls through to the class-based matcher.
            if (builderMatcherType == CriteriaMatcherType.METHOD_MATCHER) {
                criteriaMatcherObject = new MethodBasedMatcher(criteriaObject);
            } else {
                // className and classFilePath are passed through even when unset, so they may be
                // null here.
                criteriaMatcherObject = new ClassBasedMatcher(criteriaObject, className, classFilePath);
            }
            LOGGER.log(Level.INFO, "Returning {0} instance for criteriaObject: {1}", new Object[]{builderMatcherType, criteriaObject});
        } else {
            LOGGER.log(Level.WARNING, "Returning null as an instance for CriteriaMatcher since criteriaObject is null");
        }
        return criteriaMatcherObject;
    }

    public enum CriteriaMatcherType {
        METHOD_MATCHER,
        CLASS_MATCHER,
    }
}
