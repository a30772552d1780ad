/*
 * Loads three Poppins font files from the app's assets once, when the class is first initialized,
 * and derives a bold style from each. The static initializer reaches the assets through the
 * ZodiacApp application context, so nothing may touch this class before that application instance
 * is available. getTypeface maps each FontStyle constant to one of the six cached typefaces, so
 * every caller shares the same Typeface objects instead of reloading files.
 */
package app.typography;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.mivelor.zodiac.ZodiacApp;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class FontManager {
    public static final FontManager INSTANCE = new FontManager();

    /**
     * Each constant pairs with exactly one cached field; a new constant without a case in
     * getTypeface falls to the default branch and throws.
     */
    public static enum FontStyle {
        REGULAR, REGULAR_BOLD, MEDIUM, MEDIUM_BOLD, BOLD, BOLD_BOLD
    }

    public static final AssetManager assets;

    public static final Typeface poppinsRegular;

    public static final Typeface poppinsRegularBold;

    public static final Typeface poppinsMedium;

    public static final Typeface poppinsMediumBold;

    public static final Typeface poppinsBold;

    public static final Typeface poppinsBoldBold;

    static {
        ZodiacApp instance = ZodiacApp.Companion.getInstance();
        Context applicationContext = instance.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "ZodiacApp.instance.applicationContext");
        assets = applicationContext.getAssets();

        poppinsRegular = Typeface.createFromAsset(assets, "fonts/poppins_regular.ttf");

        // The platform is asked for a bold style of an already loaded face, so this may be a
        // synthesized emboldening of the regular file rather than a separate font file.
        poppinsRegularBold = Typeface.create(poppinsRegular, Typeface.BOLD);

        poppinsMedium = Typeface.createFromAsset(assets, "fonts/poppins_medium.ttf");

        poppinsMediumBold = Typeface.create(poppinsMedium, Typeface.BOLD);

        poppinsBold = Typeface.createFromAsset(assets, "fonts/poppins_bold.ttf");

        poppinsBoldBold = Typeface.create(poppinsBold, Typeface.BOLD);

    }

    /**
     * For example, MEDIUM_BOLD returns poppinsMediumBold, the bold style built from
     * poppins_medium.ttf; each null check throws with its label if that field were null.
     */
    public static Typeface getTypeface(FontStyle style) {
        Intrinsics.checkNotNullParameter(style, "style");
        Typeface typeface;
        switch(style) {
            case REGULAR:
                typeface = poppinsRegular;
                Intrinsics.checkNotNullExpressionValue(typeface, "poppins_regular");
                break;
            case REGULAR_BOLD:
                typeface = poppinsRegularBold;
                Intrinsics.checkNotNullExpressionValue(typeface, "poppins_regular_bold");
                break;
            case MEDIUM:
                typeface = poppinsMedium;
                Intrinsics.checkNotNullExpressionValue(typeface, "poppins_medium");
                break;
            case MEDIUM_BOLD:
                typeface = poppinsMediumBold;
                Intrinsics.checkNotNullExpressionValue(typeface, "poppins_medium_bold");
                break;
            case BOLD:
                typeface = poppinsBold;
                Intrinsics.checkNotNullExpressionValue(typeface, "poppins_bold");
                break;
            case BOLD_BOLD:
                typeface = poppinsBoldBold;
                Intrinsics.checkNotNullExpressionValue(typeface, "poppins_bold_bold");
                break;
            default:
                // Reached only for a constant that has no case above.
                throw new NoWhenBranchMatchedException();
        }
        return typeface;
    }
}
