package com.calvodex.rmp.msteamsframework.util;

import com.calvodex.rmp.util.DateTimeUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Helpers shared by the Teams backup, explorer and restore: dates, stored data, sizes and the
 * SharePoint locations of channel files and post attachments.
 */
public class TeamsCommonUtil {

    /** Pattern in which backup jobs give their retention date. */
    private static final String RETENTION_DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";
    /**
     * 'Z' is literal text, so the formatter must be set to UTC. Otherwise local time would be
     * labelled as UTC.
     */
    private static final String GRAPH_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final Pattern SITE_URL = Pattern.compile("^(https?://[^/]+(?:/(?:sites|teams)/[^/?#]+)?)", Pattern.CASE_INSENSITIVE);
    /**
     * This matches "d=w" followed by exactly 32 hex digits, as a query parameter.
     */
    private static final Pattern SHARING_LINK_UNIQUE_ID = Pattern.compile("[?&]d=w([0-9a-fA-F]{32})");

    /** A Graph date-time (ISO 8601) in the user's date format and time zone; text that is no such date is returned as it is. */
    public static String formatDate(String isoDateTime) {
        if (isoDateTime == null || isoDateTime.isEmpty()) {
            return isoDateTime;
        }
        try {
            // The text must carry an offset or a Z. Text without one fails to parse and is
            // returned unchanged.
            return DateTimeUtil.formatDate(OffsetDateTime.parse(isoDateTime).toInstant().toEpochMilli());
        } catch (Exception e) {
            return isoDateTime;
        }
    }

    /** A retention date (dd-MM-yyyy HH:mm:ss, server time) as a Graph filter date in UTC. */
    public static String getUTCTimeFormat(String retentionDate) {
        // SimpleDateFormat is not thread-safe, so each call makes its own instances.
        SimpleDateFormat utcFormat = new SimpleDateFormat(GRAPH_UTC_FORMAT);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // The retention text is read in the JVM default time zone. SimpleDateFormat is lenient
            // by default, so out-of-range fields roll over instead of failing.
            return utcFormat.format(new SimpleDateFormat(RETENTION_DATE_FORMAT).parse(retentionDate));
        } catch (java.text.ParseException e) {
            // one caller builds a Graph filter inside a request lambda, which takes no checked exception
            throw new IllegalArgumentException("Not a retention date: " + retentionDate, e);
        }
    }

    /**
     * Whether an item modified at the date-time (ISO 8601) is to be kept for the retention date (UTC,
     * as getUTCTimeFormat gives it): it is when it was modified after it. An item without a
     * modification time is kept.
     */
    public static boolean checkRetentionDate(String lastModifiedDateTime, String utcRetentionDate) {
        // "null" is also treated as missing, since that is the text a JSON null gives.
        if (lastModifiedDateTime == null || lastModifiedDateTime.isEmpty() || "null".equals(lastModifiedDateTime)) {
            return true;
        }
        // Both texts must carry an offset; the output of getUTCTimeFormat ends in Z. An item
        // modified exactly at the retention date is not kept. A malformed modification time throws
        // DateTimeParseException.
        return OffsetDateTime.parse(lastModifiedDateTime).isAfter(OffsetDateTime.parse(utcRetentionDate));
    }

    /** The JSON object stored as Base64 text. */
    public static JSONObject getDecodedData(String base64Data) {
        // The decoded bytes are read in the platform default charset.
        return new JSONObject(new String(Base64.getDecoder().decode(base64Data)));
    }

    /** Size in bytes of a response text. */
    public static long getResponseSize(String response) {
        // This counts UTF-8 bytes, not characters, so "é" counts as 2.
        return response == null ? 0L : response.getBytes(StandardCharsets.UTF_8).length;
    }

    /** The server-relative path of a files folder web URL, e.g. /sites/Team/Shared Documents/General. */
    public static String getRelativeFileFolderUrl(String webUrl) throws Exception {
        return new URI(webUrl.replace(" ", "%20")).getPath();
    }

    /**
     * The web URL of the site the attachment's file lives in (scheme, host and /sites/ or /teams/
     * part), or null when the attachment carries no URL.
     */
    public static String extractAttachmentWebUrl(Map<?, ?> attachment) {
        String url = getAttachmentUrl(attachment);
        if (url == null) {
            return null;
        }
        Matcher matcher = SITE_URL.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The SharePoint unique id of the file behind an embedded card (taken from its sharing link), or
     * null when the attachment has none; the attachment id is then the unique id itself.
     */
    public static String extractAppUniqueId(Map<?, ?> attachment) {
        String url = getAttachmentUrl(attachment);
        if (url == null) {
            return null;
        }
        Matcher matcher = SHARING_LINK_UNIQUE_ID.matcher(url);
        if (!matcher.find()) {
            return null;
        }
        // The 32 digits are grouped 8-4-4-4-12 in lower case. For example,
        // 0123456789ABCDEF0123456789ABCDEF gives 01234567-89ab-cdef-0123-456789abcdef.
        String hex = matcher.group(1).toLowerCase();
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /** contentUrl of a file reference, or componentUrl of an embedded card's content. */
    private static String getAttachmentUrl(Map<?, ?> attachment) {
        Object contentUrl = attachment.get("contentUrl");
        // A blank or "null" contentUrl falls through to the card content.
        if (contentUrl != null && !contentUrl.toString().isEmpty() && !"null".equals(contentUrl.toString())) {
            return contentUrl.toString();
        }
        Object content = attachment.get("content");
        if (content != null) {
            try {
                // The content must be JSON text. Content that cannot be parsed gives null instead
                // of throwing.
                String componentUrl = new JSONObject(content.toString()).optString("componentUrl", null);
                if (componentUrl != null && !componentUrl.isEmpty()) {
                    return componentUrl;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
