// Stand-in for the maker's high-availability module: a processor listed in
// module-startstop-processors.xml that names its kind of availability ("HA" or "DataBaseHA").
package com.zoho.mickey.ha;

public interface HA {

    String getType();
}
