/*
 * Service base that adds a health level to the guarded life cycle; health starts at RED and
 * changes only through setHealth.
 */
package com.calvodex.adap.dataengine.commons.utils;

public abstract class DEService extends BasicNonBlockingComponent
{
	private HealthState health = HealthState.RED;

	public HealthState getHealth()
	{
		return health;
	}

	public void setHealth(HealthState health)
	{
		this.health = health;
	}
}
