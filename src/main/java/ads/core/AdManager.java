/*
 * Central registry and setup for ads. Holders register under unique names and bring their queues
 * into an ordered set. initialize builds the Prefs store that the consent reads use, stores the
 * personalized flag and pushes it into every holder's disabled state, then asks for a consent
 * update and configures Mobile Ads. loadAll starts one load per queue that is not flagged
 * requested. clearAll drops ads, and reset drops ads and registrations. getInstance creates a
 * shared instance on first use.
 */
package ads.core;

import android.content.Context;
import android.os.Bundle;

import app.ads.nativead.AdTimer;
import app.ads.nativead.InterstitialAdTimer;
import app.ads.nativead.NativeAdSlot;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import com.pixplicity.easyprefs.library.Prefs;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AdManager {
    /**
     * initialize stores this flag. When it is true, every registered holder is disabled and
     * loadAll starts nothing.
     */
    public boolean personalized;
    /**
     * initialize sets this, and nothing here clears it, not even reset.
     */
    public boolean started;
    /**
     * The set keeps insertion order. registerHolder enforces unique names; the set itself does
     * not.
     */
    public final Set<AdHolder> holders = (Set)(new LinkedHashSet());
    /**
     * Each queue appears once even when several holders share it, so loadAll starts one load per
     * queue per call.
     */
    public final Set<AdQueue> queues = (Set)(new LinkedHashSet());
    /**
     * The shared manager, created on demand by getInstance or replaced by setInstance.
     */
    public static AdManager instance;
    public static final AdManager.Companion Companion = new AdManager.Companion((DefaultConstructorMarker)null);

    /**
     * This drops current and queued ads but keeps the registrations, so later getAd or loadAll
     * calls can refill them.
     */
    public final void clearAll() {
        Iterator iterator = holders.iterator();

        while(iterator.hasNext()) {
            AdHolder holder = (AdHolder)iterator.next();
            holder.clearAd();
        }

        iterator = queues.iterator();

        while(iterator.hasNext()) {
            AdQueue queue = (AdQueue)iterator.next();
            queue.clearAds();
        }

    }

    public final AdRequest createAdRequest() {
        Bundle extras = new Bundle();
        // "npa" = "1" asks AdMob for non-personalized ads
        extras.putString("npa", this.isPersonalizedAllowed() ? "0" : "1");
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        AdRequest request = builder.build();
        // This throws if build returned null. The message text only quotes the expression.
        Intrinsics.checkNotNullExpressionValue(request, "AdRequest.Builder()\n    \u2026ras)\n            .build()");
        return request;
    }

    /**
     * personalized is stored exactly as given. A true value disables every holder and stops
     * loadAll.
     */
    public final void initialize(Context context, boolean personalized) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.started = true;
        // The Prefs store is built before requestConsentUpdate, because that call reads the stored
        // consent through ConsentPrefs.
        Prefs.Builder builder = new Prefs.Builder();
        builder.setContext(context);
        builder.setMode(Context.MODE_PRIVATE);
        builder.setPrefsName(context.getPackageName());
        builder.setUseDefaultSharedPreference(true);
        builder.build();
        this.personalized = personalized;
        // Holders registered later get the same flag through registerHolder.
        Iterator iterator = holders.iterator();

        while(iterator.hasNext()) {
            AdHolder holder = (AdHolder) iterator.next();
            holder.setDisabled(personalized);
        }

        ConsentManager.INSTANCE.requestConsentUpdate(context);
        MobileAds.initialize(context);
        // Ads play at one percent of the app volume.
        MobileAds.setAppVolume(0.01F);
        // Devices with these ids receive test ads from Mobile Ads.
        List testDeviceIds = new ArrayList();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("71EC1A2B9137F893FF717216D80E49B0");
        testDeviceIds.add("8F51E1045F0D5573384F722D25F4D7C8");
        testDeviceIds.add("367EFED58286AE39A35DCDCC3416CE70");
        testDeviceIds.add("AAF2947DB7B729875FEF7032B3F58444");
        testDeviceIds.add("AB9808B54E4A1F84405E38031EF015B2");
        RequestConfiguration.Builder requestConfig = new RequestConfiguration.Builder();
        requestConfig.setTestDeviceIds(testDeviceIds);
        RequestConfiguration configuration = requestConfig.build();
        MobileAds.setRequestConfiguration(configuration);
    }

    public final boolean isPersonalized() {
        return this.personalized;
    }

    public final boolean isPersonalizedAllowed() {
        return ConsentManager.INSTANCE.isPersonalizedAllowed();
    }

    public final boolean isStarted() {
        return this.started;
    }

    /**
     * Each call adds one new ad to every queue whose requested flag is false, without checking how
     * many ads the queue already holds. With personalized set to true it does nothing.
     */
    public final void loadAll(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!personalized) {
            Iterator iterator = queues.iterator();

            while(true) {
                AdQueue queue;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    queue = (AdQueue)iterator.next();
                } while (queue.isRequested());

                AdType type = queue.getType();
                Object ad;
                switch(type) {
                    case NATIVE:
                        ad = new NativeAdSlot(queue.getId(), context, queue.getChoice());
                        break;
                    case INSERT:
                        ad = new InterstitialAdTimer(queue.getId(), context);
                        break;
                    default:
                        // This is reached only if AdType gains a constant that has no case here.
                        throw new NoWhenBranchMatchedException();
                }

                ((AdTimer)ad).setOnStart((Function0)queue.getOnAdRequestSend());
                ((AdTimer)ad).setOnStop((Function0)queue.getOnAdRequestFail());
                ((AdTimer)ad).setOnTick(new AdLoadListener(queue));
                ((AdTimer)ad).load();
                // The ad is queued once load has been called, so AdHolder.loadAd can later take
                // it.
                queue.addAd((AdTimer) ad);
            }
        }
    }

    /**
     * Throws IllegalArgumentException, before anything changes, if another holder already has the
     * same name. Otherwise it adds the holder and, if the queue is new, the holder's queue.
     */
    public final void registerHolder(AdHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Iterator iterator = holders.iterator();

        while(iterator.hasNext()) {
            AdHolder element = (AdHolder) iterator.next();
            if (Intrinsics.areEqual(element.getName(), holder.getName())) {
                String message = "holder name '" + holder.getName() + "' already registered!";
                throw new IllegalArgumentException(message.toString());
            }
        }

        // A holder registered after initialize takes the ads-off flag that initialize gave the others.
        holder.setDisabled(personalized);
        holders.add(holder);
        if (!queues.contains(holder.getQueue())) {
            queues.add(holder.getQueue());
        }

    }

    /**
     * Ads are cleared first, so each holder and queue is emptied before the sets forget them.
     * started and personalized stay as they were.
     */
    public final void reset() {
        clearAll();
        holders.clear();
        queues.clear();
    }

    public AdManager() {
    }

    public static final AdManager getInstance() {
        // Kotlin callers reach this one (AdManager.Companion names the nested class there), so it
        // creates the shared manager on first use as Companion.getInstance does.
        if (instance == null) instance = new AdManager();
        return instance;
    }

    /**
     * Passing null makes the next getInstance create a new manager.
     */
    public static final void setInstance(AdManager instance) {
        AdManager.instance = instance;
    }

    public AdManager(DefaultConstructorMarker constructorMarker) {
        this();
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * This goes through the static getInstance, which creates the manager on first use, so
         * both calls return the same shared manager.
         */
        public final AdManager getInstance() {
            if (AdManager.getInstance() == null) {
                AdManager.setInstance(new AdManager((DefaultConstructorMarker)null));
            }

            AdManager manager = AdManager.getInstance();
            Intrinsics.checkNotNull(manager);
            return manager;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
