// Stands in for imglib2-algorithm's RectangleShape: the hypercube of pixels within span of the centre.
package net.imglib2.algorithm.neighborhood;

public class RectangleShape {

    private final int span;

    private final boolean skipCenter;

    public RectangleShape(final int span, final boolean skipCenter) {
        this.span = span;
        this.skipCenter = skipCenter;
    }

    public int getSpan() {
        return span;
    }

    public boolean isSkippingCenter() {
        return skipCenter;
    }
}
