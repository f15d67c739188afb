/*
 * Lets a controller mark a model as needing a refresh.
 */
package com.mirabex.tunekast3.polling;

/**
 * Metadata driven model
 *
 */
public interface MetadataDrivenModel {

    public void setNeedRefresh(boolean needRefresh);
}
