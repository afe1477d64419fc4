// Stands in for imglib2-cache's DiskCachedCellImgOptions: the stand-in factory takes no options.
package net.imglib2.cache.img;

public class DiskCachedCellImgOptions {

    public static DiskCachedCellImgOptions options() {
        return new DiskCachedCellImgOptions();
    }
}
