/*
 * Routes saving and updating of AI vendor configurations to a vendor-specific handler from the
 * on-prem handler factory, which is created fresh on each call. Saving picks the handler by the
 * vendor named in the request, while updating first reads the vendor stored for the configuration
 * id. An AIAgentException from the factory or handler passes through unchanged. Any other
 * exception is wrapped in a save or update failure code. For the ZIA vendor the handler returns
 * null, so both methods return null.
 */
package com.calvodex.aiagent.onprem.configuration;

import com.calvodex.aiagent.common.configuration.constants.AIVendor;
import com.calvodex.aiagent.common.configuration.dao.AIConfigurationDAO;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationSaveRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationUpdateRequest;
import com.calvodex.aiagent.common.configuration.data.response.AIConfigurationResponse;
import com.calvodex.aiagent.common.configuration.data.response.AISaveConfigurationResponse;
import com.calvodex.aiagent.common.configuration.handler.AIVendorConfigurationHandler;
import com.calvodex.aiagent.common.configuration.handler.factory.AIVendorHandlerFactory;
import com.calvodex.aiagent.common.configuration.impl.DefaultAIConfigurationManager;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AIConfigurationStatusCodes;
import com.calvodex.aiagent.onprem.configuration.handler.factory.OPVendorHandlerFactory;

import java.util.logging.Logger;

/**
 * An internal class which extends the Default Manager class 
 * that visible to OP(On Prem).
 *  
 *
 */
public class OnPremAIConfigurationManager extends DefaultAIConfigurationManager {
    
    private final static Logger LOGGER = Logger.getLogger(OnPremAIConfigurationManager.class.getName());
    
    /**
     * This API is use to save the AI configuration for different vendors
     *
     * @see com.calvodex.aiagent.common.configuration.AIConfigurationManager#saveAIConfiguration(AIConfigurationSaveRequest)
     */
    @Override
    public AISaveConfigurationResponse saveAIConfiguration(AIConfigurationSaveRequest configurationDetails) throws AIAgentException {
        try {
            AIVendorHandlerFactory handlerFactory = new OPVendorHandlerFactory();
            // A null vendor makes the factory's enum switch throw NullPointerException, which the
            // generic catch wraps as CONFIGURATION_SAVE_FAILURE. A vendor the factory does not
            // list raises INVALID_VENDOR instead.
            AIVendorConfigurationHandler configurationHandler = handlerFactory.getConfigurationHandler(configurationDetails.getVendor());
            AISaveConfigurationResponse saveConfigurationResponse = configurationHandler.saveConfiguration(configurationDetails);
            return saveConfigurationResponse;
        }
        catch (AIAgentException exception) {
            // Rethrown as is so that specific codes such as INVALID_VENDOR, or a handler's own
            // error, are not replaced by the generic save failure below.
            throw exception;
        }
        catch (Exception exception) {
            throw AIErrorCode.get(AIConfigurationStatusCodes.CONFIGURATION_SAVE_FAILURE,exception);
        }
    }
       
    /**
     * This API is use to update the AI configuration for different vendors
     *
     * @see com.calvodex.aiagent.common.configuration.AIConfigurationManager#updateAIConfiguration(AIConfigurationUpdateRequest)
     */
    @Override
    public AIConfigurationResponse updateAIConfiguration(AIConfigurationUpdateRequest configurationRequest) throws AIAgentException {
        try {
            AIVendorHandlerFactory handlerFactory = new OPVendorHandlerFactory();
            // The handler is chosen from the vendor already saved for this id, not from anything
            // in the update request, so an update always goes through the same handler that saved
            // it.
            AIVendor vendor = AIConfigurationDAO.getVendor(configurationRequest.getConfigurationId());
            AIVendorConfigurationHandler configurationHandler = handlerFactory.getConfigurationHandler(vendor);      
            AIConfigurationResponse configurationResponse = configurationHandler.updateConfiguration(configurationRequest);
            return configurationResponse;
        } catch (AIAgentException ex) {
            // As in save, the specific code is kept; only unexpected exceptions become
            // CONFIGURATION_UPDATE_FAILURE.
            throw ex;
        } catch (Exception ex) {
            throw com.calvodex.aiagent.common.exception.AIErrorCode.get(AIConfigurationStatusCodes.CONFIGURATION_UPDATE_FAILURE, ex);
        }
    }
    
}
