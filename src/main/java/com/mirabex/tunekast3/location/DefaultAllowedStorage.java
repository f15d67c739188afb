/*
 * In-memory AllowedStorage that starts as null; volatile makes writes from one thread visible to
 * reads on another.
 */
package com.mirabex.tunekast3.location;

public class DefaultAllowedStorage implements AllowedStorage {

    private volatile Boolean allowed = null;

    @Override
    public Boolean getAllowed() {
        return allowed;
    }

    @Override
    public void setAllowed(Boolean allowed) {
        this.allowed = allowed;
    }
}
