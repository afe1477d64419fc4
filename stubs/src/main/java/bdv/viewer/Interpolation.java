// Stands in for BigDataViewer's Interpolation.
package bdv.viewer;

public enum Interpolation {
    NEARESTNEIGHBOR,
    NLINEAR
}
