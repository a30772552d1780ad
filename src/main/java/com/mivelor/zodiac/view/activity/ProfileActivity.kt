/*
 * Shows the user's profile (avatar, name, gender, birthday and Facebook login state) and lets the
 * user edit it, writing each change to UserProfile and then re-reading it to refresh the labels.
 * Two flags track the inline name editor and the overlay gender dialog. navigateBack closes either
 * one before leaving, and most actions call saveName first so that a pending name edit is
 * committed before anything else opens. The gender dialog is an overlay inside the layout, and its
 * position follows keyboard visibility through a KeyboardObserver. An avatar is picked with the
 * system image picker, and onActivityResult passes the chosen URI to ImageCropActivity.
 */
package com.mivelor.zodiac.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Toast

import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.mivelor.zodiac.R
import com.mivelor.zodiac.view.custom.ImeDetectiveEditText
import com.mivelor.zodiac.view.custom.typeface.RegularTextView

import de.hdodenhof.circleimageview.CircleImageView

import app.config.ViewIds
import app.config.fadeIn
import app.config.fadeOut
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.model.Gender
import app.profile.UserProfile
import app.ui.activity.HeaderActivity
import app.ui.events.FacebookLoginCallback
import app.ui.events.KeyboardObserver
import app.report.DatePickerView
import app.typography.FontManager

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * This is the Activity for editing the user's personal profile.
 * The user can change their avatar, nickname, gender, and birthday on this screen.
 */
class ProfileActivity : HeaderActivity() {

    /**
     * True from openNameEdit until saveName. Both methods check it, so repeated calls do nothing,
     * and navigateBack commits the name instead of leaving while it is set.
     */
    private var isEditingName = false
    /**
     * Set by showGenderDialog and cleared by hideGenderDialog, so that navigateBack closes the
     * dialog before it closes the activity.
     */
    private var isGenderDialogOpen = false
    /**
     * Receives every activity result that has non-null data in onActivityResult, which lets the
     * Facebook login callback registered in refreshLoginState fire.
     */
    private val callbackManager = CallbackManager.Factory.create()

    // Saves the gender chosen in the gender dialog
    private inner class GenderSaveAction {
        // Male and female taps store the gender before calling this, so only the custom branch
        // stores text here. Custom text that is empty or only whitespace shows a toast and
        // returns, leaving the dialog open and nothing saved. Otherwise the trimmed text is
        // stored, and then the labels, hint and avatar are refreshed and the dialog is closed.
        fun execute() {
            val isManualInput = findViewById<RadioButton>(ViewIds.profile_radio_custom).isChecked
            if (isManualInput) {
                val manualInput = findViewById<ImeDetectiveEditText>(ViewIds.profile_gender_input).text
                if (manualInput.isNullOrEmpty() || manualInput.isBlank()) {
                    Toast.makeText(this@ProfileActivity, getString(R.string.toast_gender_must_not_empty), Toast.LENGTH_SHORT).show()
                    return
                }
                UserProfile.setCustomGender(manualInput.toString().trim())
            }

            // Refresh the profile views after a short delay
            AppHelper.runDelayed(300) {
                refreshGenderText()
                refreshCompleteHint()

                val avatarView = findViewById<CircleImageView>(ViewIds.profile_avatar_icon)
                UserProfile.loadAvatar(avatarView)
                hideGenderDialog()
            }
        }
    }

