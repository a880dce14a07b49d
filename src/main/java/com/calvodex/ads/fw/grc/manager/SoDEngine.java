/*
 * Abstract contract whose subclasses find violations for a rule ID, resolve a detector's
 * violations for a user value, and handle duplicate criteria.
 */
package com.calvodex.ads.fw.grc.manager;

import com.calvodex.ads.fw.grc.handlers.SoDViolationDetector;

public abstract class SoDEngine {

    public abstract SoDViolationDetector findViolations(Long ruleId);

    public abstract Long resolveViolations(SoDViolationDetector violationDetector, Object userLoginNameEnc);

    public abstract boolean handleDuplicateCriteria(Long prvdrInstId, Object entCatId);
}
