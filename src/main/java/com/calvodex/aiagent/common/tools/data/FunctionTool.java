package com.calvodex.aiagent.common.tools.data;

import com.calvodex.aiagent.common.constants.Copyable;

import java.lang.reflect.Method;

/**
 * <p>
 * Represents a function tool that holds the details about the tool class object,
 * function to be invoked and it's input parameters.
 * </p>
 */
public class FunctionTool implements Copyable<FunctionTool> {

	private Object classInstance;
	private Method method;
	private ToolParameter[] parameters;

	/**
	 * Setter method for {@link FunctionTool#classInstance} field
	 *
	 * @param classInstance the classInstance to set
	 */
	public void setClassInstance(Object classInstance) {
		this.classInstance = classInstance;
	}

	/**
	 * Setter method for {@link FunctionTool#method} field
	 *
	 * @param method the method to set
	 */
	public void setMethod(Method method) {
		this.method = method;
	}

	/**
	 * Setter method for {@link FunctionTool#parameters} field
	 *
	 * @param parameters the parameters to set
	 */
	public void setParameters(ToolParameter[] parameters) {
		this.parameters = parameters;
	}

	/**
	 * Getter method for the {@link FunctionTool#classInstance} field.
	 *
	 * @return the classInstance
	 */
	public Object getClassInstance() {
		return classInstance;
	}

	/**
	 * Getter method for the {@link FunctionTool#method} field.
	 *
	 * @return the method
	 */
	public Method getMethod() {
		return method;
	}

	/**
	 * Getter method for the {@link FunctionTool#parameters} field.
	 *
	 * @return the parameters
	 */
	public ToolParameter[] getParameters() {
		return parameters;
	}

	/**
	 * Retrieves the {@link ToolParameter} with the specified name.
	 *
	 * @param name the name of the parameter to find
	 * @return the {@link ToolParameter} if found, or null if not found
	 */
	public ToolParameter getParameter(String name) {
		// Throws NullPointerException if the parameters were never set. Names are compared
		// ignoring case.
		for (ToolParameter param : parameters) {
			if (param.getName().equalsIgnoreCase(name)) {
				return param;
			}
		}
		return null;
	}

	@Override
	public FunctionTool shallowCopy() {
		return copyFields(new FunctionTool(), false);
	}

	@Override
	public FunctionTool deepCopy() {
		return copyFields(new FunctionTool(), true);
	}

	/**
	 * Helper method to perform the actual copying of fields to minimize redundancy.
	 *
	 * @param copy        the target object to copy fields to.
	 * @param deep flag to represent whether deep copy needs to be done.
	 * @return the copied object with the fields set.
	 */

	private FunctionTool copyFields(FunctionTool copy, boolean deep) {
		// The class instance and Method are shared by reference even in a deep copy; only the
		// parameters, which hold per-call values, are duplicated.
		copy.classInstance = classInstance;
		copy.method = method;
		if (parameters != null) {
			if (deep) {
				copy.parameters = new ToolParameter[parameters.length];
				for (int i = 0; i < parameters.length; i++) {
					copy.parameters[i] = parameters[i].deepCopy();
				}
			} else {
				copy.parameters = parameters;
			}
		}
		return copy;
	}

}
