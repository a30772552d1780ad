/*
 * Sends a content report to /report/submit as five string parameters and passes the outcome to
 * complete through ReportCallback, which posts true or false to the main handler.
 */
package app.comment.cache;

import app.model.ContentType;
import app.model.ReportReason;
import app.profile.UserProfile;

import com.mivelor.zodiac.ZodiacApp;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;
import java.util.Set;

public final class ReportSubmitter {
    public final void submit(String target, ContentType type, Set<? extends ReportReason> violations, String message, Function1<? super Boolean, Unit> complete) {
        Intrinsics.checkParameterIsNotNull(target, "target");
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(violations, "violations");
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(complete, "complete");
        String deviceId = UserProfile.INSTANCE.getDeviceId();
        // A missing device ID is sent as an empty string, so the request still goes out.
        if (deviceId == null) {
            deviceId = "";
        }
        // type is sent as the enum name, such as PHOTO, not its lower-case serialized form.
        // violations are joined by commas in the set's iteration order with no limit, so {SPAM,
        // DRUGS} gives "SPAM,DRUGS" and an empty set gives an empty string.
        Map params = MapsKt.mutableMapOf(TuplesKt.to("device_id", deviceId), TuplesKt.to("target", target), TuplesKt.to("type", type.name()), TuplesKt.to("violations", CollectionsKt.joinToString(violations, ",", "", "", -1, "...", null)), TuplesKt.to("message", message));

        ZodiacApp.Companion.getApiClient().post("/report/submit", params, new ReportCallback(complete));
    }
}
