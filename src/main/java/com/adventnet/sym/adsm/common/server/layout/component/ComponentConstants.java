package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * Constants shared by the layout components.
 */
public interface ComponentConstants {

    /**
     * Script configuration of the container selection popup when the layout is used on its own
     * (the modules that embed it switch to their own configuration, 11 to 16).
     */
    Long SELECT_CONTAINER = 1L;
}
