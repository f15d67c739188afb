/* Stand-in for the Criteo Publisher SDK's CriteoInitException (not served by the registry). */
package com.criteo.publisher;

public class CriteoInitException extends Exception {
    public CriteoInitException(String message) {
        super(message);
    }
}
