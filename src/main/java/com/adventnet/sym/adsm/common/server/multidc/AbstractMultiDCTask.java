/*
 * Contract for starting a native multi-DC task with a NativeListener.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.sym.adsm.common.server.model.NativeListener;

public interface AbstractMultiDCTask {
    void startNative(String p0, NativeListener p1, boolean p2);
}
