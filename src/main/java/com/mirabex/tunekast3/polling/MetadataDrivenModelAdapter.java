/*
 * Adds a stored metadata string and a has-metadata flag to ModelAdapter.
 */
package com.mirabex.tunekast3.polling;

/**
 * Metadata driven model loader
 */
public interface MetadataDrivenModelAdapter<T> extends ModelAdapter<T> {

    public String getMetadata();

    public void setMetadata(String Metadata);

    public boolean hasMetadata();

    public void setHasMetadata(boolean has);
}
