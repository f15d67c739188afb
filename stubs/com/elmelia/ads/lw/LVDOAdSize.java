/* Stand-in for the LVDO/Chocolate ad SDK's LVDOAdSize (missing from the first commit): the size
   of a banner, in dp. */
package com.elmelia.ads.lw;

public class LVDOAdSize {
    public static final LVDOAdSize BANNER = new LVDOAdSize(320, 50);
    public static final LVDOAdSize MEDIUM_RECTANGLE = new LVDOAdSize(300, 250);
    public static final LVDOAdSize LEADERBOARD = new LVDOAdSize(728, 90);

    private final int width;
    private final int height;

    public LVDOAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
