/*
 * Holds the API, content and image base URLs as static constants, fixed once when the class
 * initializes from the hard-set environment unless a system property overrides all three; callers
 * read them through the INSTANCE getters or the fields directly.
 */
package app.config;

import kotlin.NoWhenBranchMatchedException;

public final class AppConfig {
    public static final AppConfig INSTANCE = new AppConfig();

    public static final String apiUrl;

    public static final String contentUrl;

    public static final String imageUrl;

    /**
     * Final and set inline, so the URL choice in the static block cannot change at run time.
     */
    public static final Environment environment = Environment.PROD;

    public enum Environment {
        DEV,
        STA,
        PROD
    }

    public final String getApiUrl() {
        return apiUrl;
    }

    public final String getContentUrl() {
        return contentUrl;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    static {
        // The one setting that points the API, content and image URLs at another server, such
        // as the local stand-in; the literals below are the defaults.
        String server = System.getProperty("zodiac.server");
        // Reused to hold each default in turn before it is assigned.
        String str;
        // The lookup result selects one default; any value outside 1 to 3 throws
        // NoWhenBranchMatchedException, which fails class initialization.
        int i2 = EnvironmentSwitchMap.$EnumSwitchMapping$0[environment.ordinal()];
        if (i2 == 1) {
            str = "http://10.11.103.222:30021";
        } else if (i2 == 2) {
            str = "http://203.0.113.10:30021";
        } else if (i2 == 3) {
            str = "https://203.0.113.20:30021";
        } else {
            throw new NoWhenBranchMatchedException();
        }
        // When the property is set, its whole value replaces the default, so all three URLs become
        // the same string, ports included.
        apiUrl = server != null ? server : str;
        int i3 = EnvironmentSwitchMap.$EnumSwitchMapping$0[environment.ordinal()];
        if (i3 == 1) {
            str = "http://10.11.103.222:30033";
        } else if (i3 == 2) {
            str = "http://203.0.113.10:30033";
        } else if (i3 == 3) {
            str = "https://content.example";
        } else {
            throw new NoWhenBranchMatchedException();
        }
        contentUrl = server != null ? server : str;
        int i4 = EnvironmentSwitchMap.$EnumSwitchMapping$0[environment.ordinal()];
        // Same selection as above, written as nested negated tests.
        if (i4 != 1) {
            if (i4 != 2) {
                if (i4 == 3) {
                    str = "https://images.example";
                } else {
                    throw new NoWhenBranchMatchedException();
                }
            } else {
                str = "http://203.0.113.10:30057";
            }
        } else {
            str = "http://10.11.103.222:30057";
        }
        imageUrl = server != null ? server : str;
    }
}
