/* Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served by the
   registry): only the result the stand-in player gives. */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
