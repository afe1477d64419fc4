// Stands in for spim_data's VoxelDimensions: the size of a voxel and its unit.
package mpicbg.spim.data.sequence;

public interface VoxelDimensions {

    String unit();

    double dimension(int d);
}
