package com.calvodex.rmp.ad.bitlocker;

import org.json.JSONObject;

/**
 * A way of finding the BitLocker recovery keys backed up for a domain (by computer, by recovery id).
 */
public interface BitlockerSearchMethod {

    /** The recovery keys of the domain that match the search request. */
    JSONObject getBitlockerDetails(long domainId, JSONObject req);
}
