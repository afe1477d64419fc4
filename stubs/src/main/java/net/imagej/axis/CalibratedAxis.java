// Stands in for imagej-common's CalibratedAxis: an axis of an image.
package net.imagej.axis;

public interface CalibratedAxis {

    AxisType type();
}
