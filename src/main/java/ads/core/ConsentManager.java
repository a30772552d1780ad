/*
 * Decides whether personalized ads are allowed. A stored consent answer wins, and then the stored
 * free-user flag decides. With no answer yet, the device's current UTC offset stands in for
 * location, and requestConsentUpdate asks the consent service for an answer.
 */
package ads.core;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;

import java.util.Date;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

public final class ConsentManager {
	public static final ConsentManager INSTANCE = new ConsentManager();

	public final void requestConsentUpdate(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		// The service is asked only while no answer is stored. Any stored value, even UNKNOWN,
		// stops further requests.
		if (ConsentPrefs.INSTANCE.getConsent() == null) {
			ConsentInformation information = ConsentInformation.getInstance(context);
			String[] publisherIds = new String[]{context.getString(ResourceIds.admob_publisher_id)};
			information.requestConsentInfoUpdate(publisherIds, (ConsentInfoUpdateListener)(new ConsentUpdateListener(information)));
		}
	}

	public final boolean isEuTimeZone() {
		TimeZone timeZone = TimeZone.getDefault();
		Date now = new Date();
		// current UTC offset in hours
		double offsetHours = (double)(timeZone.getOffset(now.getTime())) / DateUtils.HOUR_IN_MILLIS;
		// True for offsets from 0 to +3 hours inclusive, with daylight saving counted. UTC+1 gives
		// 1.0, which is true. UTC+5:30 gives 5.5 and UTC-5 gives -5.0, both false.
		return offsetHours >= 0.0D && offsetHours <= 3.0D;
	}

	public final boolean isPersonalizedAllowed() {
		return ConsentPrefs.INSTANCE.getConsent() != null ? ConsentPrefs.INSTANCE.isFreeUser() : !this.isEuTimeZone();
	}

	private ConsentManager() {
	}
}
