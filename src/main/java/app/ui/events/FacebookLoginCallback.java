package app.ui.events;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;

import app.analytics.AnalyticsLogger;
import app.profile.UserProfile;

/**
 * All three callbacks must be non-null, because each is invoked without a check.
 */
public final class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    public final kotlin.jvm.functions.Function0<kotlin.Unit> successCallback;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> cancelCallback;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> failureCallback;

    public final ProfileTracker getProfileTracker() {
        return this.profileTracker;
    }

    // 페이스북 로그인을 위한 기본변수 및 함수
    public ProfileTracker profileTracker;

    // ====================== 페이스북 연동시 로그인 관련한 함수들
    public FacebookLoginCallback(kotlin.jvm.functions.Function0<kotlin.Unit> successCallback,
                                 kotlin.jvm.functions.Function0<kotlin.Unit> cancelCallback, kotlin.jvm.functions.Function0<kotlin.Unit> failureCallback

    ) {
        this.successCallback = successCallback; // 성공
        this.cancelCallback = cancelCallback; // 취소
        this.failureCallback = failureCallback; // 실패
    }

    @Override
    // 로그인을 취소시 실행되는 동작
    public void onCancel() {
        // Cancel runs only the cancel callback and logs nothing.
        this.cancelCallback.invoke();
    }

    @Override
    // 어떠한 이유로 실패했을 시 에러 로그를 남기고, 실패했을 경우에 대한 동작을 실행함
    public void onError(FacebookException error) {
        // A null error skips logging but still reaches the failure callback.
        if (error != null) AnalyticsLogger.INSTANCE.logThrowable(error);

        this.failureCallback.invoke();
    }

    @Override
    // 로그인 실행시 성공에 대한 여부를 나타냄
    public void onSuccess(LoginResult loginResult) {
        // A null result is treated as a failure and logged with its own exception.
        if (loginResult == null) {
            AnalyticsLogger.INSTANCE.logThrowable(new IllegalStateException("facebook logged in but result is null"));
            this.failureCallback.invoke();

        } else {
            // 현재 페이스북 프로필 정보를 가져옴
            Profile currentProfile = Profile.getCurrentProfile();
            ProfileTracker tracker;
            // 최신 프로필 변화가 생겼을 경우, 해당 유저정보 갱신
            if (currentProfile == null) {
                tracker = new ProfileTracker() {
                    @Override
                    public void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                        // A null new profile leaves the stored user data untouched, but tracking
                        // still stops afterwards.
                        if (newProfile != null) {
                            FacebookLoginCallback.this.updateProfile(newProfile);
                        }

                        ProfileTracker currentTracker = FacebookLoginCallback.this.getProfileTracker();
                        if (currentTracker != null) {
                            currentTracker.stopTracking();
                        }

                    }
                };
                // The field is set before tracking starts, so the change callback can reach this
                // same tracker through getProfileTracker() and stop it.
                this.profileTracker = tracker;
                if (tracker != null) {
                    tracker.startTracking();
                }
            } else {
                this.updateProfile(currentProfile);
            }

            // This check runs whether or not a profile was available, so the outcome callbacks do
            // not wait for the tracker.
            AccessToken accessToken = loginResult.getAccessToken();
            // A null token, or an expired one, ends in failure without a fetch.
            if (accessToken != null && !accessToken.isExpired()) {
                UserProfile.INSTANCE.fetchFacebookProfile(accessToken, this.successCallback, this.failureCallback);
            } else {
                this.failureCallback.invoke();
            }

        }
    }

    // 프로필의 페이스북 아이디, 이름을 저장하고 아바타 종류를 페이스북으로 설정
    public final void updateProfile(Profile profile) {
        UserProfile.INSTANCE.saveFacebookId(profile.getId());
        UserProfile.INSTANCE.saveUserName(profile.getName());
        UserProfile.INSTANCE.setAvatarSource(UserProfile.AvatarType.FACEBOOK, null);
    }

    // 마스크에 표시된 콜백은 아무 동작도 하지 않는 콜백으로 대체
    public FacebookLoginCallback(kotlin.jvm.functions.Function0 successCallback, kotlin.jvm.functions.Function0 cancelCallback, kotlin.jvm.functions.Function0 failureCallback,
                                 int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Each set bit swaps in a no-op callback: 1 for success, 2 for cancel, 4 for failure. For
        // example, mask 5 keeps only cancelCallback.
        this((defaultsMask & 1) != 0 ? NoOpSuccessCallback.INSTANCE : successCallback,
                (defaultsMask & 2) != 0 ? NoOpCancelCallback.INSTANCE : cancelCallback,
                (defaultsMask & 4) != 0 ? NoOpFailureCallback.INSTANCE : failureCallback);
    }
}
