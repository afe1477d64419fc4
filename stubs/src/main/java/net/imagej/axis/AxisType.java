// Stands in for imagej-common's AxisType: the kind of an axis.
package net.imagej.axis;

public interface AxisType {

    boolean isSpatial();
}
