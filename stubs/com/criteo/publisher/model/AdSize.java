/* Stand-in for the Criteo Publisher SDK's AdSize (not served by the registry): only the members
   TuneKast3 calls. */
package com.criteo.publisher.model;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
