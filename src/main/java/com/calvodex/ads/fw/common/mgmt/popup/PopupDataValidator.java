/*
 * Contract whose returned set decides which selected values PopupAction keeps.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import com.adventnet.persistence.DataAccessException;

import java.util.Set;

public interface PopupDataValidator {


	public Set<String> filterInvalidValues(Set<String> uniqueValues) throws DataAccessException;

}
