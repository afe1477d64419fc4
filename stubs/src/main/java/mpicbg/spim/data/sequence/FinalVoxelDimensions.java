// Stands in for spim_data's FinalVoxelDimensions: fixed voxel dimensions.
package mpicbg.spim.data.sequence;

public class FinalVoxelDimensions implements VoxelDimensions {

    private final String unit;

    private final double[] dimensions;

    public FinalVoxelDimensions(final String unit, final double... dimensions) {
        this.unit = unit;
        this.dimensions = dimensions.clone();
    }

    @Override
    public String unit() {
        return unit;
    }

    @Override
    public double dimension(final int d) {
        return dimensions[d];
    }
}
