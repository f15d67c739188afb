/* Stand-in for the axhive logging library's ContextGetter (not served by the registry): only the members TuneKast3 calls. */
package com.axhive.logging;

import android.content.Context;

/** Gives the logging library a Context (the Application implements it). */
public interface ContextGetter {
    Context getContext();
}
