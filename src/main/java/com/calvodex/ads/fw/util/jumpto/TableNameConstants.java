/*
 * Holds the table and column names for jump-to promotions. Each nested class covers one table,
 * giving its TABLE name and its column names as string constants.
 */
package com.calvodex.ads.fw.util.jumpto;

public class TableNameConstants
{
    public final class ADSJUMPTOPROMOTIONCATEGORIES
    {
        public static final String TABLE = "ADSJumpToPromotionCategories";
        public static final String PROMOTIONAL_CATEGORY_ID = "PROMOTIONAL_CATEGORY_ID";
        public static final String PROMOTIONAL_CATEGORY_NAME = "PROMOTIONAL_CATEGORY_NAME";
    }

    public final class ADSJUMPTOPROMOTION
    {
        public static final String TABLE = "ADSJumpToPromotion";
        public static final String PROMOTIONAL_PRODUCT_ID = "PROMOTIONAL_PRODUCT_ID";
        public static final String PROMOTIONAL_PRODUCT_NAME = "PROMOTIONAL_PRODUCT_NAME";
        public static final String PROMOTIONAL_DISPLAY_NAME = "PROMOTIONAL_DISPLAY_NAME";
        public static final String PROMOTIONAL_ICON_STYLE = "PROMOTIONAL_ICON_STYLE";
        /**
         * Shares its name with the category table's PROMOTIONAL_CATEGORY_ID, which relates each
         * promotion row to a category.
         */
        public static final String PROMOTIONAL_CATEGORY_ID = "PROMOTIONAL_CATEGORY_ID";
        public static final String PROMOTIONAL_PRIORITY_ID = "PROMOTIONAL_PRIORITY_ID";
        public static final String PROMOTIONAL_DESCRIPTION = "PROMOTIONAL_DESCRIPTION";
        public static final String PROMOTIONAL_LEARN_MORE_LINK = "PROMOTIONAL_LEARN_MORE_LINK";
        public static final String IS_CHILD_PRODUCT = "IS_CHILD_PRODUCT";
        public static final String CHILD_PRODUCT_ID = "CHILD_PRODUCT_ID";
    }
}
