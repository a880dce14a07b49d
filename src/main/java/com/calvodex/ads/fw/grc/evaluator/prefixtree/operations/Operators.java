/*
 * Maps operator names and numeric condition codes to built-in Operation instances, and adds extra
 * named operations from a properties file under the server.home system property. The static block
 * fills both lookup maps from the constants before reading that file. A load failure is logged,
 * and the built-ins stay usable. getOperation(String) checks file-loaded operations first, so a
 * file entry can replace a built-in by name.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum Operators {
	/**
	 * Names and codes must each be unique, because a later constant would overwrite an earlier one
	 * in the maps. Codes such as 6 or 7 have no constant.
	 */
	EQUALS("EQUALS", 1, new Equals()),
	NOT_EQUALS("NOT_EQUALS", 2, new NotEquals()),
	STARTS("STARTS", 3, new StartsWith()),
	CONTAINS("CONTAINS", 4, new Contains()),
	BETWEEN("BETWEEN", 5, new Between()),
	NOT_STARTS("NOT_STARTS", 8, new NotStartsWith()),
	NOT_CONTAINS("NOT_CONTAINS", 9, new NotContains()),
	NOT_BETWEEN("NOT_BETWEEN", 10, new NotBetween()),
	LESS_THAN("LESS_THAN", 11,new LessThan()),
	GREATER_THAN("GREATER_THAN", 12,new GreaterThan()),
	MATCHES("MATCHES", 13, new Matches()),
	NOT_MATCHES("NOT_MATCHES", 14, new NotMatches()),
	ENDS("ENDS", 15, new EndsWith()),
	NOT_ENDS("NOT_ENDS", 16, new NotEndsWith()),
	IS_EXISTS("IS_EXISTS", 17, new Exists()),
	NOT_IS_EXISTS("NOT_IS_EXISTS", 18, new NotExists()),
	LESS_THAN_EQUAL("LESS_THAN_EQUAL", 25,new LessThanOrEquals()),
	GREATER_THAN_EQUAL("GREATER_THAN_EQUAL", 26, new GreaterThanOrEquals()),
	IN_LIST("IN_LIST", 30, new InList()),
	NOT_IN_LIST("NOT_IN_LIST", 31, new NotInList()),
	DNEQUALS("DNEQUALS", 32, new DNEquals()),
	DN_NOT_EQUALS("DN_NOT_EQUALS", 33, new DNNotEquals()),
	STARTS_WITH("STARTS_WITH", 34,new StartsWith());
	
	private final String operator;
	private final int condition;
	private final Operation operation;
	
    private static final Logger LOGGER = Logger.getLogger(Operators.class.getName());
	private static final Map<String, Operators> OPERATORS_MAP = new HashMap<>();
	private static final Map<Integer, Operators> CONDITION_MAP = new HashMap<>();
	private static final Map<String, Operation> OPERATION_MAP = new HashMap<>();
	
	static {
		try {
			for (Operators op : values()) {
				OPERATORS_MAP.put(op.operator, op);
				CONDITION_MAP.put(op.condition, op);
			}
			// If server.home is unset, the path begins with the text "null". A missing file yields
			// empty properties, and nothing is added.
			loadOperationsFromProperties(System.getProperty("server.home")+File.separator+"conf"+File.separator+"CriteriaMatcher"+File.separator+"fsm-operators.properties");
		}
		catch(IOException exp) {
			LOGGER.log(Level.SEVERE, "Exception happened while loading operations from properties file",exp);
		}
	}
	
	private Operators(final String operator, final int condition, final Operation operation) {
		this.operator = operator;
		this.condition = condition;
		this.operation = operation;
	}
	
	// each property maps an operator key to the class name of a custom Operation
	private static void loadOperationsFromProperties(String filePath) throws IOException {
	    try {
	    	Properties props = getProperties(filePath);
	    	
	    	// A bad class name, a missing no-argument constructor, or a class that is not an
	    	// Operation ends the loop with an IOException. Entries added before that point stay in
	    	// the map. Because the order of property names is unspecified, which entries survive
	    	// can vary.
	    	for (String key : props.stringPropertyNames()) {
	            String className = props.getProperty(key);
	           
				Class<?> clazz = Class.forName(className);
	           
	            Operation operationInstance = (Operation) clazz.getDeclaredConstructor().newInstance();
	            
	            OPERATION_MAP.put(key, operationInstance);
	        }
	    }
	    catch(Exception ex) {
	        throw new IOException("Failed to load operations from properties file", ex);
	    }
	}
	
	/**
	 * Returns empty properties when the file is absent. A read error is logged, not thrown, so
	 * callers get whatever was loaded before the error.
	 */
	public static Properties getProperties(String filePath) {
    	Properties properties = new Properties();
        if (new File(filePath).exists()) {
            try (InputStream in = new FileInputStream(filePath)) {
                properties.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while loading properties", e);
            }
        }
        return properties;
    }

	
	public String getOperator() {
		return operator;
	}

	public int getCondition() {
		return condition;
	}

	public Operation getOperation() {
		return operation;
	}
	
	/**
	 * Exact, case-sensitive lookup by name. Unknown names throw, unlike getOperation(String),
	 * which falls back to EQUALS.
	 */
	public static Operators getOperator(final String operator) {
		final Operators op = Operators.OPERATORS_MAP.get(operator);
		if (op == null) {
			throw new IllegalArgumentException("Invalid operator string: " + operator);
		}
		return op;
	}
	
	/**
	 * For example, "equals" in lower case finds no entry in either map, so a warning is logged and
	 * the EQUALS operation is returned.
	 */
	public static Operation getOperation(final String operator) {
	    if (OPERATION_MAP.containsKey(operator)) {
	        return OPERATION_MAP.get(operator);
	    }
		Operators op = OPERATORS_MAP.get(operator);
		if(op != null) {
			return op.getOperation();
		}
	    LOGGER.warning("Unknown operator: " + operator + " — defaulting to EQUALS");
	    return Operators.EQUALS.getOperation();
	}
	
	/**
	 * A code with no constant, such as 6, throws IllegalArgumentException.
	 */
	public static Operators getOperator(final int condition) {
		if (!Operators.CONDITION_MAP.containsKey(condition)) {
			throw new IllegalArgumentException("Invalid condition code: " + condition);
		}
		return Operators.CONDITION_MAP.get(condition);
	}
}