    // Custom listener class that inherits from KeyboardObserver
    private val genderDialogListener = object : KeyboardObserver()
    {
        // The callback fires for any keyboard, including the name editor's, so the dialog is moved
        // even while it is hidden. Each branch removes the opposite rule before adding its own,
        // because RelativeLayout would otherwise keep both the centering and the top-alignment
        // rules.
        override fun onKeyboardVisibilityChanged(active: Boolean)
        {
            if (active) {
                // Keyboard opened: Anchor to top with standard toolbar offset
                var layoutParams = findViewById<LinearLayout>(ViewIds.profile_gender_dialog).layoutParams as RelativeLayout.LayoutParams
                layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)

                // Assigning the params back makes the view request a new layout, so the changed
                // rules take effect.
                findViewById<LinearLayout>(ViewIds.profile_gender_dialog).layoutParams = layoutParams
                val toolbarOffset = resources.getDimension(R.dimen.toolbar_height).toInt()
                // The top margin of one toolbar height keeps the top-aligned dialog below the
                // header instead of under it.
                AppHelper.setMargins(findViewById<LinearLayout>(ViewIds.profile_gender_dialog), top = toolbarOffset)
            }
            else
            {
                // Keyboard closed: Return to center alignment
                var layoutParams = findViewById<LinearLayout>(ViewIds.profile_gender_dialog).layoutParams as RelativeLayout.LayoutParams
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)

                findViewById<LinearLayout>(ViewIds.profile_gender_dialog).layoutParams = layoutParams
                // The margin is reset to 0 so the centered dialog is not pushed down by the offset
                // set while the keyboard was open.
                AppHelper.setMargins(findViewById<LinearLayout>(ViewIds.profile_gender_dialog), top = 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setHeaderTitleRes(R.string.label_personal_profile)

        // Setup view offsets
        val height = (statusBarHeight + resources.getDimension(R.dimen.toolbar_height)).toInt()
        AppHelper.setMargins(findViewById<LinearLayout>(ViewIds.profile_complete_hint), top = height)

        // Basic Click Listeners
        findViewById<RelativeLayout>(ViewIds.profile_avatar_layout)
            .setOnClickListener { pickAvatar() }
        findViewById<RelativeLayout>(ViewIds.profile_name)
            .setOnClickListener { openNameEdit() }
        findViewById<LinearLayout>(ViewIds.profile_gender)
            .setOnClickListener { showGenderDialog() }
        findViewById<LinearLayout>(ViewIds.profile_birthday)
            .setOnClickListener { openBirthdayPicker() }

        // The name field takes plain text and capitalizes the first letter of each word.
        findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS

        // Besides choosing the login or logout layout, this sets the row heights and fills the
        // name, gender and birthday labels. It is the screen's first fill, and through
        // refreshGenderText it also wires the gender dialog.
        refreshLoginState()

        // Watch keyboard visibility on the root view
        genderDialogListener.observe(findViewById<RelativeLayout>(ViewIds.profile_root_view))
    }

    override fun onResume() {
        super.onResume()
        // Start editing the name when an enter mode is given
        val enterMode = intent?.getStringExtra("enter_mode")
        // Any non-null value of the extra opens the editor. The extra stays on the intent, so each
        // resume repeats this, and openNameEdit's guard keeps a second call from opening it again.
        if (enterMode != null) {
            AppHelper.runDelayed(300) { openNameEdit() }
        }

        // Load avatar and Refresh UI states on resume
        hideViews(findViewById<ImageView>(ViewIds.profile_avatar_edit))
        showViews(findViewById<LinearLayout>(ViewIds.profile_avatar_loading))
        val avatarView = findViewById<CircleImageView>(ViewIds.profile_avatar_icon)
        UserProfile.loadAvatar(avatarView) {
            showViews(findViewById<ImageView>(ViewIds.profile_avatar_edit))
            hideViews(findViewById<LinearLayout>(ViewIds.profile_avatar_loading))
        }
    }

    /**
     * The order matters: an open name edit is saved first, then an open gender dialog is closed,
     * and only when neither is open does the screen go back.
     */
    override fun navigateBack() {
        if (isEditingName) {
            saveName()
        } else if (isGenderDialogOpen) {
            hideGenderDialog()
        } else {
            super.navigateBack()
        }
    }

    /**
     * When data is null, neither the Facebook callback manager nor the crop step runs, but super
     * is still called in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        data?.let {
            callbackManager.onActivityResult(requestCode, resultCode, data)
            // 9527 is the request code that pickAvatar passes. Only a successful pick opens the
            // crop screen, with the picked URI under "arg_image_uri".
            if (requestCode == 9527 && resultCode == Activity.RESULT_OK) {
                val bundle = Bundle()
                bundle.putParcelable("arg_image_uri", it.data)
                startActivityWithParams(ImageCropActivity::class.java, bundle)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Chooses between the logout and login layouts from UserProfile.isFacebookLoggedIn and wires
     * the matching button. It calls itself again after logout or a successful login, so each pass
     * replaces the listeners. The lines after the branches resize the three rows and reload every
     * label.
     */
    private fun refreshLoginState() {
        val instance = LoginManager.getInstance()

        if (UserProfile.isFacebookLoggedIn()) {
            findViewById<RelativeLayout>(ViewIds.profile_login_layout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.profile_logout_layout).visibility = View.VISIBLE

            val logoutView = findViewById<LinearLayout>(ViewIds.profile_logout_button)
            logoutView.setOnClickListener {
                // The listener removes itself on the first tap, so further taps during the
                // 1-second spinner cannot start another logout. The refreshLoginState call below
                // installs a fresh one.
                logoutView.setOnClickListener(null)

                val spinner = findViewById<ImageView>(ViewIds.profile_logout_spinner)
                spinner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely))
                spinner.visibility = View.VISIBLE

                AppHelper.runDelayed(1000) {
                    spinner.clearAnimation()
                    spinner.visibility = View.INVISIBLE

                    instance.logOut()
                    // Logging out of Facebook also clears the stored profile, so the avatar and
                    // labels are reloaded right after.
                    UserProfile.resetProfile()

                    refreshLoginState()
                    val avatarView = findViewById<CircleImageView>(ViewIds.profile_avatar_icon)
                    UserProfile.loadAvatar(avatarView)
                }
            }
        } else {
            findViewById<RelativeLayout>(ViewIds.profile_login_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.profile_logout_layout).visibility = View.GONE

            // The callback is registered again on every tap, each time just before the login with
            // the user_gender and user_birthday read permissions starts.
            findViewById<LinearLayout>(ViewIds.profile_login_button).setOnClickListener {
                // Initialize Facebook Login
                instance.registerCallback(callbackManager,
                    FacebookLoginCallback(
                        {
                            // On login success the layouts are rebuilt before the Facebook profile
                            // is uploaded.
                            refreshLoginState()
                            api.profileUploader.uploadFacebookProfile()
                        }, {}) {
                        // The empty middle callback leaves the screen unchanged, while this
                        // trailing one shows a long failure toast.
                        Toast.makeText(this, getString(R.string.toast_facebook_login_failed), Toast.LENGTH_LONG).show()
                    })
                instance.logInWithReadPermissions(this, listOf("user_gender", "user_birthday"))
            }
        }

