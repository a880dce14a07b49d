package com.calvodex.o365.server.dataprocessor.operations;

import java.util.HashMap;

public enum ColumnAction {


	CONCAT_STRING(100),			//Concat 2 strings
	SPLIT_STRING(101),			//Split String
	COPY_STRING(102),			//Copy String
	COMPARE_STRING(103),       //Compare string
	COPY_STRING_WITH_LOWER_CASE(104),   //Copy string with lower case
	SET_DEFAULT_VALUE(105),		//Set Default Value

	ADD_NUMBER(201),			//Add Number
	SUB_NUMBER(202),			//Sub Number
	MULTIPLY_NUMBER(203),		//Multiply Number
	DIVIDE_NUMBER(204),			//Divide Number

	ANCHOR_COLUMN(300),
	COMPUTE_HASH(301),			//Make Hash to Columns
	DATE_COLUMN_HASH(302),			//Date Column Hash
    CACHE_COMPARE_COLUMN(304),
	SET_AS_KEY(400),			//Set one of the Column as Key
	SET_AS_VALUE(401);

	/**
	 * Filled once by the static block below; codes must stay unique, since a duplicate code would
	 * overwrite the earlier constant in this map.
	 */
	public final static HashMap<Integer,ColumnAction> LOOKUP = new HashMap<Integer, ColumnAction>();
	int columnAction;

	ColumnAction(int columnAction)
	{
		this.columnAction=columnAction;
	}

	static
	{
		for(ColumnAction columnAction:ColumnAction.values())
		{
			LOOKUP.put(columnAction.getColumnAction(), columnAction);
		}
	}

	public int getColumnAction()
	{
		return this.columnAction;
	}

	/**
	 * Returns null for a code with no constant, for example 303, which lies between 302 and 304.
	 */
	public static ColumnAction getColumnAction(int columnAction)
	{
		return LOOKUP.get(columnAction);
	}
}
