package com.fensatec.liboversea;

/**
 * The Google Play review handler OverseaProvider gives FNSdk (FNSdk.setReviewHandler). It holds
 * no state: no review flow is asked for in this build.
 */
public class FNGooglePlayReview {
}
