/*
 * Integer codes for ad request and display outcomes, plus two action codes, with a helper that
 * turns any code into a readable label for logs.
 */
package com.mirabex.tunekast3.utils.ads;

public class Status {
    public static final int ACTION_TRY_TO_DISPLAY = 101;
    /**
     * Outcome codes run from 0 to 10, while the action codes 100 and 101 sit apart from them, so a
     * single int can carry either kind.
     */
    public static final int ERROR = 0,
            AD_RECEIVED = 1,
            FAIL_TO_RECEIVE = 2,
            BEFORE_DISPLAY = 3,
            AD_NOT_DISPLAYED = 4,
            AD_DISPLAYED = 5,
            AD_CLOSED = 6,
            AD_CLOSED_BY_TIMER = 7,
            NOT_FINISHED = 8,
            NO_MORE_AD_PROVIDERS = 9,
            AD_INTERSTITIAL_CLOSED = 10,
            NO_ACTION = 100;

    /**
     * Codes without a case, such as AD_INTERSTITIAL_CLOSED (10) or any negative value, fall
     * through to "Unknown".
     */
    public static String print(int status){
        switch (status){
            case ERROR :               return "Error";
            case AD_RECEIVED    :      return "Receive ad";
            case FAIL_TO_RECEIVE    :  return "Ad not received";
            case AD_NOT_DISPLAYED:     return "Ad not displayed";
            case AD_DISPLAYED     :    return "Ad displayed";
            case AD_CLOSED   :         return "Closed";
            case NOT_FINISHED   :      return "Not Finished";
            case AD_CLOSED_BY_TIMER:   return "Closed by timer";
            case BEFORE_DISPLAY:       return "Before  display";
            case ACTION_TRY_TO_DISPLAY: return "Action : try to display";
            case NO_ACTION:            return "No action";
            case NO_MORE_AD_PROVIDERS: return "No more ad providers";
            default: return "Unknown";
        }
    }
}
