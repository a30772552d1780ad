/*
 * Supplies the images of the fortune modules, preferring a local cache checked against fixed SHA-1
 * values and falling back to the image server. loadImage and loadBackground show a cached file
 * when its hash matches. Otherwise they load over the network through Glide or AppHelper and start
 * a background download that fills the cache for the next call. downloadFile, getCacheFile,
 * isCachedValid and computeSha1 form that cache. ModulePreloader fetches a whole module's list
 * with progress, and ImageStatus keeps per-module downloaded flags in preferences, which
 * isModuleReady reads.
 */
package app.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import app.config.AppConfig;
import app.glide.GlideApp;
import app.model.FortuneType;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;

import kotlin.collections.MapsKt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Holds no per-instance state; every method works on the shared cache directory under the app's
 * files dir.
 */
public final class ModuleImages
{
    /**
     * Instance used by the static helpers and by the task classes.
     */
    public static final ModuleImages INSTANCE = new ModuleImages();

    // SHA-1 of every module image, used to check that a cached copy is complete
    public static final Map<String, String> fileHashes = MapsKt.mapOf(
            kotlin.TuplesKt.to("compatible_holder_focused.gif", "2d33c3c851698cce025062a26d3c844587040622"),
            kotlin.TuplesKt.to("compatible_holder_freeze.png", "4e17c1774c280a915d034c3bac73ceae15722d62"),
            kotlin.TuplesKt.to("compatible_star_full.png", "c2e09523d8a10e1140a60354ec887879dd3dcfdf"),
            kotlin.TuplesKt.to("compatible_star_half.png", "e3b5ceba090892d2f15019e2f70f67d8aa4c9a91"),
            kotlin.TuplesKt.to("compatible_star_none.png", "d29b21640310cd737a02d675247d39673c53fe08"),
            kotlin.TuplesKt.to("compatible_vs_image.png", "635176c6d2c7a3bfdc7da4e7fc7e7189de9660f4"),
            kotlin.TuplesKt.to("fortune_cookie_bg.jpg", "5b660cb0a678de65a89020db7c37ee48e95c7558"),
            kotlin.TuplesKt.to("fortune_cookie_full.png", "388e3cb19fb93f94fb55dec673a8b3411771c4f4"),
            kotlin.TuplesKt.to("fortune_cookie_full_ad.png", "a6ec5aa725196b11d7fc989327810d56a46b678b"),
            kotlin.TuplesKt.to("fortune_cookie_left.png", "aa766719835646e0f35eb3ff77ac4e5650d3ac4d"),
            kotlin.TuplesKt.to("fortune_cookie_left_shadow.png", "302f0ae2a209b190c7d6fa003ee8b5d629141354"),
            kotlin.TuplesKt.to("fortune_cookie_paper.png", "e0be70d61086e265eefe1cee9f5f92cbd84ddddc"),
            kotlin.TuplesKt.to("fortune_cookie_piece_1.png", "a7502ad03edf9ce3122e1e993c0a0006ad0b72df"),
            kotlin.TuplesKt.to("fortune_cookie_piece_2.png", "ce0fad02051bd03452e9d24232947fba18aa1484"),
            kotlin.TuplesKt.to("fortune_cookie_piece_3.png", "3bc54b11592e4f33fa1445efa1795ab35a84ecb2"),
            kotlin.TuplesKt.to("fortune_cookie_piece_4.png", "e88537f9eaa51b3019b3c94b65571e2c354d5db3"),
            kotlin.TuplesKt.to("fortune_cookie_right.png", "89a6139f9ad9bd9aced81df3f6e36b2e5ecee94a"),
            kotlin.TuplesKt.to("fortune_cookie_right_shadow.png", "6c561eb3f251b9066c8bdad64fe6d02bd1a4bafb"),
            kotlin.TuplesKt.to("magic_ball_answer_1.png", "089648d507c294493cfeba63f47fd3607e4971c3"),
            kotlin.TuplesKt.to("magic_ball_answer_10.png", "0b590e28fda89b3f8d0ef0c6393ecef9964d9a27"),
            kotlin.TuplesKt.to("magic_ball_answer_11.png", "ca87d9d6988f3ce05eaf214e5cd4b9dc78109d40"),
            kotlin.TuplesKt.to("magic_ball_answer_12.png", "95d2fde7bf663b91cc5239e755efa5e74803a4be"),
            kotlin.TuplesKt.to("magic_ball_answer_13.png", "d20b090cef4b56db278388e135a5bd9fae9b4403"),
            kotlin.TuplesKt.to("magic_ball_answer_14.png", "10548d703161a5d3373aeea10b114c0c776e08f6"),
            kotlin.TuplesKt.to("magic_ball_answer_15.png", "b7a14101536ba1e4f01d668cb284aade867ca907"),
            kotlin.TuplesKt.to("magic_ball_answer_16.png", "63d919eb06eff594d28849920648dd971b835662"),
            kotlin.TuplesKt.to("magic_ball_answer_17.png", "8a0d610a9c6fc424a157688455173fcd68bfda2d"),
            kotlin.TuplesKt.to("magic_ball_answer_18.png", "d440eed6d191c179eade9dea6b014fc696f2f82a"),
            kotlin.TuplesKt.to("magic_ball_answer_19.png", "00fad7c80be2520748d377be2b2da1cd6afec80c"),
            kotlin.TuplesKt.to("magic_ball_answer_2.png", "2db8b06039d8f901185cfba865b72d099ce4bb10"),
            kotlin.TuplesKt.to("magic_ball_answer_3.png", "b28fef9af2260231d51fa765755b30a479b1cbb3"),
            kotlin.TuplesKt.to("magic_ball_answer_4.png", "6c42d7de4945422b7823edb2a29f702544f18743"),
            kotlin.TuplesKt.to("magic_ball_answer_5.png", "e365f65050e9b704dd84e1d46f546b1d8a1310bb"),
            kotlin.TuplesKt.to("magic_ball_answer_6.png", "e9a4fbd1b56601fce4b8aec50a11288998a84616"),
            kotlin.TuplesKt.to("magic_ball_answer_7.png", "a90c3596ec05596eb993bc88b0cbb546dce0e9fe"),
            kotlin.TuplesKt.to("magic_ball_answer_8.png", "fc2759fb43c803ce1eaa3486e96922a1876926ce"),
            kotlin.TuplesKt.to("magic_ball_answer_9.png", "c6c608d3f2559db8c5bb05ce0fcabf2f68cf9301"),
            kotlin.TuplesKt.to("magic_ball_back.jpg", "c4e1584a26f278f8560374d6852e3340b697f2b5"),
            kotlin.TuplesKt.to("magic_ball_front.jpg", "4ee14958546567d46be6b01725c00b7fe71865bc"),
            kotlin.TuplesKt.to("tarot_bg.png", "f49180c8554de9d4293ac9f13b5e61179c4de849"),
            kotlin.TuplesKt.to("tarot_bg_light.png", "2d6f055cef666a1b1cf79bb3192bab7c30533747"),
            kotlin.TuplesKt.to("tarot_card_1.jpg", "299d94d885824c5ed9160eefcf09bd5638f33620"),
            kotlin.TuplesKt.to("tarot_card_10.jpg", "0b8ef4a6c122f2060fdba234a35d901095f43c1c"),
            kotlin.TuplesKt.to("tarot_card_11.jpg", "6d0e34cdd4f9966d8a91557dfe56f5183b9e37eb"),
            kotlin.TuplesKt.to("tarot_card_12.jpg", "50010cee813a7dc320d33a28735809ed2b212b8e"),
            kotlin.TuplesKt.to("tarot_card_13.jpg", "875107f03f396de92e0088f4e958c2ab3e0919a2"),
            kotlin.TuplesKt.to("tarot_card_14.jpg", "ff895a6df1ce7c39345c2bfaaf44e379721fae67"),
            kotlin.TuplesKt.to("tarot_card_15.jpg", "226d4bdded9b9b4cdbb8da6ec3090a9b32227686"),
            kotlin.TuplesKt.to("tarot_card_16.jpg", "90505ca6f9e0b71fb189bf02b56ce77f9d830b88"),
            kotlin.TuplesKt.to("tarot_card_17.jpg", "69eed99a9f527f022bba553ce4c656fbff581629"),
            kotlin.TuplesKt.to("tarot_card_18.jpg", "e9be2342d7793a5bafe77430ef5f773a1c237d53"),
            kotlin.TuplesKt.to("tarot_card_19.jpg", "c769d1c08b06d3d8ef74af51728be640f18aa0b2"),
            kotlin.TuplesKt.to("tarot_card_2.jpg", "175702eb13ff47614cc8a1df69898770d329b05a"),
            kotlin.TuplesKt.to("tarot_card_20.jpg", "641e6860867e45d8e14838162867a522e1b312a6"),
            kotlin.TuplesKt.to("tarot_card_21.jpg", "0c3e89aaab33c1e70bda5e72585961982fc4dd5f"),
            kotlin.TuplesKt.to("tarot_card_22.jpg", "5c1f67e9d505e674597bdd99ad39f01337ba3068"),
            kotlin.TuplesKt.to("tarot_card_3.jpg", "6af158f10df063a2061a758889f5a6db4f9cfbc0"),
            kotlin.TuplesKt.to("tarot_card_4.jpg", "a617e3e302c778384d3112b0339a544b4135e051"),
            kotlin.TuplesKt.to("tarot_card_5.jpg", "5bfd9d5d67849ea58e1414c064443e44e7af2076"),
            kotlin.TuplesKt.to("tarot_card_6.jpg", "9cb92a49e69fe246f3c63a2e95f1723f8f5369ee"),
            kotlin.TuplesKt.to("tarot_card_7.jpg", "86e97133573486f40606dcd981ae0c95442ea003"),
            kotlin.TuplesKt.to("tarot_card_8.jpg", "73c780be9ff7470aa025bfa4d05951d169cf0f85"),
            kotlin.TuplesKt.to("tarot_card_9.jpg", "93b5489b4ac2b1f22f2c75e4474be2f0017286cb"),
            kotlin.TuplesKt.to("tarot_card_back.png", "7cbfc6b6aecfc8d96ea218232fd5bf13e7324d8c"),
            kotlin.TuplesKt.to("tarot_card_bg.png", "6714beafba3cf4341709bd7f0fd3aa8988547310"),
            kotlin.TuplesKt.to("wishv2_button_list.webp", "1ca9674777ae0eb82c18f52a06182d65f219b3ad"),
            kotlin.TuplesKt.to("wishv2_button_make_wish.webp", "97f6a3dca16ca874798ac6cb57cc2a2f2cec68bb"),
            kotlin.TuplesKt.to("wishv2_button_next.webp", "9c7d3d239105fdac1a54f608099026e00290a4d3"),
            kotlin.TuplesKt.to("wishv2_button_next_long.webp", "aae51a6d42805485835d71033adf7e8e1f59ec82"),
            kotlin.TuplesKt.to("wishv2_button_post.webp", "ff547b58fb440c20192ca0933cecf8f944edae44"),
            kotlin.TuplesKt.to("wishv2_button_post_long.webp", "e9e552c1b96e55db41ea5acfd29515ba11800d7d"),
            kotlin.TuplesKt.to("wishv2_coin_copper.png", "32be0358ef5a0f86c88348c63c641f966e655177"),
            kotlin.TuplesKt.to("wishv2_coin_copper_back.png", "4821fef7436be9df03027a1061e4abe9c6536550"),
            kotlin.TuplesKt.to("wishv2_coin_gold.png", "1bc6fafbd31b52382a99b8fdcbb0746e9174f953"),
            kotlin.TuplesKt.to("wishv2_coin_gold_back.png", "eb149c8b6c8ccc3a4bcb8e91dd992628861df41c"),
            kotlin.TuplesKt.to("wishv2_coin_silver.png", "5c2927d45ecb7db24d42ba5cd0e0754ba587b4b1"),
            kotlin.TuplesKt.to("wishv2_coin_silver_back.png", "fe8e11eb7db272fdd57a386454adbf590da8342b"),
            kotlin.TuplesKt.to("wishv2_crown.webp", "499274b39501dc4dc09eabc12c6bd9fc29dc19b8"),
            kotlin.TuplesKt.to("wishv2_empty.webp", "8dffaf66df196dbfc7b9cdd670fc5e8ce7b3f4f8"),
            kotlin.TuplesKt.to("wishv2_fountain_bg.webp", "a54d19d15618be5cd35712e2c467bf098119a0e8"),
            kotlin.TuplesKt.to("wishv2_full_bg.webp", "228e84fb9340dba9910aefb4f875ecc05711bb4a"),
            kotlin.TuplesKt.to("wishv2_p1_meteor_red.webp", "2c0000189572f6a98c12e4be8b0e57b9d77f6a8e"),
            kotlin.TuplesKt.to("wishv2_p1_moon.webp", "a5c76ce3139b35b9e1acc8d445cb11773f06f27c"),
            kotlin.TuplesKt.to("wishv2_p1_star_green.webp", "bfbe2372c3efc52fe8129fc1bdaf94458a0428d2"),
            kotlin.TuplesKt.to("wishv2_p1_star_red.webp", "c1de82fbec80190e56c34372c5df9445c126f10a"),
            kotlin.TuplesKt.to("wishv2_p1_star_rose.webp", "d98d518fc728e57663d17dfe75bec67f20f78fea"),
            kotlin.TuplesKt.to("wishv2_p2_airship.webp", "9efa83724af47a969c8ecd475b5602dbf546b5d7"),
            kotlin.TuplesKt.to("wishv2_p2_astronaut.webp", "ad973598871a1b95119738d27bcd734c77f70c60"),
            kotlin.TuplesKt.to("wishv2_p2_horoscope.webp", "ae4174a64377b1b5cbfb33b674c9d52180e8a035"),
            kotlin.TuplesKt.to("wishv2_p2_meteor_green.webp", "d1888f19b9f254ab8e3c1d15351e183501f28c76"),
            kotlin.TuplesKt.to("wishv2_p2_meteor_orange.webp", "648fe8fc9c1a1cd9853b70cb9a5c9d6865330324"),
            kotlin.TuplesKt.to("wishv2_p2_star_purple.webp", "fc2679232e73c8ba84e55cfc4491e5a57eff0edd"),
            kotlin.TuplesKt.to("wishv2_p3_airoplane.webp", "f69a974ebf8f732dda781fe7976cbc5a148f8359"),
            kotlin.TuplesKt.to("wishv2_p3_cloud_1.webp", "a4fbfd21b87052ccbf1df0dc62aa78b894cf9948"),
            kotlin.TuplesKt.to("wishv2_p3_cloud_2.webp", "36588caf98376180dd66daaddc556cdd8f9c65ec"),
            kotlin.TuplesKt.to("wishv2_p3_cloud_3.webp", "f2f45bfe4ee2a802f76aa80759913883b6652f86"),
            kotlin.TuplesKt.to("wishv2_p3_rocket.webp", "b19ce3e6532234abe3f32f1848f8ff9a80846c7e"),
            kotlin.TuplesKt.to("wishv2_p4_airball.webp", "b87c988051800758679d8630c92c375546b86bf3"),
            kotlin.TuplesKt.to("wishv2_p4_cloud_1.webp", "764e8c4945bd3d3c9f3d5c1eaf7f0fa9233c88fe"),
            kotlin.TuplesKt.to("wishv2_p4_cloud_2.webp", "75b3b941f12553b9c102ce7d506171b8eaa53d8e"),
            kotlin.TuplesKt.to("wishv2_p4_moon.webp", "d692ea86cf283668ac9b4f0cfee490bfa3c51a51"),
            kotlin.TuplesKt.to("wishv2_p5_cloud_1.webp", "f3848de2f836c763f921a968c8a9fdc97f7f1122"),
            kotlin.TuplesKt.to("wishv2_p5_cloud_2.webp", "3c87f829b97b2b70d88de1ee9e5c4fb311f1144a"),
            kotlin.TuplesKt.to("wishv2_p5_cloud_3.webp", "0013c21bf918dd0bb0afd199cde47203936b09ef"),
            kotlin.TuplesKt.to("wishv2_p5_cloud_4.webp", "658a8fd72d18ddcb520915b6d2a1b0636183a5ce"),
            kotlin.TuplesKt.to("wishv2_p5_cloud_5.webp", "6422453b58610155139cd2327123e585c041bb86"),
            kotlin.TuplesKt.to("wishv2_p5_cloud_6.webp", "edc5a1c1e4454cae3426594a0882122866585bd7"),
            kotlin.TuplesKt.to("wishv2_p5_cloud_7.webp", "1e398f54ebad42718bfe86de7ebf7615bfa35ddf"),
            kotlin.TuplesKt.to("wishv2_slide_arrow_large.webp", "8b477dc2d3ef12925367272701ef8a02f433360e"),
            kotlin.TuplesKt.to("wishv2_slide_arrow_small.webp", "245bee97c841d99aa362350fe8b70c584c1dbdc0"),
            kotlin.TuplesKt.to("titlebar_bg_personal.png", "5506a814ad6207d20f404e2c59975ecc7cd21366"));

