/*
 * Generic callback that delivers one value of type T through onReady.
 */
package com.mirabex.tunekast3.controllers;

public interface OnDataReady<T> {

    void onReady(T data);

}
