/*
 * Declares no methods, so it serves only as a marker type.
 */
package com.calvodex.ads.fw.popup;

public abstract interface IDataModel {
}
