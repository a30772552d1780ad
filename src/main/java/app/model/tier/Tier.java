/*
 * Four tier constants, whose ordinals follow their declaration order.
 */
package app.model.tier;

public enum Tier {
    GOLD, SILVER, COPPER, MINE
}
