/* Stand-in for the Amazon Mobile Ads SDK's AdSize (not served by the registry): only the members
   TuneKast3 calls. */
package com.amazon.device.ads;

public final class AdSize {
    public static final AdSize SIZE_300x250 = new AdSize(300, 250);
    public static final AdSize SIZE_320x50 = new AdSize(320, 50);
    public static final AdSize SIZE_728x90 = new AdSize(728, 90);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
