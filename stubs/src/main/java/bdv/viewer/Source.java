// Stands in for BigDataViewer's Source: an image placed in global space, per timepoint and level.
package bdv.viewer;

import mpicbg.spim.data.sequence.VoxelDimensions;

import net.imglib2.RandomAccessibleInterval;
import net.imglib2.realtransform.AffineTransform3D;

public interface Source<T> {

    RandomAccessibleInterval<T> getSource(int t, int level);

    void getSourceTransform(int t, int level, AffineTransform3D transform);

    VoxelDimensions getVoxelDimensions();

    String getName();
}
