/* Stand-in for the comScore Analytics SDK's PublisherConfiguration (comScore 5.x API, not served
   by the registry): only the members TuneKast3 calls. */
package com.comscore;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the builder's publisher id, secret, labels, application name and update settings, but
 * nothing reads them back, so they reach no measurement, unlike comScore, which uses the publisher
 * id and labels in the data it sends.
 */
public class PublisherConfiguration {
    private final String publisherId;
    private final String publisherSecret;
    private final Map<String, String> persistentLabels;
    private final String applicationName;
    private final int usagePropertiesAutoUpdateMode;
    private final int usagePropertiesAutoUpdateInterval;

    private PublisherConfiguration(Builder builder) {
        publisherId = builder.publisherId;
        publisherSecret = builder.publisherSecret;
        persistentLabels = builder.persistentLabels;
        applicationName = builder.applicationName;
        usagePropertiesAutoUpdateMode = builder.usagePropertiesAutoUpdateMode;
        usagePropertiesAutoUpdateInterval = builder.usagePropertiesAutoUpdateInterval;
    }

    public static class Builder {
        private String publisherId;
        private String publisherSecret;
        private Map<String, String> persistentLabels = new HashMap<String, String>();
        private String applicationName;
        private int usagePropertiesAutoUpdateMode;
        private int usagePropertiesAutoUpdateInterval;

        public Builder publisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public Builder publisherSecret(String publisherSecret) {
            this.publisherSecret = publisherSecret;
            return this;
        }

        public Builder persistentLabels(Map<String, String> labels) {
            persistentLabels = new HashMap<String, String>(labels);
            return this;
        }

        public Builder applicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder usagePropertiesAutoUpdateMode(int mode) {
            usagePropertiesAutoUpdateMode = mode;
            return this;
        }

        public Builder usagePropertiesAutoUpdateInterval(int seconds) {
            usagePropertiesAutoUpdateInterval = seconds;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(this);
        }
    }
}
