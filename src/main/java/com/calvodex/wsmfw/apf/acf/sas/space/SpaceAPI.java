/*
 * Declares one call that applies an action to an argument and returns the action's result.
 */
package com.calvodex.wsmfw.apf.acf.sas.space;

import com.calvodex.wsmfw.apf.acf.util.ThrowingBiConsumer;

public interface SpaceAPI {
    <T, R, E extends Throwable> R executeInSpace(T argument, ThrowingBiConsumer<T, R, E> spaceAction) throws Throwable;
}
