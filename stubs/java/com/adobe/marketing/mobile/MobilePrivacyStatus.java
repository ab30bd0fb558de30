/*
 * Stand-in for the analytics SDK (com.adobe.marketing.mobile), which no registry here serves.
 * The privacy statuses the app reads and sets.
 */
package com.adobe.marketing.mobile;

public enum MobilePrivacyStatus {
    OPT_IN,
    OPT_OUT,
    UNKNOWN
}
