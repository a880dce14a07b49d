/*
 * Three health levels a DEService reports, starting from RED.
 */
package com.calvodex.adap.dataengine.commons.utils;

public enum HealthState
{
	RED, ORANGE, GREEN
}
