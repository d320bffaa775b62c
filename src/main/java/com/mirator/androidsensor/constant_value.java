/*
 * Static ad identifiers for Facebook and AdMob banner and interstitial units. The interstitial
 * loaders read int_fb and int_admob.
 */
package com.mirator.androidsensor;

public class constant_value {

    public static String   bnr_fb       ="YOUR_FB_BANNER_PLACEMENT_ID";
    public static String   int_fb       ="YOUR_FB_INTERSTITIAL_PLACEMENT_ID";
    public static String   bnr_admob    ="YOUR_ADMOB_BANNER_AD_UNIT_ID";
    public static String   int_admob    ="YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
}
