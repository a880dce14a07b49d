/*
 * Marker interface with no members; implementing it only adds the type.
 */
package com.adventnet.sym.adsm.common.server.resultview;

public interface IDataModel {
	
}
