/*
 * A parser that can also take a caller-supplied parameter object.
 */
package com.mirabex.tunekast3.parsers;

public interface ParserWithParams<T> extends Parser<T> {
    T parseWithParams(String json, Object params);
}
