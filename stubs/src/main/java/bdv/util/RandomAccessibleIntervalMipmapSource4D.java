// Stands in for BigDataViewer's RandomAccessibleIntervalMipmapSource4D: a 4-D (x, y, z, t) image per level, with its transform.
package bdv.util;

import bdv.viewer.Source;

import mpicbg.spim.data.sequence.VoxelDimensions;

import net.imglib2.RandomAccessibleInterval;
import net.imglib2.realtransform.AffineTransform3D;
import net.imglib2.type.numeric.NumericType;
import net.imglib2.view.Views;

public class RandomAccessibleIntervalMipmapSource4D<T extends NumericType<T>> implements Source<T> {

    private final RandomAccessibleInterval<T>[] imgs;

    private final AffineTransform3D[] mipmapTransforms;

    private final VoxelDimensions voxelDimensions;

    private final String name;

    /** The stand-in draws nothing, so the type and bounding-box culling are not used. */
    public RandomAccessibleIntervalMipmapSource4D(
            final RandomAccessibleInterval<T>[] imgs,
            final T type,
            final AffineTransform3D[] mipmapTransforms,
            final VoxelDimensions voxelDimensions,
            final String name,
            final boolean doBoundingBoxCulling)
    {
        this.imgs = imgs;
        this.mipmapTransforms = mipmapTransforms;
        this.voxelDimensions = voxelDimensions;
        this.name = name;
    }

    @Override
    public RandomAccessibleInterval<T> getSource(final int t, final int level) {
        return Views.hyperSlice(imgs[level], 3, t);
    }

    @Override
    public void getSourceTransform(final int t, final int level, final AffineTransform3D transform) {
        transform.set(mipmapTransforms[level]);
    }

    @Override
    public VoxelDimensions getVoxelDimensions() {
        return voxelDimensions;
    }

    @Override
    public String getName() {
        return name;
    }
}
