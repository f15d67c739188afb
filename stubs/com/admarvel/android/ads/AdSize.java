/* Stand-in for the AdMarvel SDK's AdSize (not served by the registry): only the member TuneKast3
   calls. */
package com.admarvel.android.ads;

public enum AdSize {
    HEIGHT_AUTO
}
