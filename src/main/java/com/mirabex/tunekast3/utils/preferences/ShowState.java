/*
 * Boolean flag contract: set marks true, clear stores false, and remove deletes the entry.
 */
package com.mirabex.tunekast3.utils.preferences;

public interface ShowState {

    void set();

    void set(boolean state);

    boolean isIt();

    void clear();

    void remove();
}
