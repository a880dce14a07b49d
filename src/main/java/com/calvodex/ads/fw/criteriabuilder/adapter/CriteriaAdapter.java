/*
 * Resolves one CriteriaBuilder implementation when the class is first loaded, by asking
 * ObjectFactory for the implementation registered under the CRITERIA_BUILDER_IMPL_CLASS key.
 * Callers then reach a CriteriaService only through getCriteriaServiceInstance, which hands the
 * request to that builder.
 */
package com.calvodex.ads.fw.criteriabuilder.adapter;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.criteriabuilder.builder.CriteriaBuilder;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaConstants;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CriteriaAdapter
{
    private static final Logger LOGGER = Logger.getLogger(CriteriaAdapter.class.getName());
    private static final CriteriaBuilder CRITERIA_BUILDER;
    
    // Resolves the configured builder implementation; stays null if it cannot be loaded
    static 
    {
        // Held in a local first so that the static final field can be assigned in exactly one
        // place.
        CriteriaBuilder criteriaBuilder = null;
        try 
        {
            criteriaBuilder = (CriteriaBuilder) ObjectFactory.getInstance().getImpl
                    (
                            CriteriaConstants.CRITERIA_BUILDER_IMPL_CLASS, new boolean[] { true }
                    );
        } 
        catch (Exception t) 
        {
            LOGGER.log(Level.SEVERE, "Unable to set the criteria builder class");
        }
        finally 
        {
            // Runs whether or not the lookup threw, so the final field is always assigned. After a
            // failed load it stays null, and every later getCriteriaServiceInstance call fails
            // with a NullPointerException.
            CRITERIA_BUILDER = criteriaBuilder;
        }
    }
    
    public static CriteriaService getCriteriaServiceInstance()
    {
        return CRITERIA_BUILDER.getCriteriaServiceInstance();
    }
}
