package com.adventnet.sym.adsm.common.server;

import java.util.Locale;

/**
 * This class is to get,set all info on Locale.
 */
public class LocaleThreadLocal {

    /**
     * The value is stored per thread. get returns null on a thread that has never called set, and
     * pooled threads keep the last value until it is set again.
     */
    private static ThreadLocal tl = new ThreadLocal();

    /**
     *  The private default constructor.
     */
    private LocaleThreadLocal() {
    }

    /**
     * To get the Locale value in the thread.
     * @return Locale
     */
    public static Locale get() {
        return (Locale) tl.get();
    }

    /**
     * To set the Locale in the thread.
     * @param newValue
     */
    public static void set(Locale newValue) {
        tl.set(newValue);
    }
}
