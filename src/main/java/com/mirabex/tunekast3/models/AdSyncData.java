/*
 * Holds an ad sync identifier and a pool number, and offers two equality checks. equals matches
 * the identifier ignoring case and also requires the same pool. fullEquals matches the identifier
 * exactly and ignores the pool. getAdSyncIdParam returns the part of the identifier after a fixed
 * "ak=" prefix.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

public class AdSyncData {
    private String adSyncId;
    private int adSyncPool;

    public String getAdSyncId() {
        return adSyncId;
    }

    public int getAdSyncPool() {
        return adSyncPool;
    }

    public void setAdSyncPool(int adSyncPool) {
        this.adSyncPool = adSyncPool;
    }

    public String getAdSyncIdParam() {
        // For example, "ak=42" yields "42"; null, an empty string, or a string without that exact
        // lowercase prefix, such as "AK=42", yields "".
        if (TextUtils.isEmpty(adSyncId) || !adSyncId.startsWith("ak=")) {
            return "";
        }
        return adSyncId.substring(3);
    }

    public void setAdSyncId(String adSyncId) {
        this.adSyncId = adSyncId;
    }

    @Override
    public String toString() {
        return "AdSyncData [Id=" + adSyncId + ", pool=" + adSyncPool + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result =
                prime * result
                        + ((adSyncId == null) ? 0 : adSyncId.hashCode());
        // The pool is added directly, and the id contributes its case-sensitive string hash.
        result = prime * result + adSyncPool;
        return result;
    }

    public boolean fullEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AdSyncData other = (AdSyncData) obj;

        // Compares only adSyncId, case-sensitively; adSyncPool is never consulted.
        if (adSyncId == null) {
            if (other.adSyncId != null)
                return false;
        } else if (!adSyncId.equals(other.adSyncId))
            return false;
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AdSyncData other = (AdSyncData) obj;

        if (adSyncId == null) {
            if (other.adSyncId != null)
                return false;
        } else if (!adSyncId.equalsIgnoreCase(other.adSyncId))
            return false;
        if (adSyncPool != other.adSyncPool)
            return false;
        return true;
    }

}
