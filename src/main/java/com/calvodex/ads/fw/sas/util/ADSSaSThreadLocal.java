package com.calvodex.ads.fw.sas.util;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

/**
 * The tenant and user a thread works for in the cloud edition: the space (ZAAID) whose data the
 * persistence calls reach, the ZUID of the acting user and the product's user id. Request
 * threads get it from the IAM filter; background threads set it with initialize or the setters
 * and must call clean when done, since pooled threads are reused.
 */
public class ADSSaSThreadLocal {

    /**
     * Each thread has its own value, and a pooled thread keeps it until remove or clean.
     */
    private static final ThreadLocal<String> CURRENT_ZAAID = new ThreadLocal<>();
    private static final ThreadLocal<Long> CURRENT_ZUID = new ThreadLocal<>();
    private static final ThreadLocal<Long> CURRENT_USER_ID = new ThreadLocal<>();

    /** Sets the acting user and the space in one call. */
    public static void initialize(Long zuid, String zaaid) {
        CURRENT_ZUID.set(zuid);
        CURRENT_ZAAID.set(zaaid);
    }

    public static String getCurrentZaaid() {
        return CURRENT_ZAAID.get();
    }

    public static void setCurrentZaaid(String zaaid) {
        CURRENT_ZAAID.set(zaaid);
    }

    public static Long getCurrentZuid() {
        return CURRENT_ZUID.get();
    }

    public static void setCurrentZuid(Long zuid) {
        CURRENT_ZUID.set(zuid);
    }

    public static Long getCurrentUserId() {
        return CURRENT_USER_ID.get();
    }

    public static void setCurrentUserId(Long userId) {
        CURRENT_USER_ID.set(userId);
    }

    /**
     * For work done on behalf of the space rather than a person (schedulers, queues): the space
     * id stands as the acting id, and any user left from an earlier job on this thread is
     * dropped.
     */
    public static void setCommonZIDInfo() {
        String zaaid = CURRENT_ZAAID.get();
        // Dropped first so a user id from an earlier job never survives into space-level work.
        CURRENT_USER_ID.remove();
        // Only an all-digit space id becomes the ZUID: "12345" gives ZUID 12345, while null, "" or
        // "ab1" leave none. More digits than a long holds make Long.valueOf throw
        // NumberFormatException.
        if (zaaid != null && zaaid.matches("\\d+")) {
            CURRENT_ZUID.set(Long.valueOf(zaaid));
        } else {
            CURRENT_ZUID.remove();
        }
    }

    /**
     * The IAM user of the acting ZUID; with no ZUID set on this thread, the user of the current
     * request.
     */
    public static User getCurrentUser() {
        Long zuid = CURRENT_ZUID.get();
        if (zuid == null) {
            // Without a ZUID, the user comes from the IAM request context of this thread.
            return IAMUtil.getCurrentUser();
        }
        try {
            return IAMProxy.getInstance().getUserAPI().getUserFromZUID(String.valueOf(zuid));
        } catch (Exception e) {
            // The checked lookup failure is rethrown unchecked with the ZUID, so callers need no
            // throws clause.
            throw new IllegalStateException("Unable to get the user of ZUID " + zuid, e);
        }
    }

    /** Clears the tenant and user of this thread. */
    public static void clean() {
        // remove drops each entry rather than storing null, so nothing stays attached to a reused
        // thread.
        CURRENT_ZAAID.remove();
        CURRENT_ZUID.remove();
        CURRENT_USER_ID.remove();
    }
}