        refreshCompleteHint()
        // Row height is 56 on a narrow screen and 64 otherwise, times densityUnit. For example, 64
        // × 3.0 gives 192.
        val dropdownMenuSize = (if (isNarrowScreen()) { 56 } else { 64 }) * densityUnit

        AppHelper.setSize(findViewById<RelativeLayout>(ViewIds.profile_name), height = dropdownMenuSize)
        AppHelper.setSize(findViewById<LinearLayout>(ViewIds.profile_gender), height = dropdownMenuSize)
        AppHelper.setSize(findViewById<LinearLayout>(ViewIds.profile_birthday), height = dropdownMenuSize)

        // Update detail fields
        refreshNameText()
        refreshGenderText()
        refreshBirthdayText()
    }

    /**
     * The same display name goes to the label and to the editor, so the editor always opens with
     * the current value.
     */
    private fun refreshNameText() {
        val userName = UserProfile.getDisplayName(false)
        findViewById<RegularTextView>(ViewIds.profile_name_text).text = userName
        findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).setText(userName)
    }

    private fun refreshGenderText() {
        // The when covers all four Gender values. UNKNOWN shows an empty label, and CUSTOM shows
        // the stored custom text.
        findViewById<RegularTextView>(ViewIds.profile_gender_text).text = when (UserProfile.getGender()) {
            Gender.MALE -> getString(R.string.label_gender_male)
            Gender.FEMALE -> getString(R.string.label_gender_female)
            Gender.CUSTOM -> UserProfile.customGender
            Gender.UNKNOWN -> ""
        }

        // Rebuild the gender dialog listeners
        setupGenderDialogListeners()
    }

    private fun refreshBirthdayText() {
        // A null result, meaning no birthday is stored, leaves the label empty.
        val birthdayDate = UserProfile.parseBirthday()

        val formattedDate = if (birthdayDate == null) {
            ""
        } else {
            // "MMM" is the locale's short month name, so March 5, 1990 shows as "Mar/5/1990" in an
            // English locale.
            val formatter = SimpleDateFormat("MMM/d/yyyy", Locale.getDefault())
            formatter.format(birthdayDate)
        }

        findViewById<RegularTextView>(ViewIds.profile_birthday_text).text = formattedDate
    }

    /**
     * Male and female taps store the gender at once and then save and close through execute. A
     * custom tap only reveals an empty input, and saving waits for the save button. Cancel closes
     * without saving, but a male or female tap has already been stored by then.
     */
    private fun setupGenderDialogListeners()
    {
        val saveAction = GenderSaveAction()

        val femaleButton = findViewById<RadioButton>(ViewIds.profile_radio_female)
        femaleButton.typeface = FontManager.getTypeface(FontManager.FontStyle.MEDIUM)
        femaleButton.setOnClickListener {
            hideViews(findViewById<LinearLayout>(ViewIds.profile_gender_input_layout))
            findViewById<ImeDetectiveEditText>(ViewIds.profile_gender_input).setText("")
            UserProfile.setGender(Gender.FEMALE)
            saveAction.execute()
        }

        val maleButton = findViewById<RadioButton>(ViewIds.profile_radio_male)
        maleButton.typeface = FontManager.getTypeface(FontManager.FontStyle.MEDIUM)
        maleButton.setOnClickListener {
            hideViews(findViewById<LinearLayout>(ViewIds.profile_gender_input_layout))
            findViewById<ImeDetectiveEditText>(ViewIds.profile_gender_input).setText("")
            UserProfile.setGender(Gender.MALE)
            saveAction.execute()
        }

        val customButton = findViewById<RadioButton>(ViewIds.profile_radio_custom)
        customButton.typeface = FontManager.getTypeface(FontManager.FontStyle.MEDIUM)
        customButton.setOnClickListener {
            showViews(findViewById<LinearLayout>(ViewIds.profile_gender_input_layout))
            // Clearing the input here discards any old custom text that showGenderDialog had
            // filled in.
            findViewById<ImeDetectiveEditText>(ViewIds.profile_gender_input).setText("")
        }

        findViewById<LinearLayout>(ViewIds.profile_gender_dialog_cancel)
            .setOnClickListener{ hideGenderDialog() }

        findViewById<LinearLayout>(ViewIds.profile_gender_dialog_save)
            .setOnClickListener(GenderSaveClickListener(saveAction))
    }

    private fun pickAvatar()
    {
        // Commits any open name edit before the picker leaves the screen.
        saveName()

        try
        {
            // An exception while starting the picker, such as when no app handles ACTION_PICK, is
            // logged and swallowed, and the user sees nothing.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            startActivityForResult(intent, 9527)
        }
        catch (exception: Exception)
        {
            AnalyticsLogger.logThrowable(exception)
        }
    }

    /**
     * The layout is inflated without a parent, which is why InflateParams is suppressed. The
     * picker is seeded with the stored birthday, which may be null. Save stores the picked date
     * and refreshes the hint and the label, while cancel changes nothing.
     */
    @SuppressLint("InflateParams")
    private fun openBirthdayPicker() {
        saveName()

        val v = LayoutInflater.from(this).inflate(R.layout.include_birthday_choose, null) as LinearLayout

        val picker = DatePickerView(100, 36, UserProfile.parseBirthday())
        picker.attachTo(v)

        AppHelper.buildDialog(this, title = getString(R.string.label_birthday), cancelable = true,
            positiveTextRes = R.string.dialog_save, positiveCallback = {
                UserProfile.setBirthday(picker.getDate())
                refreshCompleteHint()
                refreshBirthdayText()
            }, negativeTextRes = R.string.dialog_cancel, customView = v)
    }

    /**
     * Makes the scrim visible at alpha 0 and fades it in, then sets the radio buttons from the
     * stored gender.
     */
    private fun showGenderDialog()
    {
        saveName()

        isGenderDialogOpen = true
        val dialogCss = findViewById<RelativeLayout>(ViewIds.profile_gender_dialog_layout)
        dialogCss.alpha = 0f
        // The scrim accepts no taps while fading in. Only after the fade does a tap on it close
        // the dialog.
        dialogCss.setOnClickListener(null)
        showViews(dialogCss)
        dialogCss.fadeIn {
            dialogCss.setOnClickListener { hideGenderDialog() }
        }

        showViews(findViewById<LinearLayout>(ViewIds.profile_gender_dialog))

        // Reset radio buttons
        when (UserProfile.getGender()) {
            Gender.MALE -> {
                findViewById<RadioButton>(ViewIds.profile_radio_female).isChecked = false
                findViewById<RadioButton>(ViewIds.profile_radio_male).isChecked = true
                findViewById<RadioButton>(ViewIds.profile_radio_custom).isChecked = false
                hideViews(findViewById<LinearLayout>(ViewIds.profile_gender_input_layout))
                findViewById<ImeDetectiveEditText>(ViewIds.profile_gender_input).setText("")
            }
            Gender.FEMALE -> {
                findViewById<RadioButton>(ViewIds.profile_radio_female).isChecked = true
                findViewById<RadioButton>(ViewIds.profile_radio_male).isChecked = false
                findViewById<RadioButton>(ViewIds.profile_radio_custom).isChecked = false
                hideViews(findViewById<LinearLayout>(ViewIds.profile_gender_input_layout))
                findViewById<ImeDetectiveEditText>(ViewIds.profile_gender_input).setText("")
            }
            Gender.CUSTOM -> {
                findViewById<RadioButton>(ViewIds.profile_radio_female).isChecked = false
                findViewById<RadioButton>(ViewIds.profile_radio_male).isChecked = false
                findViewById<RadioButton>(ViewIds.profile_radio_custom).isChecked = true
                showViews(findViewById<LinearLayout>(ViewIds.profile_gender_input_layout))
                findViewById<ImeDetectiveEditText>(ViewIds.profile_gender_input).setText(UserProfile.customGender)
            }
            else -> {}
        }
    }

    /**
     * Closes without saving anything. The inner dialog hides at once, while the scrim fades out
     * first and is hidden when the fade ends.
     */
    private fun hideGenderDialog()
    {
        isGenderDialogOpen = false
        hideKeyboard()
        hideViews(findViewById<LinearLayout>(ViewIds.profile_gender_dialog))

        val genderDialog = findViewById<RelativeLayout>(ViewIds.profile_gender_dialog_layout)
        genderDialog.fadeOut { hideViews(genderDialog) }
    }

    /**
     * Swaps the name label for the editor, selects its text and shows the keyboard. It then
     * installs three ways to commit: the back key before the IME handles it, the Done action, and
     * any touch on the body.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun openNameEdit() {
        if (isEditingName) { return }
        isEditingName = true

        // Update view states
        findViewById<RegularTextView>(ViewIds.profile_name_text).visibility = View.GONE
        findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).visibility = View.VISIBLE
        findViewById<View>(ViewIds.profile_name_edit_underline).visibility = View.VISIBLE

        try {
            // A failure in selectAll is ignored, so the editor still opens without the text
            // selected.
            findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).selectAll()
        } catch (ignored: Exception) {}

        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).requestFocus()
        inputManager.showSoftInput(findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit), InputMethodManager.SHOW_IMPLICIT)

        // Returning true consumes the back key, so it commits the name instead of also leaving the
        // screen.
        findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).keyPreImeListener = { keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).keyPreImeListener = null
                saveName()
                true
            } else { false }
        }

        findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).keyPreImeListener = null
                saveName()
                true
            } else { false }
        }

        // Handle outer body interaction to save
        findViewById<LinearLayout>(ViewIds.profile_body).setOnTouchListener { _, _ ->
            findViewById<LinearLayout>(ViewIds.profile_body).setOnTouchListener(null)
            saveName()
            // Returning false lets the touch continue to the view that was touched.
            false
        }
    }

    /**
     * Returns early unless an edit is open, so the many callers can invoke it freely. It switches
     * back to the label and hides the keyboard before storing the text.
     */
    private fun saveName() {
        if (!isEditingName) { return }
        isEditingName = false
        hideKeyboard()

        findViewById<RegularTextView>(ViewIds.profile_name_text).visibility = View.VISIBLE
        findViewById<RegularTextView>(ViewIds.profile_name_text).isFocusable = true
        findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).visibility = View.GONE
        findViewById<View>(ViewIds.profile_name_edit_underline).visibility = View.GONE

        // The text is trimmed before storing. For example, "  Ann " is saved as "Ann", and text
        // that is blank after trimming is saved as null.
        val enteredInput = findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).text.toString().trim()
        if (enteredInput.isNullOrEmpty() || enteredInput.isBlank()) {
            UserProfile.saveUserName(null)
        } else {
            UserProfile.saveUserName(enteredInput)
        }

        // The label is re-read from UserProfile, so after a null save it shows whatever
        // getDisplayName returns for no stored name.
        refreshNameText()
    }

    /**
     * The hint is visible only while UserProfile reports the profile as incomplete.
     */
    private fun refreshCompleteHint() {
        val isComplete = UserProfile.isProfileComplete()
        if (isComplete) {
            findViewById<LinearLayout>(ViewIds.profile_complete_hint).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.profile_complete_hint).visibility = View.VISIBLE
        }
    }

    /**
     * Clears focus from both the name editor and the gender input and hides the keyboard for each
     * one, so it works whichever of them opened it.
     */
    private fun hideKeyboard() {
        val inputService = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).clearFocus()
        findViewById<ImeDetectiveEditText>(ViewIds.profile_gender_input).clearFocus()
        inputService.hideSoftInputFromWindow(findViewById<ImeDetectiveEditText>(ViewIds.profile_name_edit).windowToken, 0)
        inputService.hideSoftInputFromWindow(findViewById<ImeDetectiveEditText>(ViewIds.profile_gender_input).windowToken, 0)
    }

    /**
     * Adapts a GenderSaveAction to View.OnClickListener. The class is not inner, so it reaches the
     * activity only through the action it holds.
     */
    private class GenderSaveClickListener(private val saveFunc: GenderSaveAction) : View.OnClickListener {
        override fun onClick(v: View) = saveFunc.execute()
    }
}
