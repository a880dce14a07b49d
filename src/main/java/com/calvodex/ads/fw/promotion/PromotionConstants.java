package com.calvodex.ads.fw.promotion;

/**
 * What a user did with a promotion shown in the footer, as sent by the client (statusFlag) and
 * kept in the promotion audit: viewed it, closed it, or asked to be reminded later (not
 * audited).
 */
public interface PromotionConstants {

    long STATUS_VIEWED = 1L;

    long STATUS_CLOSED = 2L;

    /**
     * Reminder requests are not audited, unlike the other two statuses.
     */
    long STATUS_REMIND = 3L;
}
