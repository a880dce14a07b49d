/*
 * Abstract named source of rows together with the ordered operations that Processor applies to
 * each row. Subclasses supply the row reader through readObjects. The operations list is kept by
 * reference and changed in place.
 */
package com.calvodex.o365.server.dataprocessor.datasource;

import com.calvodex.o365.server.dataprocessor.DataProcessingConstants;
import com.calvodex.o365.server.dataprocessor.operations.ProcessorOperation;
import com.calvodex.o365.server.datasource.DataSourceReader;

import java.util.ArrayList;

public abstract class DataSource extends DataProcessingConstants {

	protected String sourceName;

	protected int sourceType;

	/**
	 * This stays null after the no-argument constructor until a subclass sets it, and addOperation
	 * needs it to be non-null.
	 */
	protected ArrayList<ProcessorOperation> operations;

	protected DataSource() {
	}

	protected DataSource(String sourceName, int sourceType, ArrayList<ProcessorOperation> operations) {
		this.sourceName = sourceName;
		this.sourceType = sourceType;
		this.operations = operations;
	}

	public void addOperation(ProcessorOperation operation) {
		this.operations.add(operation);
	}

	public boolean removeOperation(ProcessorOperation operation) {
		return this.operations.remove(operation);
	}

	/**
	 * Processor calls this once per run for the source and closes the returned reader when it is
	 * done.
	 */
	public abstract DataSourceReader readObjects();

	public String getSourceName() {
		return sourceName;
	}

	public int getSourceType() {
		return sourceType;
	}

	public ArrayList<ProcessorOperation> getOperations() {
		return operations;
	}

}
