/*
 * Typed get, set and remove over one stored preference value.
 */
package com.mirabex.tunekast3.utils.preferences;

public interface StoredValue<T> {
    T get();

    void set(T t);

    void remove();
}
