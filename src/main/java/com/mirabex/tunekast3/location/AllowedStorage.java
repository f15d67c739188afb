/*
 * Holds a tri-state permission answer, where null can mean not yet decided.
 */
package com.mirabex.tunekast3.location;

public interface AllowedStorage {

    public Boolean getAllowed();

    public void setAllowed(Boolean allowed);

}
