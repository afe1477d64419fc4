// Stands in for imagej-common's DefaultLinearAxis: an axis of a given type.
package net.imagej.axis;

public class DefaultLinearAxis implements CalibratedAxis {

    private final AxisType type;

    public DefaultLinearAxis(final AxisType type) {
        this.type = type;
    }

    @Override
    public AxisType type() {
        return type;
    }
}
