package com.calvodex.ads.fw.popup.datamodel;

/**
 *<pre>All Models which need to produce data which needs to be used by
 *the GUIs should implement this.
 *</pre>
 */
public interface DataModel{

}
