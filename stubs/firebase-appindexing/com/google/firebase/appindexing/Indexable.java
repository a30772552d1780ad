// Stand-in for Firebase App Indexing 19.x (not served): nothing is indexed on a device index; calls
// succeed at once.
package com.google.firebase.appindexing;

import android.os.Bundle;

public interface Indexable {

    class Builder {
        private final Bundle properties = new Bundle();

        public Builder setName(String name) {
            properties.putString("name", name);
            return this;
        }

        public Builder setUrl(String url) {
            properties.putString("url", url);
            return this;
        }

        public Builder setImage(String url) {
            properties.putString("image", url);
            return this;
        }

        public Builder setDescription(String description) {
            properties.putString("description", description);
            return this;
        }

        public Indexable build() {
            if (properties.getString("url") == null) throw new IllegalArgumentException("setUrl is required before calling build().");
            final Bundle copy = new Bundle(properties);
            return new Indexable() {
                @Override
                public String toString() {
                    return "Indexable" + copy;
                }
            };
        }
    }
}
