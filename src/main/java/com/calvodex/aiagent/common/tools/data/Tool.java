package com.calvodex.aiagent.common.tools.data;

import com.calvodex.aiagent.common.constants.Copyable;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.AIToolExecutionException;
import com.calvodex.aiagent.common.exception.codes.AIAgentStatusCode;
import com.calvodex.aiagent.common.tools.constants.ParameterType;
import com.calvodex.aiagent.common.tools.constants.ToolType;
import com.calvodex.aiagent.common.tools.util.ToolUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.Map;

/**
 * <p>
 * Represents a tool with utility methods to set its parameter values. Executes a tool function using its
 * specified parameters. Throws an exception and wraps it under {@link AIToolExecutionException} when errors
 * occur during tool execution.
 * </p>
 */
public final class Tool implements Copyable<Tool> {

    private String name;
    private String type;
    private String description;
    private ToolType toolType = ToolType.DEFAULT_TOOL;
    private FunctionTool function;
    private boolean isAgentMetaNeeded;


    @Override
    public Tool shallowCopy() {
        return copyFields(new Tool(), false);
    }

    @Override
    public Tool deepCopy() {
        return copyFields(new Tool(), true);
    }

    /**
     * Sets the parameter values for the tool's function based on the provided map of parameter values.
     * <p>
     * This method iterates over the parameters defined in the tool's function and checks if a corresponding value
     * exists in the provided `paramValues` map. If a value is found, it is set to the respective parameter in the function.
     *
     * @param paramValues A map where the keys are parameter names (Strings) and the values are the corresponding
     *                    parameter values (Objects) to be set. Only parameters with matching names in the map will be updated.
     */
    public void setParamValues(Map<String, Object> paramValues) {

        // Keys must match parameter names exactly, which are stored in screaming snake case;
        // unmatched keys are ignored and unmatched parameters keep any earlier value.
        for (ToolParameter parameter : function.getParameters()) {

            if (paramValues.containsKey(parameter.getName())) {
                parameter.setValue(paramValues.get(parameter.getName()));
            }

        }
    }

    /**
     * Executes the tool with the provided agent metadata.
     * <p>
     * This method will invoke the function defined in the tool's function, using the provided `metaData`.
     * It performs the following steps:
     * 1. Checks if the tool type is either `HUMAN_IN_THE_LOOP_TOOL` or `DIRECT_ANSWER_TOOL`. If so, it does not execute any logic and returns `null`.
     * 2. Retrieves the method to be executed and the class instance on which the method will be invoked.
     * 3. Casts the tool parameter values to the expected types for the method.
     * 4. Invokes the method with the casted arguments and returns the result.
     * If an exception occurs during the execution of the method, it throws an `AIToolExecutionException`.
     *
     * @param agentMetaData The metadata to be passed to the tool's function during execution.
     * @return The result of invoking the tool's function with the provided `metaData`, or `null` if no execution is needed.
     * @throws AIToolExecutionException If an error occurs during the execution of the tool's function or if the method cannot be found.
     */
    public Object execute(Map<String, Object> agentMetaData) throws AIToolExecutionException {

        // HUMAN_IN_THE_LOOP_TOOL and DIRECT_ANSWER_TOOL tools have no method, so they always
        // return null here.
        if (!(this.toolType.equals(ToolType.HUMAN_IN_THE_LOOP_TOOL) || this.toolType.equals(ToolType.DIRECT_ANSWER_TOOL)) ) {

            Object classInstance = function.getClassInstance();

            if(classInstance == null) {
                throw AIErrorCode.getToolException(AIAgentStatusCode.TOOL_EXECUTION_FAILURE, this.name);
            }
            try {
                // Get the method that should be executed
                Method method = function.getMethod();
                Parameter[] reflectionParams = method.getParameters();
                ToolParameter[] toolParams = function.getParameters();
                // One extra slot is reserved for the metadata map when it is needed; for example,
                // 2 tool parameters plus metadata gives an array of length 3.
                Object[] args = new Object[toolParams.length + (isAgentMetaNeeded ? 1 : 0)];
                // Build the method arguments from the tool parameter values
                for (int i = 0; i < toolParams.length; i++) {

                    ToolParameter toolParam = toolParams[i];
                    // Relies on tool parameters being in the same order as the method's declared
                    // parameters.
                    Class<?> expectedType = reflectionParams[i].getType();
                    Object rawValue = toolParam.getValue();

                    // A missing value is passed as null without a type check, so required
                    // parameters are not enforced here.
                    if (rawValue == null) {
                        args[i] = null;
                        continue;
                    }
                    Object castedValue = ToolUtil.castValue(
                            rawValue,
                            ParameterType.fromClassName(toolParam.getClassType())
                    );

                    // Rejects a value whose converted class does not fit the declared parameter
                    // type, before the call is made.
                    if (castedValue != null && !expectedType.isAssignableFrom(castedValue.getClass())) {
                        throw AIErrorCode.getToolException(AIAgentStatusCode.TOOL_EXECUTION_FAILURE, this.name);
                    }

                    args[i] = castedValue;
                }

                if (isAgentMetaNeeded) {
                    // Callers of execute() with no argument get an empty map here, never null.
                    args[toolParams.length] = agentMetaData;
                }

                method.setAccessible(true);
                Object result = method.invoke(classInstance, args);

                return result;
            }
            catch (Exception e) {
                // Every failure, including the type-mismatch exception thrown above, is wrapped as
                // a tool execution failure naming this tool.
                throw AIErrorCode.getToolException(AIAgentStatusCode.TOOL_EXECUTION_FAILURE, this.name, e);
            }
        }
        return null;
    }

