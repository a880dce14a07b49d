package com.calvodex.ads.fw.grc.api;

import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.javax.util.ThrowingRunnable;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * GRCRequestHandler is an abstract class that provides a framework for handling requests
 * related to GRC modules, including authorization and exception handling.
 */
public abstract class GRCRequestHandler {
    /**
     * One shared logger serves every anonymous subclass; the module and message set in the
     * constructor tell the entries apart.
     */
    private static final Logger                   LOGGER = Logger.getLogger(GRCRequestHandler.class.getName());
    private final        String                   errorLogMessage;
    private final        String                   module;
    /**
     * Authorization is deferred into a runner so that it runs inside handle()'s try block, and its
     * ADSException becomes an error response instead of escaping.
     */
    private final        ThrowingRunnable<ADSException> authRunner;
    
    /**
     * Protected constructor for GRCRequestHandler.
     *
     * @param module The module for authorization.
     * @param action The action for authorization.
     * @param errorLogMessage The error log message.
     */
    protected GRCRequestHandler(String module, String action, String errorLogMessage) {
        this.errorLogMessage = errorLogMessage;
        this.module = module;
        // The lambda captures module and action; nothing is checked until handle() is called.
        this.authRunner = () -> GRCUtils.handleUserAuthorization(module, action);
    }
    
    /**
     * Protected constructor for GRCRequestHandler with multiple actions and modules.
     *
     * @param actionsVsModules Map containing actions and their corresponding modules.
     * @param errorLogMessage The error log message.
     */
    protected GRCRequestHandler(Map<String, String> actionsVsModules, String errorLogMessage) {
        this.errorLogMessage = errorLogMessage;
        // With several modules there is no single name for log entries, so "UNKNOWN" appears in
        // the log prefix.
        this.module = "UNKNOWN";
        this.authRunner = () -> GRCUtils.handleUserAuthorization(actionsVsModules);
    }
    /**
     * Protected constructor for GRCRequestHandler with a custom authorization runner.
     *
     * @param authRunner The custom authorization runner.
     * @param errorLogMessage The error log message.
     */
    protected GRCRequestHandler(ThrowingRunnable<ADSException> authRunner, String errorLogMessage) {
        this.errorLogMessage = errorLogMessage;
        this.module = "UNKNOWN";
        // A caller-supplied runner can chain several checks; the first one that throws stops the
        // request before execute() runs.
        this.authRunner = authRunner;
    }
    /**
     * Abstract method to be implemented by subclasses to execute the request logic.
     *
     * @return The API response.
     * @throws Exception If an error occurs during execution.
     */
    protected abstract APIResponse execute() throws Exception;
    /**
     * Logs exceptions with the specified log level.
     *
     * @param level The log level.
     * @param e The throwable exception.
     */
    private void logException(Level level, Throwable e) {
        // Example: module "JITPolicy" and message "Exception in enableJITPolicy" give
        // "[GRCRequestHandler][JITPolicy] - Exception in enableJITPolicy"; a null message prints
        // "Internal Error".
        String logMessage = String.format("[GRCRequestHandler][%s] - %s", module, (errorLogMessage != null ? errorLogMessage : "Internal Error"));
        LOGGER.log(level, logMessage, e);
    }
    /**
     * Handles the request by performing authorization and executing the request logic.
     * Catches and handles exceptions appropriately.
     *
     * @return The API response.
     */
    public final APIResponse handle() {
        // The order is fixed: authorization first, then execute(). If it were reversed, work could
        // be done for a user who is later refused.
        try {
            authRunner.run();

            return execute();
        } catch (ADSException e) {
            // ADSException carries its own logging level, so expected failures such as denied
            // access need not be logged as SEVERE.
            logException(e.getErrorObj().getLoggingLevel(), e);
            return APIResponseBuilder.getErrorResponse(e);
        } catch (RuntimeException e) {
            // A wrapped ADSException, for example one thrown inside a lambda, is unwrapped so the
            // client gets its specific error rather than a generic 500.
            Throwable cause = e.getCause();
            if (cause instanceof ADSException) {
                // The wrapped case still logs at SEVERE, unlike a direct ADSException, because the
                // wrapping itself is unexpected.
                logException(Level.SEVERE, e);
                return APIResponseBuilder.getErrorResponse((ADSException) cause);
            } else {
                logException(Level.SEVERE, e);
                return APIResponseBuilder.getInternalServerError(e);
            }
        } catch (Exception e) {
            logException(Level.SEVERE, e);
            return APIResponseBuilder.getInternalServerError(e);
        }
    }
}
