/* Stand-in for the Criteo Publisher SDK's BidResponse (not served by the registry): only the
   members TuneKast3 calls. */
package com.criteo.publisher;

public final class BidResponse {
    private final double price;
    private final BidToken bidToken;

    BidResponse(double price, BidToken bidToken) {
        this.price = price;
        this.bidToken = bidToken;
    }

    public boolean isBidSuccess() {
        return bidToken != null;
    }

    public double getPrice() {
        return price;
    }

    public BidToken getBidToken() {
        return bidToken;
    }
}
