// Stand-in for AppUpdater 2.7 (not served): no store is asked; the check reports the installed
// version as the latest, with no update available, unless a test sets the store's version.
package com.github.javiersantos.appupdater.enums;

/**
 * Only Google Play here, while the library offers more sources.
 */
public enum UpdateFrom {
    GOOGLE_PLAY
}
