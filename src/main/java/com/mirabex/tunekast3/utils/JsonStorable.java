/*
 * Contract for objects that give and accept their state as a JSON string and track whether loading
 * has finished.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

public interface JsonStorable
{
    boolean getLoadComplete();

    void setLoadComplete(boolean value);

    String getJsonData(Context context);

    void setJsonData(String data);
}
