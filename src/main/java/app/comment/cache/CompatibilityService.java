/*
 * Wraps compatibility lookups in a CompatibilityFetcher, which turns two zodiac strings into a GET
 * path with no parameters. It hands the success and failure callbacks to a new
 * CompatibilityResponseHandler for each request.
 */
package app.comment.cache;

import app.analytics.ApiClient;

import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.feature.Compatible;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CompatibilityService {
    
    public final CompatibilityFetcher requester = new CompatibilityFetcher();

    public final CompatibilityFetcher getRequester() {
        return this.requester;
    }

    public final class CompatibilityFetcher {
        public final void fetchCompatibility(String zodiac1, String zodiac2, Function1<? super Compatible, Unit> success, Function0<Unit> failure) {
            // The values are joined as given, so "aries" and "leo" give
            // "/compatibility/aries/leo".
            String path = "/compatibility/" + zodiac1 + "/" + zodiac2;
            ZodiacApp.Companion.getApiClient().get(path, java.util.Collections.emptyMap(), new CompatibilityResponseHandler(success, failure));
        }
        
        public CompatibilityFetcher() {}
    }
}
