/*
 * Joins input-data validation and processing into one type for task processors.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces;

public interface MgmtFwDataValidatorAndProcessor<D> extends MgmtFwInputDataProcessor, MgmtFwInputDataValidator<D> {

}