    /**
     * Executes the tool's function without any metadata.
     * <p>
     * This method is a convenience method that calls `execute(Collections.emptyMap())`, passing an empty map
     * as the agent metadata to the {@link #execute(Map)} method.
     *
     * @return The result of invoking the tool's function, or `null` if no execution is needed.
     * @throws AIAgentException If an error occurs during the execution of the tool's function.
     */
    public Object execute() throws AIAgentException {
        return execute(Collections.emptyMap());
    }

    private Tool copyFields(Tool copy, boolean deep) {
        copy.name = name;
        copy.description = description;
        copy.type = type;
        copy.toolType = toolType;
        copy.isAgentMetaNeeded = isAgentMetaNeeded;
        // A deep copy gives each caller its own parameters, so values set on one copy do not leak
        // into another.
        copy.function = deep && function != null ? function.deepCopy() : function;
        return copy;
    }

    /**
     * Getter method for {@link Tool#name} field.
     *
     * @return Tool name.
     */
    public String getName() {
        return name;
    }

    /**
     * Getter method for {@link Tool#type} field.
     *
     * @return Tool type.
     */
    public String getType() {
        return type;
    }

    /**
     * Getter method for {@link Tool#description} field.
     *
     * @return Tool description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Getter method for {@link Tool#toolType} field.
     *
     * @return Tool type.
     */
    public ToolType getToolType() {
        return toolType;
    }

    /**
     * Getter method for {@link Tool#function} field.
     *
     * @return Tool function.
     */
    public FunctionTool getFunction() {
        return function;
    }

    /**
     * Getter method for {@link Tool#isAgentMetaNeeded} field.
     *
     * @return isAgentMetaNeeded flag.
     */
    public boolean isAgentMetaNeeded() {
        return isAgentMetaNeeded;
    }

    /**
     * Set method for name attribute
     *
     * @param name tool name to be set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set method for type attribute
     *
     * @param type tool type to be set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Set method for description attribute
     *
     * @param description tool description to be set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Set method for toolType attribute
     *
     * @param toolType tool type to be set
     */
    public void setToolType(ToolType toolType) {
        this.toolType = toolType;
    }

    /**
     * Set method for function attribute
     *
     * @param function function to be set
     */
    public void setFunction(FunctionTool function) {
        this.function = function;
    }

    /**
     * Set method for isAgentMetaNeeded attribute
     *
     * @param isAgentMetaNeeded to be set
     */
    public void setAgentMetaNeeded(boolean isAgentMetaNeeded) {
        this.isAgentMetaNeeded = isAgentMetaNeeded;
    }
}
