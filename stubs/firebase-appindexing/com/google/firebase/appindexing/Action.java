// Stand-in for Firebase App Indexing 19.x (not served): nothing is indexed on a device index; calls
// succeed at once.
package com.google.firebase.appindexing;

public interface Action {

    class Builder {
        private final String actionType;
        private String objectName;
        private String objectUrl;

        public Builder(String actionType) {
            this.actionType = actionType;
        }

        public Builder setObject(String name, String url) {
            this.objectName = name;
            this.objectUrl = url;
            return this;
        }

        public Action build() {
            if (objectName == null || objectUrl == null) throw new IllegalArgumentException("setObject is required before calling build().");
            final String text = actionType + " " + objectName + " " + objectUrl;
            return new Action() {
                @Override
                public String toString() {
                    return "Action " + text;
                }
            };
        }
    }
}
