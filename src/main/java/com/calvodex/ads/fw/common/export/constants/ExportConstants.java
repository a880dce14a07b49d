package com.calvodex.ads.fw.common.export.constants;

import java.io.File;

/**
 * server.home is read at class load; if unset then, the path begins with "null".
 */
public class ExportConstants {

    /**
     * Folder of the compiled jasper report files; a jasper export item names its file relative to
     * it.
     */
    public static final String JASPER_SOURCE_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "jasper" + File.separator;
}
