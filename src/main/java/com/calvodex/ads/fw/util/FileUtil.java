package com.calvodex.ads.fw.util;

/**
 * The file helpers under the package of their callers; all members live in
 * com.calvodex.ads.fw.onpremise.util.FileUtil.
 */
public class FileUtil extends com.calvodex.ads.fw.onpremise.util.FileUtil {
}
