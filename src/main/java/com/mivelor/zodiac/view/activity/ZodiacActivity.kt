/*
 * Shows the zodiac sign picker, used both on first launch and later to change the sign;
 * AppPrefs.isZodiacChosen decides which path applies. onResume finds the sign views by resource
 * names built from each ZodiacSign, sizes and spaces them, and wires every icon to selectZodiac.
 * selectZodiac maps the tapped view's tag to a sign. On the first choice it sets the flag, stores
 * the sign and opens MainActivity. Later, picking a different sign clears the api caches and posts
 * ZodiacChangedEvent. Until a sign is chosen, leaving needs two back presses within three seconds.
 */
package com.mivelor.zodiac.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.analytics.AppHelper
import app.analytics.ModuleImages
import app.event.ZodiacChangedEvent
import app.model.ZodiacSign
import app.prefs.AppPrefs
import app.prefs.UserPrefs
import app.ui.activity.HeaderActivity
import com.mivelor.zodiac.R
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.Executors

class ZodiacActivity : HeaderActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_zodiac)

        setHeaderTitleRes(R.string.label_select_zodiac_sign)

        configureHeaderButtons(AppPrefs.instance.isZodiacChosen, false)

        // Only before the first choice, a background task started on a new cached thread pool
        // fetches the personal title-bar image.
        if (!AppPrefs.instance.isZodiacChosen) {
            Executors.newCachedThreadPool().execute {
                ModuleImages.INSTANCE.downloadFile("titlebar_bg_personal.png", 2)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Ids are looked up by name, so a sign ARIES yields "zodiac_aries_name" and
        // "zodiac_aries_icon"; views that come back null are skipped instead of crashing.
        for (zodiac in ZodiacSign.values()) {
            val zodiacName = zodiac.name.lowercase()

            val nameView = findViewById<View>(
                AppHelper.instance.getResourceId("zodiac_" + zodiacName + "_name", "id")
            )
            nameView?.let {
                AppHelper.instance.setMargins(it, top = densityUnit * 4)
            }

            val iconView = findViewById<View>(
                AppHelper.instance.getResourceId("zodiac_" + zodiacName + "_icon", "id")
            )
            if (iconView != null) {
                AppHelper.instance.setSize(iconView, densityUnit * 56, densityUnit * 56)
                iconView.setOnClickListener { selectZodiac(iconView) }
            }
        }

        // Four rows, zodiac_row_1 to zodiac_row_4, each get a top margin of 24 density units.
        for (row in 1..4) {
            val rowView = findViewById<View>(
                AppHelper.instance.getResourceId("zodiac_row_$row", "id")
            )
            rowView?.let {
                AppHelper.instance.setMargins(it, top = densityUnit * 24)
            }
        }
    }

    fun selectZodiac(view: View) {
        // The icon's tag must hold a ZodiacSign name in any case; uppercasing makes "aries" match
        // ARIES. A missing or unmatched tag makes valueOf throw IllegalArgumentException.
        val zodiac = ZodiacSign.valueOf(view.tag.toString().uppercase())
        if (AppPrefs.instance.isZodiacChosen) {
            // Picking the sign already stored changes nothing and only closes the screen.
            if (zodiac != UserPrefs.zodiac) {
                UserPrefs.zodiac = zodiac
                // Caches are cleared before the event is posted, so subscribers that reload on it
                // do not read data cached for the previous sign.
                api.clearCaches()

                // Broadcast zodiac change event.
                EventBus.getDefault().post(ZodiacChangedEvent())
            }
        } else {
            AppPrefs.instance.isZodiacChosen = true

            UserPrefs.zodiac = zodiac
            // Initialization runs only once the api reports ready.
            if (api.ready) {
                AppHelper.instance.ensureInitialized()
            }
            startActivityThrottled(MainActivity::class.java)
        }

        // Both paths close this screen after a selection.
        navigateBack()
    }

    /**
     * super.onBackPressed is never called; every exit goes through navigateBack.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if (AppPrefs.instance.isZodiacChosen) {
            navigateBack()
        } else {
            // lastBackPressTime starts at 0, so the first press always shows the toast. Presses at
            // t and t+2000 exit, while a press at t+3500 shows the toast again and restarts the
            // window.
            if (System.currentTimeMillis() - lastBackPressTime > 3000) {
                Toast.makeText(
                    this,
                    getString(R.string.toast_double_press_to_exit),
                    Toast.LENGTH_SHORT
                ).show()
                lastBackPressTime = System.currentTimeMillis()
            } else {
                navigateBack()
            }
        }
    }

    private var lastBackPressTime: Long = 0
}
