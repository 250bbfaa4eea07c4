/*
 * Two enums of fixed strings, read by other classes through getKeys and getUrl. Each constant
 * returns the string it was built with, except WebUrls.ApiBase. ApiBase is read from the system
 * properties on each call, with a built-in fallback when the property is unset.
 */
package com.velderen.utils;

/** The backend's address and the app's keys. The keys are placeholders: none passes a real check. */
public class StringEnum {

    public enum Keys {
        client_id("velderen-android"),
        client_secret("placeholder-client-secret"),
        SourceKey("android"),
        ApiAuthKey("placeholder-api-auth-key"),
        SCOPES("oauth2:email profile"),
        StripeKey("pk_test_placeholder");

        private final String keys;

        Keys(String keys) {
            this.keys = keys;
        }

        public String getKeys() {
            return keys;
        }
    }

    public enum WebUrls {
        /** Setting: system property api.base */
        ApiBase(null),
        TermsOfUse("https://www.velderen.com/terms-of-use"),
        PrivacyPolicy("https://www.velderen.com/privacy-policy"),
        Help("https://www.velderen.com/help");

        private final String url;

        WebUrls(String url) {
            this.url = url;
        }

        public String getUrl() {
            // Read on every call, so a property set later changes the base for the next caller.
            return this == ApiBase ? System.getProperty("api.base", "http://localhost:8089/") : url;
        }
    }
}
