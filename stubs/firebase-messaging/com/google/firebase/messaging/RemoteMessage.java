// Stand-in for Firebase Cloud Messaging 20.x (not served): no push is delivered from a server.
// A message is built by a test: new RemoteMessage(bundle) or new RemoteMessage.Builder(to)...build().
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    /**
     * "from" gives getFrom(); every other string entry but "google.*", "gcm.*", "collapse_key" and
     * "message_type" is a data entry.
     */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (!(value instanceof String)) continue;
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                        || key.equals("message_type") || key.equals("collapse_key")) continue;
                map.put(key, (String) value);
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) {
            if (to == null || to.isEmpty()) throw new IllegalArgumentException("Invalid to: " + to);
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            Bundle b = new Bundle(bundle);
            for (Map.Entry<String, String> e : data.entrySet()) b.putString(e.getKey(), e.getValue());
            return new RemoteMessage(b);
        }
    }
}
