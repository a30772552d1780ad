/*
 * Abstract message read from JSON, with a nested companion that picks the concrete subclass.
 * fromJson reads only the "identity" object's type first, then lets Gson build a CommentMessage or
 * PhotoMessage from the whole element. Null input or a non-object returns null without logging;
 * any failure while parsing is passed to the analytics logger and also yields null. Subclasses
 * supply the sender, identity, read state, timestamp and source.
 */
package com.mivelor.zodiac.model.message;

import app.analytics.AnalyticsLogger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mivelor.zodiac.model.User;

import java.util.Date;

public abstract class Message {

    public static final class Companion {
        public Companion() {
        }

        public final Message fromJson(JsonElement jsonElement) {
            if (jsonElement != null && jsonElement.isJsonObject()) {
                try {
                    // A missing identity or a null type throws here or in the switch, and the
                    // catch below turns it into null.
                    MessageType type = new Gson().fromJson(jsonElement.getAsJsonObject().get("identity"), MessageIdentity.class).getType();
                    switch (type) {
                        case COMMENT:
                            return new Gson().fromJson(jsonElement, CommentMessage.class);
                        case PHOTO:
                            return new Gson().fromJson(jsonElement, PhotoMessage.class);
                    }
                } catch (Exception e) {
                    AnalyticsLogger.INSTANCE.logThrowable(e);
                }
            }
            return null;
        }
    }

    public static final Companion Companion = new Companion();

    public abstract User from();

    public abstract MessageIdentity identity();

    public abstract boolean read();

    public abstract void markAsRead();

    public abstract Date timestamp();

    public abstract Source source();
}
