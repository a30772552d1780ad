/*
 * Two constants, DELETE and REPORT, with no serialized-name mapping.
 */
package com.mivelor.zodiac.model.trend;

public enum Action {
    DELETE,
    REPORT
}
