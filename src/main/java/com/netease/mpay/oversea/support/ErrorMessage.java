/*
 * Builds a user-facing error string made of a text followed by an optional code suffix.
 * MessageBuilder collects the text, either from a string resource or directly. It also builds the
 * code from a device record looked up by key, plus an optional server code. build joins text and
 * code into an ErrorMessage whose value is only readable, and the suffix is dropped whenever the
 * text is empty.
 */
package com.netease.mpay.oversea.support;

import android.app.Activity;
import android.text.TextUtils;

public class ErrorMessage {
    private String value;

    private ErrorMessage(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static class MessageBuilder {
        private String key;
        private String text;
        private String code;
        public MessageBuilder(String key) {
            this.key = key;
            this.text = "";
            this.code = "";
        }

        /**
         * With text "Failed" and code "(#1001)" this returns "Failed(#1001)"; an empty text
         * returns "" even when a code is set.
         */
        private String buildText() {
            if (TextUtils.isEmpty(this.text)) {
                return "";
            }
            return this.text + this.code;
        }

        public MessageBuilder setTextResource(Activity context, int id) {
            // Leaves the text unchanged when the activity is null or finishing.
            if (context != null && !context.isFinishing()) {
                this.text = context.getString(id);
            }
            return this;
        }

        /**
         * Combines the record key and the server code as "(#key-code)", or as "(#key)" or
         * "(#code)" when only one exists; server code 1001 with no record gives "(#1001)". With
         * neither value, or with a null or finishing activity, the previous code is kept.
         */
        public MessageBuilder setCode(Activity context, Integer serverCode) {
            if (context != null && !context.isFinishing()) {
                // An empty builder key skips the DeviceProvider lookup entirely.
                com.netease.mpay.oversea.storage.model.ExtendedRecord record = TextUtils.isEmpty(key) ? null : new com.netease.mpay.oversea.storage.DeviceProvider(context, key).getRecord();
                String sdkCode = record != null && !TextUtils.isEmpty(record.key) ? record.key : "";
                if (serverCode != null || !TextUtils.isEmpty(sdkCode)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("(#");
                    if (!TextUtils.isEmpty(sdkCode)) {
                        builder.append(sdkCode);
                    }
                    if (serverCode != null) {
                        if (!TextUtils.isEmpty(sdkCode)) {
                            builder.append("-");
                        }
                        builder.append(serverCode);
                    }
                    builder.append(")");
                    this.code = builder.toString();
                }
            }
            return this;
        }

        public MessageBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public ErrorMessage build() {
            return new ErrorMessage(buildText());
        }
    }
}
