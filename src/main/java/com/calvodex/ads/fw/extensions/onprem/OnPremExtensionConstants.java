/*
 * Derives the on-premises extension directories from the server.dir system property once, at class
 * initialization, by joining fixed folder names with separators. If server.dir is unset, each of
 * these paths begins with the text "null". EXTENSION_CONF_URL keeps ${server.home} as literal
 * text, and nothing here substitutes it.
 */
package com.calvodex.ads.fw.extensions.onprem;

import com.calvodex.ads.fw.extensions.common.ExtensionPath;

import java.io.File;

public final class OnPremExtensionConstants {
    public static final String SERVER_DIR = System.getProperty("server.dir");
    public static final String SERVER_HOME = System.getProperty("server.home");
    public static final String PROFILE_EXTENSION_PATH = SERVER_DIR+ ExtensionPath.FILE_PATH_SEPARATOR+"data"+ExtensionPath.FILE_PATH_SEPARATOR+"Profiles";
    public static final String EXTENSION_DIR_PATH = SERVER_DIR+ExtensionPath.FILE_PATH_SEPARATOR+"server"+ExtensionPath.FILE_PATH_SEPARATOR+"extensions";
    /**
     * The temp area is the extensions directory plus a temp folder, so temporary extracts live
     * inside EXTENSION_DIR_PATH.
     */
    public static final String EXTENSION_TEMP_DIR_PATH = SERVER_DIR+ExtensionPath.FILE_PATH_SEPARATOR+"server"+ExtensionPath.FILE_PATH_SEPARATOR+"extensions"+ExtensionPath.FILE_PATH_SEPARATOR+"temp";
    public static final String ICON_DIR_PATH = SERVER_DIR+ExtensionPath.FILE_PATH_SEPARATOR+"webapps"+ File.separator +"event"+ File.separator +"icons";
    public static final String EXTENSION_RESOURCE_BUNDLE_PATH = SERVER_DIR+ File.separator +"lib"+ File.separator +"resources"+ File.separator +"extensions";
    public static final String EXTENSION_CONF_URL = "file:${server.home}"+ExtensionPath.FILE_PATH_SEPARATOR;
}
