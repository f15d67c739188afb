/*
 * Holds the five string settings of one ad cell as a serializable value object with value
 * equality. Its equals and hashCode cover exactly the same five fields, so two items built from
 * the same settings compare equal and share a hash, which lets list comparisons in the owning
 * collection detect whether any ad cell changed.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class AdCellItem implements Serializable {
    /**
     * A fixed serial version keeps the stream identifier stable across builds instead of deriving
     * it from the class shape.
     */
    private static final long serialVersionUID = 3354830081137925768L;
    private String adDisplaySiteId;
    private String adDisplayPartnerId;
    private String adDisplayParameters;
    private String adDisplayPoll;
    private String adType;

    public String getAdDisplaySiteId() {
        return adDisplaySiteId;
    }

    public void setAdDisplaySiteId(String adDisplaySiteId) {
        this.adDisplaySiteId = adDisplaySiteId;
    }

    public String getAdDisplayPartnerId() {
        return adDisplayPartnerId;
    }

    public void setAdDisplayPartnerId(String adDisplayPartnerId) {
        this.adDisplayPartnerId = adDisplayPartnerId;
    }

    public String getAdDisplayParameters() {
        return adDisplayParameters;
    }

    public void setAdDisplayParameters(String adDisplayParameters) {
        this.adDisplayParameters = adDisplayParameters;
    }

    public String getAdDisplayPoll() {
        return adDisplayPoll;
    }

    public void setAdDisplayPoll(String adDisplayPoll) {
        this.adDisplayPoll = adDisplayPoll;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    @Override
    public int hashCode() {
        // Folds the fields in a fixed order, multiplying by 31 before each step; a null field adds
        // 0, so an item with all five fields null hashes to 31^5 = 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((adDisplayParameters == null) ? 0 : adDisplayParameters.hashCode());
        result = prime * result
                + ((adDisplayPartnerId == null) ? 0 : adDisplayPartnerId.hashCode());
        result = prime * result + ((adDisplayPoll == null) ? 0 : adDisplayPoll.hashCode());
        result = prime * result + ((adDisplaySiteId == null) ? 0 : adDisplaySiteId.hashCode());
        result = prime * result + ((adType == null) ? 0 : adType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance returns true before any field checks.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison rather than instanceof, so an instance of a subclass never equals
        // a plain AdCellItem.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AdCellItem other = (AdCellItem) obj;
        // Each field pair counts as equal when both are null or both hold equal strings, compared
        // case-sensitively; the first mismatch returns false.
        if (adDisplayParameters == null) {
            if (other.adDisplayParameters != null) {
                return false;
            }
        } else if (!adDisplayParameters.equals(other.adDisplayParameters)) {
            return false;
        }
        if (adDisplayPartnerId == null) {
            if (other.adDisplayPartnerId != null) {
                return false;
            }
        } else if (!adDisplayPartnerId.equals(other.adDisplayPartnerId)) {
            return false;
        }
        if (adDisplayPoll == null) {
            if (other.adDisplayPoll != null) {
                return false;
            }
        } else if (!adDisplayPoll.equals(other.adDisplayPoll)) {
            return false;
        }
        if (adDisplaySiteId == null) {
            if (other.adDisplaySiteId != null) {
                return false;
            }
        } else if (!adDisplaySiteId.equals(other.adDisplaySiteId)) {
            return false;
        }
        if (adType == null) {
            if (other.adType != null) {
                return false;
            }
        } else if (!adType.equals(other.adType)) {
            return false;
        }
        return true;
    }
}
