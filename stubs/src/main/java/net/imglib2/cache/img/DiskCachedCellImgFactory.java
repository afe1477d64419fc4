// Stands in for imglib2-cache's DiskCachedCellImgFactory: cells are made on first access and kept in memory, not paged to disk.
package net.imglib2.cache.img;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.imglib2.Dimensions;
import net.imglib2.img.basictypeaccess.ArrayDataAccessFactory;
import net.imglib2.img.basictypeaccess.array.ArrayDataAccess;
import net.imglib2.img.cell.Cell;
import net.imglib2.img.cell.CellGrid;
import net.imglib2.type.NativeType;
import net.imglib2.util.Intervals;

public class DiskCachedCellImgFactory<T extends NativeType<T>> {

    private static final int CELL_SIZE = 64;

    private final T type;

    /**
     * The options are ignored here, so every cell is always CELL_SIZE (64) pixels along each axis,
     * whereas the library's factory takes its cell dimensions from the options.
     */
    public DiskCachedCellImgFactory(final T type, final DiskCachedCellImgOptions options) {
        this.type = type;
    }

    public <A extends ArrayDataAccess<A>> DiskCachedCellImg<T, A> create(final Dimensions dimensions) {
        final long[] dims = Intervals.dimensionsAsLongArray(dimensions);
        final int[] cellDims = new int[dims.length];
        Arrays.fill(cellDims, CELL_SIZE);
        final CellGrid grid = new CellGrid(dims, cellDims);
        final A access = ArrayDataAccessFactory.get(type);
        final Map<Long, Cell<A>> cells = new ConcurrentHashMap<>();
        return new DiskCachedCellImg<>(grid, type, index -> cells.computeIfAbsent(index, i -> {
            final long[] min = new long[dims.length];
            final int[] size = new int[dims.length];
            grid.getCellDimensions(i, min, size);
            return new Cell<>(size, min,
                    access.createArray((int) type.getEntitiesPerPixel().mulCeil(Intervals.numElements(size))));
        }));
    }
}
