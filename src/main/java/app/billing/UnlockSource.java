/*
 * Enumerates four unlock sources: NON_BILLING_MODULE, ARTICLE, FEATURE and PROFILE.
 */
package app.billing;

public enum UnlockSource {
    NON_BILLING_MODULE,
    ARTICLE,
    FEATURE,
    PROFILE
}
