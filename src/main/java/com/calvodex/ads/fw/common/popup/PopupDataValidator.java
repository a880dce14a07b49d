/*
 * Data source contract that returns which selected unique values are still valid.
 */
package com.calvodex.ads.fw.common.popup;

import com.adventnet.persistence.DataAccessException;

import java.util.Set;

public interface PopupDataValidator {

    public Set<String> filterInvalidValues(Set<String> uniqueSelectedValue) throws DataAccessException;
}
