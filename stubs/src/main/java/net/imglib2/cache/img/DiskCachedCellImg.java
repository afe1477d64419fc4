// Stands in for imglib2-cache's DiskCachedCellImg: a LazyCellImg whose cells are kept in memory, not paged to disk.
package net.imglib2.cache.img;

import net.imglib2.img.basictypeaccess.DataAccess;
import net.imglib2.img.cell.Cell;
import net.imglib2.img.cell.CellGrid;
import net.imglib2.img.cell.LazyCellImg;
import net.imglib2.type.NativeType;

public class DiskCachedCellImg<T extends NativeType<T>, A extends DataAccess> extends LazyCellImg<T, A> {

    DiskCachedCellImg(final CellGrid grid, final T type, final Get<Cell<A>> get) {
        super(grid, type, get);
    }
}
