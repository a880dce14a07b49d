/*
 * Gives each data-processing operation a distinct integer code from 1000 to 1015, and keeps a
 * static map that turns a stored code back into its constant.
 */
package com.calvodex.o365.server.dataprocessor.operations;

import java.util.HashMap;

public enum Operation {
	COPY_COLUMN(1000),
	COMPUTE_HASH_FOR_USER_EMAIL_ACTIVITY(1001),
	COMBINE_KEY_VALUE_BY_COMPARE_WITH_CACHE(1002),
	ADD_NUMBER_BY_COMPARE_WITH_CACHE(1003),
	LEXICO_COMPARE_COMPUTE_HASH(1004),
	COMPARE_IN_CACHE_ASSIGN_IF_PRESENT(1005),
	COMPARE_IN_CACHE_ASSIGN_IF_NOT_PRESENT(1006),
	COMPARE_IN_CACHE_ASSIGN_STATUS(1007),
	COMPARE_IN_CACHE_FIND_LATEST_DATE(1008),
	SET_RECIPIENT_TYPE(1009),
	COMPARE_IN_CACHE_ASSIGN_REMOVE_IF_PRESENT(1010),
	COMPARE_IN_CACHE_INCREMENT_NUMBER(1011),
	COPY_DATE_AS_MILLIS(1012),
	SET_OBJECT_ID(1013),
	COMPUTE_HASH_FOR_DOMAIN_TRAFFIC_SUMMARY(1014),
	SET_DEFAULT_VALUE(1015);
	
	int operationCode;
	
	Operation(int operationCode){
		this.operationCode = operationCode;
	}
	
	public int getCode(){
		return this.operationCode;
	}
	
	public static final HashMap<Integer, Operation> LOOKUP = new HashMap<>();

    static {
        // Fills the map once, when the class loads and all constants already exist; because the
        // codes are distinct, no entry overwrites another.
        for (Operation type : Operation.values()) {
            LOOKUP.put(type.getCode(), type);
        }
    }

    /**
     * This static overload looks a constant up by its code; an unknown code such as 999 returns
     * null rather than throwing.
     */
    public static Operation getCode(int code){
        return LOOKUP.get(code);
    }

}
