/*
 * Runs the action at once on the caller's thread and returns what it gives, with any exception
 * passed on to the caller.
 */
package com.calvodex.wsmfw.apf.acf.sas.space;

import com.calvodex.wsmfw.apf.acf.util.ThrowingBiConsumer;

public class SpaceAPIImpl implements SpaceAPI {

    @Override
    public <T, R, E extends Throwable> R executeInSpace(T argument, ThrowingBiConsumer<T, R, E> spaceAction) throws Throwable {
        return spaceAction.accept(argument);
    }

}
