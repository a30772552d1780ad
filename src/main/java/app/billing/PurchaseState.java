/*
 * Names the states a purchase flow can report, including FAILED and LOADING_REWARD_AD.
 */
package app.billing;

public enum PurchaseState {
    NOT_STARTED,
    STARTED,
    PAID,
    PENDING,
    VERIFIED,
    ACKNOWLEDGED,
    FAILED,

    LOADING_REWARD_AD
}
