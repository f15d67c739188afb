/* Stand-in for the Nielsen App SDK's IAppNotifier (not served by the registry): only the members
   TuneKast3 calls. */
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timeMillis, int code, String message);
}
