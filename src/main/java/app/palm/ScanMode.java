/*
 * Lists two scan modes, DIY_DESC and PALM_TYPE, which carry no data of their own.
 */
package app.palm;

public enum ScanMode {
    DIY_DESC,
    PALM_TYPE;
}
