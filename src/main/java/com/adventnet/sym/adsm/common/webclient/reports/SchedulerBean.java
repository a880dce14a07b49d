package com.adventnet.sym.adsm.common.webclient.reports;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * Form bean of the report scheduler: name, description, schedule, domains and OUs, formats and
 * mail settings of a scheduled report.
 */
public class SchedulerBean extends DynaValidatorForm
{
}
