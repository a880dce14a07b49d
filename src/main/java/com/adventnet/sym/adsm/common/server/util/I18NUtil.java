package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocaleThreadLocal;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Locales of the server and of each login: a login's language is the LOCALE_ID of its personal
 * settings (ADMPUsersPersonal), one of the locales of LocaleDetails; without one the server's
 * locale is used.
 */
public class I18NUtil {

    private static final Logger LOGGER = Logger.getLogger(I18NUtil.class.getName());

    /** The locale of each login once read; cleared when a login changes its language. */
    public static final Map<Long, Locale> loginIdVsLocale = new ConcurrentHashMap<Long, Locale>();

    /** The locale the product's own texts are written in. */
    public static Locale getBuildLocale() {
        return Locale.US;
    }

    /** The locale of the machine the server runs on. */
    public static Locale getServerLocale() {
        return Locale.getDefault();
    }

    /** The locale of the current thread's user when one was set, else the server's. */
    public static Locale getDefultLocale() {
        Locale locale = LocaleThreadLocal.get();
        return locale != null ? locale : getServerLocale();
    }

    /** The language chosen by the login, else the server's. */
    public static Locale getUserLocale(Long loginId) {
        if (loginId == null) {
            return getDefultLocale();
        }
        Locale locale = loginIdVsLocale.get(loginId);
        if (locale == null) {
            locale = readLocale(ADSMPersUtil.getLocaleId(loginId));
            loginIdVsLocale.put(loginId, locale);
        }
        return locale;
    }

    public static Locale getDefaultLocale(Long loginId) {
        return getUserLocale(loginId);
    }

    /** The locale of the login of the request's session; without a login, the browser's language. */
    public static Locale getDefaultLocale(HttpServletRequest request) {
        if (request == null) {
            return getDefultLocale();
        }
        HttpSession session = request.getSession(false);
        Object loginId = session == null ? null : session.getAttribute("ADMP_SESSION_LOGIN_ID");
        if (loginId instanceof Long) {
            return getUserLocale((Long) loginId);
        }
        Locale locale = request.getLocale();
        return locale != null ? locale : getDefultLocale();
    }

    private static Locale readLocale(Long localeId) {
        if (localeId == null || localeId.longValue() <= 0L) {
            return getServerLocale();
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("LocaleDetails", "LOCALE_ID"), localeId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("LocaleDetails", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("LocaleDetails");
                String language = (String) row.get("LOCALE_LANGUAGE");
                String country = (String) row.get("LOCALE_COUNTRY");
                if (language != null) {
                    return new Locale(language, country == null ? "" : country);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the locale " + localeId, e);
        }
        return getServerLocale();
    }

    /**
     * Character set of the CSV files exported for the login: the one that spreadsheet programs
     * read for its language (Japanese, Chinese and Korean have their own), else UTF-8.
     */
    public static String getDefaultCSVCharEncoding(Long loginId) {
        Locale locale = getUserLocale(loginId);
        String language = locale.getLanguage();
        if ("ja".equals(language)) {
            return "Shift_JIS";
        }
        if ("zh".equals(language)) {
            return "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) ? "Big5" : "GB2312";
        }
        if ("ko".equals(language)) {
            return "EUC-KR";
        }
        return "UTF-8";
    }
}
