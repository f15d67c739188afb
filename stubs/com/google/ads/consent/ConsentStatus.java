/* Stand-in for Google's Consent SDK ConsentStatus (consent-library, not served by the registry):
   only the values TuneKast3 uses. */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED
}
