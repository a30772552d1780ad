/*
 * Reads UserProfile.usesPostPreview on every call and keeps no value of its own.
 */
package app.config

import app.profile.UserProfile

/**
 * Whether the user is in the preview group: posts then carry the preview titles and the post
 * pushes come from the post-preview topic (see PostStore.applyTitle and TopicSubscriber).
 */
object PreviewConfig {
    @JvmStatic
    fun isEnabled(): Boolean = UserProfile.usesPostPreview()
}
