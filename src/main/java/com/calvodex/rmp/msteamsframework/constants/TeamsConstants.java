/*
 * Maps a MIME content type to a default file name that carries the matching extension, filled once
 * in a static block and read through a single lookup method.
 */
package com.calvodex.rmp.msteamsframework.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * The TeamsConstants class maps content types to file names with extensions.
 */
public class TeamsConstants {

    /**
     * Keys are exact MIME strings, and the values are whole file names such as image.jpg rather
     * than bare extensions.
     */
    private static final Map<String, String> CONTENT_TYPE_TO_EXTENSION = new HashMap<>();
    static {
        CONTENT_TYPE_TO_EXTENSION.put("image/jpeg", "image.jpg");
        CONTENT_TYPE_TO_EXTENSION.put("image/png", "image.png");
        CONTENT_TYPE_TO_EXTENSION.put("image/gif", "image.gif");
        CONTENT_TYPE_TO_EXTENSION.put("application/pdf", "application.pdf");
        CONTENT_TYPE_TO_EXTENSION.put("application/msword", "application.doc");
        CONTENT_TYPE_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application.docx");
        CONTENT_TYPE_TO_EXTENSION.put("application/vnd.ms-excel", "application.xls");
        CONTENT_TYPE_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",".xlsx");
        CONTENT_TYPE_TO_EXTENSION.put("application/zip", "application.zip");
        CONTENT_TYPE_TO_EXTENSION.put("video/mp4", "video.mp4");
        CONTENT_TYPE_TO_EXTENSION.put("audio/mpeg", "audio.mp3");
        CONTENT_TYPE_TO_EXTENSION.put("audio/wav", "audio.wav");
        CONTENT_TYPE_TO_EXTENSION.put("audio/ogg", "audio.ogg");
        CONTENT_TYPE_TO_EXTENSION.put("video/webm", "video.webm");
        CONTENT_TYPE_TO_EXTENSION.put("video/quicktime", "video.mov");
    }

    /**
     * Lookup is exact and case-sensitive, so 'IMAGE/PNG' or a type with parameters such as
     * 'audio/mpeg; codecs=mp3' misses and yields null, as does any unlisted or null type.
     */
    public static String getFileNameWithExtensionUsingContentType(String contentType) {
        return CONTENT_TYPE_TO_EXTENSION.get(contentType);
    }

}