    /**
     * Fills in defaults from a bit mask: bit 4 replaces the failure action with NoOpAction. The
     * marker argument is never read.
     */
    public static void loadImage$default(ModuleImages images, String filename, ImageView view, kotlin.jvm.functions.Function0 failure, int mask, Object marker) {
        if ((mask & 4) != 0) {
            // This runs before loadImage's null check, so a null failure with bit 4 set is
            // accepted.
            failure = NoOpAction.INSTANCE;
        }

        images.loadImage(filename, view, failure);
    }

    /**
     * The form the screens call, without a failure action.
     */
    public static void loadImage(String filename, ImageView view) {
        // Mask 4 makes the null failure argument harmless, because it is swapped for NoOpAction
        // first.
        loadImage$default(INSTANCE, filename, view, null, 4, null);
    }

    public static boolean downloadFile$default(ModuleImages images, String filename, int retries, int mask, Object marker) {
        // Bit 2 replaces retries with 2. Callers passing 0 with mask 2 therefore get three
        // attempts, at retries 2, 1 and 0, before -1 returns false.
        return images.downloadFile(filename, (mask & 2) != 0 ? 2 : retries);
    }

    /**
     * Answers from the stored preference flags only; the cache files themselves are not rehashed
     * here.
     */
    public final boolean isModuleReady(FortuneType module) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(module, "module");
        boolean ready;
        switch(module) {
            case TAROT:
                ready = ImageStatus.INSTANCE.isTarotDownloaded();
                break;
            case PALM:
                // PALM needs no downloaded images, so it always counts as ready.
                ready = true;
                break;
            case COMPATIBLE:
                ready = ImageStatus.INSTANCE.isCompatibleDownloaded();
                break;
            case MAGIC8:
                ready = ImageStatus.INSTANCE.isBallDownloaded();
                break;
            case COOKIE:
                ready = ImageStatus.INSTANCE.isCookieDownloaded();
                break;
            case WISHING:
                ready = ImageStatus.INSTANCE.isWishingDownloaded();
                break;
            default:
                // Any other module, such as ARTICLE, is rejected.
                throw new IllegalArgumentException("unknown module");
        }

