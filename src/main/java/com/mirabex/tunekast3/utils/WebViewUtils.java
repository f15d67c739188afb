/*
 * Makes a WebView's background transparent and, on Honeycomb or newer, switches it to a software
 * layer by calling setLayerType through reflection. The primitive int signature is looked up
 * first, and the boxed Integer one is tried if that fails.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewUtils {

    public static void transpareWebView(WebView webView) {
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Older platforms get only the transparent background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
            	Method method;
            	try {
            		// view.setLayerType(int,android.graphics.Paint)
    			 method = WebView.class.getMethod("setLayerType", Integer.TYPE, Paint.class);
    			} catch(NoSuchMethodException e) {
	                // fall back to a signature taking a boxed Integer
	    			method =  WebView.class.getMethod("setLayerType", Integer.class, Paint.class);
    			}
	            // 1 is the software layer type
	            method.invoke(webView, 1, null);
	
            } catch  (IllegalArgumentException e) {
				// Every reflection failure is printed and swallowed, leaving the background
				// transparent but the layer type unchanged.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
        }    	
    }
}
