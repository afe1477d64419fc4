// Stands in for imagej-common's Axes: the axis types; X, Y and Z are spatial.
package net.imagej.axis;

public final class Axes {

    public static final AxisType X = () -> true;

    public static final AxisType Y = () -> true;

    public static final AxisType Z = () -> true;

    public static final AxisType TIME = () -> false;

    public static final AxisType CHANNEL = () -> false;

    private Axes() {}
}