        return ready;
    }

    /**
     * Sets a view's background to a module image, from the cache when valid and otherwise through
     * the helper.
     */
    public final void loadBackground(String filename, View view) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(filename, "filename");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        // The application context supplies the Resources used to wrap the bitmap.
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        // The cache check hashes the whole file on the calling thread on every call.
        if (this.isCachedValid(filename)) {
            File file = this.getCacheFile(filename);

            try {
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context, "context");
                Resources resources = context.getResources();
                // Per BitmapFactory, decodeFile returns null for an undecodable file. A large
                // image can throw OutOfMemoryError, which is logged and leaves the background as
                // it was.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                view.setBackground(new BitmapDrawable(resources, bitmap));
            } catch (OutOfMemoryError error) {
                AnalyticsLogger.INSTANCE.logThrowable(error);
            }
        } else {
            try {
                // Only the path under /images/module/ is passed here, whereas downloadFile builds
                // the full URL from AppConfig itself. Helper failures are logged, not rethrown.
                AppHelper.instance.loadBackgroundImage(view, "/images/module/" + filename);
            } catch (Exception ex) {
                AnalyticsLogger.INSTANCE.logThrowable(ex);
            }

            // Fills the cache in the background so that a later call takes the cached branch. A
            // new cached thread pool is created on each uncached call.
            Executors.newCachedThreadPool().execute(new PrefetchTask(filename));
        }

    }

    /**
     * Shows a module image in an ImageView. The caller's failure action can only be triggered on
     * the uncached, network path.
     */
    public final void loadImage(String filename, ImageView view, kotlin.jvm.functions.Function0<kotlin.Unit> failure) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(filename, "filename");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(failure, "failure");
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        // A valid cached file is shown directly, and failure is never called on this path.
        if (this.isCachedValid(filename)) {
            File file = this.getCacheFile(filename);
            // The match ignores case and has no dot, so "x.GIF" also goes through Glide as a GIF.
            // Every other name is decoded as a still bitmap.
            if (kotlin.text.StringsKt.endsWith(filename, "gif", true)) {
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(GlideApp.with(context).asGif().load(Uri.fromFile(file)).into(view),
                        "GlideApp.with(context).a\u2026              .into(view)");
            } else {
                try {
                    // An OutOfMemoryError while decoding is logged, and the view keeps its
                    // previous image.
                    view.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                } catch (OutOfMemoryError error) {
                    AnalyticsLogger.INSTANCE.logThrowable(error);
                }
            }
        } else {
            if (kotlin.text.StringsKt.endsWith(filename, "gif", true)) {
                // The URL is the configured image base plus /images/module/ plus the name.
                // ImageLoadListener posts failure to the main handler if this request fails.
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(GlideApp.with(context).asGif().load(AppConfig.INSTANCE.getImageUrl() + "/images/module/" + filename)
                        .listener(new ImageLoadListener(failure)).into(view), "GlideApp.with(context).a\u2026              .into(view)");
            } else {
                try {
                    AppHelper helper = AppHelper.instance;
                    // NoOpAction and a LoadFailureCallback wrapping failure go to the helper, so
                    // the caller's failure action is again posted to the main handler rather than
                    // run directly.
                    helper.loadImage(view, "/images/module/" + filename, NoOpAction.INSTANCE, new LoadFailureCallback(failure));
                } catch (Exception ex) {
                    AnalyticsLogger.INSTANCE.logThrowable(ex);
                }
            }

            // This is the same background cache fill as loadBackground, through PrefetchRetryTask
            // with the default of three attempts.
            Executors.newCachedThreadPool().execute(new PrefetchRetryTask(filename));
        }

    }

    /**
     * Hashes a file in 1 KB chunks and returns the digest as lowercase hex, which is 40 characters
     * for SHA-1.
     */
    public final String computeSha1(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // The stream is closed only once the last chunk has been read.
        InputStream stream = new BufferedInputStream(new FileInputStream(file));
        byte[] buffer = new byte[1024];
        int read = stream.read(buffer);

        while(true) {
            // read returns -1 at end of file, and only then is the digest finished and formatted.
            if (read == -1) {
                stream.close();
                Formatter formatter = new Formatter();
                byte[] hash = digest.digest();
                int length = hash.length;

                for(int position = 0; position < length; ++position) {
                    // Each byte becomes two hex digits. A negative byte such as -1 is printed as
                    // "ff", with no sign.
                    formatter.format("%02x", Byte.valueOf(hash[position]));
                }

                String result = formatter.toString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "formatter.toString()");
                formatter.close();
                return result;
            }

            // Only the bytes actually read are added, since the last chunk is usually shorter than
            // the buffer.
            digest.update(buffer, 0, read);
            read = stream.read(buffer);
        }
    }

    // Downloads into the cache, retrying until the stored hash matches or no retries are left
    public final boolean downloadFile(String filename, int retries) {
        // Returns true only when the written file matches its fileHashes entry. Each retry is a
        // recursive call with retries - 1, so a starting value of 2 allows three attempts.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(filename, "filename");

        // A negative count means every attempt has been used.
        if (retries < 0) {
            return false;
        } else {
            try {
                // Full URL: the configured image base, then /images/module/, then the file name.
                URL url = new URL(AppConfig.INSTANCE.getImageUrl() + "/images/module/" + filename);
                InputStream input = url.openStream();
                Throwable inputError = null;

                boolean result;
                try {
                    File file = INSTANCE.getCacheFile(filename);
                    // Any previous copy is removed before the new bytes are written.
                    file.delete();
                    FileOutputStream output = new FileOutputStream(file);
                    Throwable outputError = null;

                    try {
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(input, "input");
                        // Streams the response straight into the cache file through an 8 KB
                        // buffer.
                        kotlin.io.ByteStreamsKt.copyTo(input, output, 8 * 1024);
                        // The new file is checked against its stored hash. A name with no
                        // fileHashes entry can never pass, so it is downloaded again until retries
                        // run out and false is returned.
                        result = INSTANCE.isCachedValid(filename);
                        if (!result) {
                            result = INSTANCE.downloadFile(filename, retries - 1);
                        } else {
                            result = true;
                        }
                    } catch (Throwable error) {
                        outputError = error;
                        throw error;
                    } finally {
                        // Both streams are closed on every path, and the first error is the one
                        // rethrown.
                        kotlin.io.CloseableKt.closeFinally(output, outputError);
                    }
                } catch (Throwable error) {
                    inputError = error;
                    throw error;
                } finally {
                    kotlin.io.CloseableKt.closeFinally(input, inputError);
                }

                // True here always comes from a matching hash, either in this attempt or in a
                // deeper retry.
                return result;
            } catch (Exception ex) {
                // Any failure to open, copy or close, whether network or disk, also uses up one
                // attempt and tries again.
                return downloadFile(filename, retries - 1);
            }
        }
    }

    public final File getCacheFile(String filename) {
        // Every cached image lives flat in files/module/ under its own name. The folder is created
        // on the first lookup if missing.
        File directory = new File(ZodiacApp.Companion.getInstance().getFilesDir(), "module/");
        if (!directory.exists()) {
            directory.mkdir();
        }

        return new File(directory, filename);
    }

    /**
     * True only when the file exists, its name is listed in fileHashes, and its SHA-1 equals the
     * listed value.
     */
    public final boolean isCachedValid(String filename) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(filename, "filename");
        File file = this.getCacheFile(filename);
        // A missing file is reported without any hashing.
        if (!file.exists()) {
            return false;
        } else {
            boolean valid = false;

            try {
                // A name missing from fileHashes is never valid, even when the file is present.
                if (fileHashes.containsKey(filename)
                        && kotlin.jvm.internal.Intrinsics.areEqual(this.computeSha1(file), MapsKt.getValue(fileHashes, filename))) {
                    valid = true;
                }
            } catch (Exception ex) {
                // Read or digest errors are logged and treated as not cached.
                AnalyticsLogger.INSTANCE.logThrowable(ex);
            }

            // False covers three cases: the file is absent, the hash mismatches, or an error
            // occurred.
            return valid;
        }
    }

    /**
     * Preloads all images of currentModule on a worker thread. cancelled and currentModule are
     * static fields that PreloadStep reads.
     */
    public static final class ModulePreloader {
        /**
         * Set by cancel and cleared by preloadAll. PreloadStep checks it before each image.
         */
        public static boolean cancelled;
        public static final ModulePreloader INSTANCE = new ModulePreloader();
        // Byte size of every module image, used to weight the download progress
        public static final Map<String, Integer> fileSizes = MapsKt.mapOf(
                kotlin.TuplesKt.to("compatible_holder_focused.gif", 91872),
                kotlin.TuplesKt.to("compatible_holder_freeze.png", 3408),
                kotlin.TuplesKt.to("compatible_star_full.png", 615),
                kotlin.TuplesKt.to("compatible_star_half.png", 613),
                kotlin.TuplesKt.to("compatible_star_none.png", 558),
                kotlin.TuplesKt.to("compatible_vs_image.png", 9462),
                kotlin.TuplesKt.to("fortune_cookie_bg.jpg", 39462),
                kotlin.TuplesKt.to("fortune_cookie_full.png", 99096),
                kotlin.TuplesKt.to("fortune_cookie_full_ad.png", 100145),
                kotlin.TuplesKt.to("fortune_cookie_left.png", 56731),
                kotlin.TuplesKt.to("fortune_cookie_left_shadow.png", 69329),
                kotlin.TuplesKt.to("fortune_cookie_paper.png", 84748),
                kotlin.TuplesKt.to("fortune_cookie_piece_1.png", 1700),
                kotlin.TuplesKt.to("fortune_cookie_piece_2.png", 1796),
                kotlin.TuplesKt.to("fortune_cookie_piece_3.png", 2810),
                kotlin.TuplesKt.to("fortune_cookie_piece_4.png", 2687),
                kotlin.TuplesKt.to("fortune_cookie_right.png", 50912),
                kotlin.TuplesKt.to("fortune_cookie_right_shadow.png", 66028),
                kotlin.TuplesKt.to("magic_ball_answer_1.png", 10838),
                kotlin.TuplesKt.to("magic_ball_answer_10.png", 11973),
                kotlin.TuplesKt.to("magic_ball_answer_11.png", 5677),
                kotlin.TuplesKt.to("magic_ball_answer_12.png", 6447),
                kotlin.TuplesKt.to("magic_ball_answer_13.png", 8295),
                kotlin.TuplesKt.to("magic_ball_answer_14.png", 10439),
                kotlin.TuplesKt.to("magic_ball_answer_15.png", 11678),
                kotlin.TuplesKt.to("magic_ball_answer_16.png", 9174),
                kotlin.TuplesKt.to("magic_ball_answer_17.png", 12234),
                kotlin.TuplesKt.to("magic_ball_answer_18.png", 9541),
                kotlin.TuplesKt.to("magic_ball_answer_19.png", 9442),
                kotlin.TuplesKt.to("magic_ball_answer_2.png", 10356),
                kotlin.TuplesKt.to("magic_ball_answer_3.png", 10845),
                kotlin.TuplesKt.to("magic_ball_answer_4.png", 9370),
                kotlin.TuplesKt.to("magic_ball_answer_5.png", 10264),
                kotlin.TuplesKt.to("magic_ball_answer_6.png", 11548),
                kotlin.TuplesKt.to("magic_ball_answer_7.png", 11397),
                kotlin.TuplesKt.to("magic_ball_answer_8.png", 10282),
                kotlin.TuplesKt.to("magic_ball_answer_9.png", 7500),
                kotlin.TuplesKt.to("magic_ball_back.jpg", 36019),
                kotlin.TuplesKt.to("magic_ball_front.jpg", 29862),
                kotlin.TuplesKt.to("tarot_bg.png", 133546),
                kotlin.TuplesKt.to("tarot_bg_light.png", 48014),
                kotlin.TuplesKt.to("tarot_card_1.jpg", 73159),
                kotlin.TuplesKt.to("tarot_card_10.jpg", 65477),
                kotlin.TuplesKt.to("tarot_card_11.jpg", 88131),
                kotlin.TuplesKt.to("tarot_card_12.jpg", 64039),
                kotlin.TuplesKt.to("tarot_card_13.jpg", 81071),
                kotlin.TuplesKt.to("tarot_card_14.jpg", 84002),
                kotlin.TuplesKt.to("tarot_card_15.jpg", 77043),
                kotlin.TuplesKt.to("tarot_card_16.jpg", 72840),
                kotlin.TuplesKt.to("tarot_card_17.jpg", 75851),
                kotlin.TuplesKt.to("tarot_card_18.jpg", 82481),
                kotlin.TuplesKt.to("tarot_card_19.jpg", 88031),
                kotlin.TuplesKt.to("tarot_card_2.jpg", 80593),
                kotlin.TuplesKt.to("tarot_card_20.jpg", 87787),
                kotlin.TuplesKt.to("tarot_card_21.jpg", 91690),
                kotlin.TuplesKt.to("tarot_card_22.jpg", 76146),
                kotlin.TuplesKt.to("tarot_card_3.jpg", 83621),
                kotlin.TuplesKt.to("tarot_card_4.jpg", 98367),
                kotlin.TuplesKt.to("tarot_card_5.jpg", 91171),
                kotlin.TuplesKt.to("tarot_card_6.jpg", 97403),
                kotlin.TuplesKt.to("tarot_card_7.jpg", 92053),
                kotlin.TuplesKt.to("tarot_card_8.jpg", 88034),
                kotlin.TuplesKt.to("tarot_card_9.jpg", 83674),
                kotlin.TuplesKt.to("tarot_card_back.png", 36579),
                kotlin.TuplesKt.to("tarot_card_bg.png", 2682),
                kotlin.TuplesKt.to("wishv2_button_list.webp", 2668),
                kotlin.TuplesKt.to("wishv2_button_make_wish.webp", 5946),
                kotlin.TuplesKt.to("wishv2_button_next.webp", 2586),
                kotlin.TuplesKt.to("wishv2_button_next_long.webp", 4120),
                kotlin.TuplesKt.to("wishv2_button_post.webp", 3296),
                kotlin.TuplesKt.to("wishv2_button_post_long.webp", 3728),
                kotlin.TuplesKt.to("wishv2_coin_copper.png", 2223),
                kotlin.TuplesKt.to("wishv2_coin_copper_back.png", 1942),
                kotlin.TuplesKt.to("wishv2_coin_gold.png", 2186),
                kotlin.TuplesKt.to("wishv2_coin_gold_back.png", 1944),
                kotlin.TuplesKt.to("wishv2_coin_silver.png", 2335),
                kotlin.TuplesKt.to("wishv2_coin_silver_back.png", 2034),
                kotlin.TuplesKt.to("wishv2_crown.webp", 2008),
                kotlin.TuplesKt.to("wishv2_empty.webp", 8418),
                kotlin.TuplesKt.to("wishv2_fountain_bg.webp", 109070),
                kotlin.TuplesKt.to("wishv2_full_bg.webp", 1351060),
                kotlin.TuplesKt.to("wishv2_p1_meteor_red.webp", 8102),
                kotlin.TuplesKt.to("wishv2_p1_moon.webp", 11160),
                kotlin.TuplesKt.to("wishv2_p1_star_green.webp", 106444),
                kotlin.TuplesKt.to("wishv2_p1_star_red.webp", 52660),
                kotlin.TuplesKt.to("wishv2_p1_star_rose.webp", 43674),
                kotlin.TuplesKt.to("wishv2_p2_airship.webp", 51118),
                kotlin.TuplesKt.to("wishv2_p2_astronaut.webp", 28410),
                kotlin.TuplesKt.to("wishv2_p2_horoscope.webp", 230812),
                kotlin.TuplesKt.to("wishv2_p2_meteor_green.webp", 12748),
                kotlin.TuplesKt.to("wishv2_p2_meteor_orange.webp", 8544),
                kotlin.TuplesKt.to("wishv2_p2_star_purple.webp", 25368),
                kotlin.TuplesKt.to("wishv2_p3_airoplane.webp", 20604),
                kotlin.TuplesKt.to("wishv2_p3_cloud_1.webp", 86946),
                kotlin.TuplesKt.to("wishv2_p3_cloud_2.webp", 122510),
                kotlin.TuplesKt.to("wishv2_p3_cloud_3.webp", 53496),
                kotlin.TuplesKt.to("wishv2_p3_rocket.webp", 131184),
                kotlin.TuplesKt.to("wishv2_p4_airball.webp", 130980),
                kotlin.TuplesKt.to("wishv2_p4_cloud_1.webp", 122898),
                kotlin.TuplesKt.to("wishv2_p4_cloud_2.webp", 111528),
                kotlin.TuplesKt.to("wishv2_p4_moon.webp", 39886),
                kotlin.TuplesKt.to("wishv2_p5_cloud_1.webp", 2546),
                kotlin.TuplesKt.to("wishv2_p5_cloud_2.webp", 5264),
                kotlin.TuplesKt.to("wishv2_p5_cloud_3.webp", 1412),
                kotlin.TuplesKt.to("wishv2_p5_cloud_4.webp", 2530),
                kotlin.TuplesKt.to("wishv2_p5_cloud_5.webp", 2534),
                kotlin.TuplesKt.to("wishv2_p5_cloud_6.webp", 73726),
                kotlin.TuplesKt.to("wishv2_p5_cloud_7.webp", 55240),
                kotlin.TuplesKt.to("wishv2_slide_arrow_large.webp", 8482),
                kotlin.TuplesKt.to("wishv2_slide_arrow_small.webp", 6716),
                kotlin.TuplesKt.to("titlebar_bg_personal.png", 98917));
        /**
         * The module whose list getModuleImages and totalSize use; TAROT until set.
         */
        public static FortuneType currentModule = FortuneType.TAROT;

        /**
         * Static accessors through which PreloadStep reads cancelled, fileSizes and the image
         * list.
         */
        public static final boolean access$getCancelled$p(ModulePreloader preloader) {
            return cancelled;
        }

        public static final Map access$getFileSizes$p(ModulePreloader preloader) {
            return fileSizes;
        }

        public static final String[] access$getModuleImages(ModulePreloader preloader) {
            return preloader.getModuleImages();
        }

        public final void cancel() {
            // Takes effect only before the next image, so a download already under way still
            // finishes.
            cancelled = true;
        }

        /**
         * Starts a PreloadStep for currentModule on a new thread pool and returns at once.
         * progress, success and failure arrive later through the main handler.
         */
        public final void preloadAll(
                kotlin.jvm.functions.Function1<? super Float, kotlin.Unit> progress,
                kotlin.jvm.functions.Function0<kotlin.Unit> success,
                kotlin.jvm.functions.Function0<kotlin.Unit> failure
        ) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(progress, "progress");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(success, "success");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(failure, "failure");
            // Cleared first so that an earlier cancel does not stop this new run.
            cancelled = false;
            Executors.newCachedThreadPool().execute(new PreloadStep(success, progress, failure));
        }

        public final FortuneType getCurrentModule() {
            return currentModule;
        }

        /**
         * Reads the file-name list for currentModule from string-array resources.
         */
        public final String[] getModuleImages() {
            Resources resources = ZodiacApp.Companion.getInstance().getResources();
            int arrayId;
            switch(currentModule) {
                case TAROT:
                    arrayId = R.array.module_images_tarot;
                    break;
                case PALM:
                    arrayId = R.array.module_images_palm;
                    break;
                case COMPATIBLE:
                    arrayId = R.array.module_images_compatible;
                    break;
                case MAGIC8:
                    arrayId = R.array.module_images_ball;
                    break;
                case COOKIE:
                    arrayId = R.array.module_images_cookie;
                    break;
                case WISHING:
                    arrayId = R.array.module_images_wishing;
                    break;
                // ARTICLE has no image list, so asking for it throws IllegalArgumentException.
                case ARTICLE:
                    throw new IllegalArgumentException("unknown module");
                default:
                    throw new kotlin.NoWhenBranchMatchedException();
            }
            // The order of this array is the order in which PreloadStep fetches and weights the
            // images.
            String[] stringArray = resources.getStringArray(arrayId);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(stringArray, "ZodiacApp.instance.resou\u2026known module\")\n        })");
            return stringArray;
        }

        /**
         * Set this before preloadAll or totalSize; PreloadStep reads it once when it starts.
         */
        public final void setCurrentModule(FortuneType module) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(module, "<set-?>");
            currentModule = module;
        }

        /**
         * Sums the byte sizes of the images that are not yet validly cached, which is what a
         * preload still has to fetch. Example: two images of 100 and 300 bytes, with the first
         * cached, give 300.
         */
        public final int totalSize() {
            String[] images = this.getModuleImages();
            int total = 0;

            for (String filename : images) {
                ModuleImages moduleImages = ModuleImages.INSTANCE;
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(filename, "filename");
                // Each cached file is hashed, so this reads the whole cached module from disk.
                if (!moduleImages.isCachedValid(filename)) {
                    Integer size = fileSizes.get(filename);
                    // Names missing from fileSizes add nothing to the total.
                    if (size != null) {
                        total += size;
                    }
                }
            }

            return total;
        }
    }

    /**
     * Per-module downloaded flags kept in preferences, each false until set.
     */
    public static final class ImageStatus {
        public static final ImageStatus INSTANCE = new ImageStatus();

        /**
         * Each getter reads its own key with false as the default, and the matching setter writes
         * the same key.
         */
        public final boolean isBallDownloaded() {
            return com.pixplicity.easyprefs.library.Prefs.getBoolean("image_status_ball", false);
        }

        public final boolean isCompatibleDownloaded() {
            return com.pixplicity.easyprefs.library.Prefs.getBoolean("image_status_compatible", false);
        }

        public final boolean isCookieDownloaded() {
            return com.pixplicity.easyprefs.library.Prefs.getBoolean("image_status_cookie", false);
        }

        public final boolean isTarotDownloaded() {
            return com.pixplicity.easyprefs.library.Prefs.getBoolean("image_status_tarot", false);
        }

        public final boolean isWishingDownloaded() {
            return com.pixplicity.easyprefs.library.Prefs.getBoolean("image_status_wishing", false);
        }

        /**
         * PreloadStep sets this to true once every magic-ball image is cached.
         */
        public final void setBallDownloaded(boolean downloaded) {
            com.pixplicity.easyprefs.library.Prefs.putBoolean("image_status_ball", downloaded);
        }

        public final void setCompatibleDownloaded(boolean downloaded) {
            com.pixplicity.easyprefs.library.Prefs.putBoolean("image_status_compatible", downloaded);
        }

        public final void setCookieDownloaded(boolean downloaded) {
            com.pixplicity.easyprefs.library.Prefs.putBoolean("image_status_cookie", downloaded);
        }

        public final void setTarotDownloaded(boolean downloaded) {
            com.pixplicity.easyprefs.library.Prefs.putBoolean("image_status_tarot", downloaded);
        }

        public final void setWishingDownloaded(boolean downloaded) {
            com.pixplicity.easyprefs.library.Prefs.putBoolean("image_status_wishing", downloaded);
        }
    }
}
