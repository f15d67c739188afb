/*
 * Holds two values of possibly different types, with null-aware value equality and a hash built
 * from both sides.
 */
package com.mirabex.tunekast3.utils;

public class Pair<LT, RT> {
    private LT leftValue;
    private RT rightValue;

    public Pair(LT leftValue, RT rightValue) {
        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }

    public LT getLeftValue() {
        return leftValue;
    }

    public RT getRightValue() {
        return rightValue;
    }

    @Override
    public int hashCode() {
        // Sums the side hashes with null as 0, so (a, b) and (b, a) hash alike; equal pairs still
        // hash equally.
        return (leftValue == null ? 0 : leftValue.hashCode()) + (rightValue == null ? 0 : rightValue.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        // Any Pair can match whatever its type arguments; each side is compared with equals, and
        // two nulls count as equal.
        if (!(o instanceof Pair<?, ?>))
            return false;
        Pair<?, ?> other = (Pair<?, ?>) o;
        return (other.getLeftValue() == null ? leftValue == null : other
                .getLeftValue().equals(leftValue))
                && (other.getRightValue() == null ? rightValue == null : other
                .getRightValue().equals(rightValue));
    }
}
