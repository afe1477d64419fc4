package sc.fiji.labkit.ui;

import bdv.util.BdvHandle;
import bdv.util.RandomAccessibleIntervalMipmapSource4D;
import bdv.viewer.SourceAndConverter;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

import mpicbg.spim.data.sequence.VoxelDimensions;

import net.imagej.axis.CalibratedAxis;
import net.imglib2.Interval;
import net.imglib2.Localizable;
import net.imglib2.Point;
import net.imglib2.RandomAccess;
import net.imglib2.RandomAccessibleInterval;
import net.imglib2.algorithm.fill.FloodFill;
import net.imglib2.algorithm.neighborhood.RectangleShape;
import net.imglib2.cache.img.DiskCachedCellImg;
import net.imglib2.cache.img.DiskCachedCellImgFactory;
import net.imglib2.cache.img.DiskCachedCellImgOptions;
import net.imglib2.converter.Converter;
import net.imglib2.display.RealARGBColorConverter;
import net.imglib2.img.Img;
import net.imglib2.realtransform.AffineTransform3D;
import net.imglib2.roi.labeling.LabelingType;
import net.imglib2.type.NativeType;
import net.imglib2.type.numeric.ARGBType;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.integer.UnsignedShortType;
import net.imglib2.view.Views;

import sc.fiji.labkit.ui.labeling.Label;
import sc.fiji.labkit.ui.labeling.Labeling;
import sc.fiji.labkit.ui.models.LabelingModel;

/**
 *
 * Allocate and manage the large disk-cached img that receives segmentation masks.
 *
 */
public class DiskCachedCellSegmentationImg<T extends RealType<T> & NativeType<T>> {

    private final DiskCachedCellImg<T,?> segImg;
    private SourceAndConverter<T> segSAC;
    private final T type;

    public static DiskCachedCellSegmentationImg<UnsignedShortType> create(
            final Interval outImageSize)
    {
        return new DiskCachedCellSegmentationImg<>(new UnsignedShortType(), outImageSize);
    }

    public DiskCachedCellSegmentationImg(final T storageType, final Interval outImageSize) {
        this(storageType, DiskCachedCellImgOptions.options(), outImageSize);
    }

    public DiskCachedCellSegmentationImg(
            final T storageType,
            final DiskCachedCellImgOptions storageOptions,
            final Interval outImageSize)
    {
        // Starting at 2 gives the byte size for a 2-byte type such as UnsignedShortType.
        long pxCnt = 2;
        for (int i = 0; i < outImageSize.numDimensions(); ++i)
            pxCnt *= outImageSize.dimension(i);
        // Going over 4 GB only prints a warning; the image is created either way.
        final long maxMemThreshold = 1L << 32;
        if (pxCnt > maxMemThreshold)  // just a warning
        {
            System.out.println("WARN: BIG FAT WARNING:");
            System.out.println("  Lazily preparing image for the instance segmentation that");
            System.out.println("  can spin up to " + reportSize(pxCnt));
        }
        System.out.println("BTW, keeping aside " + reportSize(pxCnt) +
                " large buffer for the instance segmentation");
        // Cells are created lazily and may be paged to disk, so this does not allocate the whole
        // size up front.
        segImg = (new DiskCachedCellImgFactory<>(storageType, storageOptions))
                .create(outImageSize);
        // A separate variable, not storageType itself, that holds the value the flood fills write.
        type = storageType.createVariable();
    }

    /**
     * Starts at 0 so the first mask value is 1; 0 stays the background, which the converter shows
     * as black. Values only grow, so within one instance no two filled regions share a value.
     */
    private final AtomicInteger lastUsedPixelValue = new AtomicInteger(0);

    /**
     * Span 1 with the centre skipped: every neighbour that differs by at most 1 on each axis, e.g.
     * 8 in 2D, 26 in 3D.
     */
    private final RectangleShape shape = new RectangleShape(1, false);

    public Img<T> getImg() {
        return segImg;
    }

    public SourceAndConverter<T> getSAC(
            final SourceAndConverter<?> mimicThisSAC,
            final boolean isXYT)
    {
        // Created once; later calls ignore their arguments and return the first source.
        if (segSAC == null) {
            segSAC = createSAC(mimicThisSAC, isXYT);
        }
        return segSAC;
    }

    /**
     * Moves the regions of the currently selected label that are visible in the
     * current view from the labeling into the segmentation layer.
     * Each discovered region is given its own, new pixel value.
     *
     * @param model current labeling model, reflects the image under the direct control
     *              by the user and the spatial transformations applied to it
     * @param bdvHandle the window where the model is used, to extract the current view
     */
    public void moveFromLabelImg(
            final LabelingModel model,
            final BdvHandle bdvHandle)
    {
        // Composing the viewer transform with the label transform and inverting it maps a screen
        // pixel to labeling coordinates.
        final AffineTransform3D globalToScreen = new AffineTransform3D();
        bdvHandle.getViewerPanel().state().getViewerTransform(globalToScreen);
        // inverse transformation from currently visible coordinates to label image
        globalToScreen.concatenate(model.labelTransformation());
        final AffineTransform3D screenToSource = globalToScreen.inverse();

        // bounds of a 2D screen region in the canvas
        final int screenW = bdvHandle.getViewerPanel().getDisplayComponent().getWidth();
        final int screenH = bdvHandle.getViewerPanel().getDisplayComponent().getHeight();

        // coordinates of 2D screen pixels, projected into the source label image
        final RandomAccess<LabelingType<Label>> ra = model.labeling().get().randomAccess();

        final Label selectedLabel = model.selectedLabel().get();

        boolean foundAtLeastOne = false;

        // notice how the size is 4, while the screen area is only 2D.
        // that's because we're prepared to find a portion of the labeling with t (or z)
        // coordinate equal to the current view time/position.
        final Point p = new Point(4);
        // The fourth coordinate defaults to 0 and is overwritten below only when a non-spatial
        // axis exists.
        p.setPosition(0, 3);
        final double[] pos = new double[3];
        final int tp = bdvHandle.getViewerPanel().state().getCurrentTimepoint();
        // Stays -1 when all axes are spatial; with several non-spatial axes, the last one wins.
        int tpDim = -1;
        // determine if we should pick the t coordinate from the screen
        final List<CalibratedAxis> axes = model.labeling().get().axes();
        for (int t = 0; t < axes.size(); ++t)
            if (!axes.get(t).type().isSpatial()) // we are probably very optimistic
                tpDim = t;
        for (int y = 0; y < screenH; ++y) {
            for (int x = 0; x < screenW; ++x) {
                // Depth 0 on screen is the plane currently shown.
                pos[0] = x; pos[1] = y; pos[2] = 0;
                screenToSource.apply(pos, pos);
                p.setPosition(Math.round(pos[0]), 0);
                p.setPosition(Math.round(pos[1]), 1);
                p.setPosition(Math.round(pos[2]), 2);
                if (tpDim > -1)
                    p.setPosition(tp, tpDim);
                // with the position object, and non-spatial axes
                final LabelingType<Label> px = ra.setPositionAndGet(p);
                // move the region only if the pixel contains the selected label
                if (px.contains(selectedLabel)) {
                    System.out.println("Discovered label '" + selectedLabel.name() + "' " +
                            "at [" + x + "," + y + "], moving to segmentation layer...");
                    moveFromLabelImg(model.labeling().get(), selectedLabel, p);
                    foundAtLeastOne = true;
                }
            }
        }
        System.out.println("Discovering label '" + selectedLabel.name() + "' is done.");

        if (foundAtLeastOne)
            bdvHandle.getViewerPanel().requestRepaint();
    }

    /**
     * Flood-fills, starting from the given seed position, the region of the given label
     * into the segmentation image, using a new pixel value.
     *
     * @param labeling image with the labels
     * @param label a label for which to copy the mask into the segmentation image
     * @param seedPos position of the seed pixel location in 4D
     */
    public void copyFromLabelImg(
            final Labeling labeling,
            final Label label,
            final Localizable seedPos)
    {
        // A seed without the label returns here before a mask value is taken, so no value is used
        // up.
        if (!labeling.getAt(seedPos).contains(label)) {
            return;  // TODO: notify the user, offer auto-label?
        }

        // make sure this has never been used before
        final double maskValue = lastUsedPixelValue.incrementAndGet();

        // the fill criterion, used together with the 8-connected (in 2D) neighborhood
        final BiPredicate<LabelingType<Label>, T> border = (t,u) -> {
            // The second condition stops the fill at pixels already written with this value, so
            // none is revisited.
            return t.contains(label) && u.getRealDouble() != maskValue;
        };
        type.setReal(maskValue);

        FloodFill.fill(
                labeling, // source image (of the labels)
                Views.extendValue(segImg, maskValue),  // target image
                seedPos,  // seed, start, where the flood-fill starts
                type,  // the value assigned to the filled pixels
                shape,  // expansion kernel
                border  // fill criterion: pixels for which this is true get filled
        );
    }

    /**
     * Flood-fills, starting from the given seed position, the region of the given label
     * into the segmentation image, using a new pixel value, and removes the label from
     * the filled pixels of the labeling.
     *
     * @param labeling image with the labels
     * @param label a label for which to move the mask into the segmentation image
     * @param seedPos position of the seed pixel location in 4D
     */  // FIXME: copy and share with the one above?
    public void moveFromLabelImg(
            final Labeling labeling,
            final Label label,
            final Localizable seedPos)
    {
        if (!labeling.getAt(seedPos).contains(label)) {
            return;  // TODO: notify the user, offer auto-label?
        }

        // make sure this has never been used before
        final double maskValue = lastUsedPixelValue.incrementAndGet();

        // the fill criterion, used together with the 8-connected (in 2D) neighborhood;
        // it also removes the label from the visited pixels
        final BiPredicate<LabelingType<Label>, T> border = (t,u) -> {
            // The label is removed on the first check, so a later check of the same pixel returns
            // false; the maskValue test is a second guard.
            if (t.contains(label)) {
                t.remove(label);
                return u.getRealDouble() != maskValue;
            }
            else
                return false;
        };
        type.setReal(maskValue);

        FloodFill.fill(
                labeling, // source image (of the labels)
                Views.extendValue(segImg, maskValue),  // target image
                seedPos,  // seed, start, where the flood-fill starts
                type,  // the value assigned to the filled pixels
                shape,  // expansion kernel
                border  // fill criterion: pixels for which this is true get filled
        );
    }
    
    /**
     * Creates a 4D source of the segmentation image, placed as the given source.
     */
    private SourceAndConverter<T> createSAC(
            final SourceAndConverter<?> labellingSAC,
            final boolean isXYT)
    {
        final RandomAccessibleInterval<T>[] mipmapImgs
                = (RandomAccessibleInterval<T>[])new RandomAccessibleInterval<?>[1];
        // extend the [to be] segmentation image to 4D
        RandomAccessibleInterval<T> segImgAs4D = segImg;
        // A 2D image gets two singleton axes and a 3D one gets one, so the source below always
        // gets four dimensions.
        if (segImgAs4D.numDimensions() == 2)
            segImgAs4D = Views.addDimension(segImgAs4D, 0,0);
        if (segImgAs4D.numDimensions() == 3)
            segImgAs4D = Views.addDimension(segImgAs4D, 0,0);
        // The 4D source takes the last axis as time.
        if (isXYT)
            segImgAs4D = Views.moveAxis(segImgAs4D, 2, 3); // move XYTC to XYCT
        mipmapImgs[0] = segImgAs4D;

        final AffineTransform3D[] mipmapTransforms = new AffineTransform3D[1];
        mipmapTransforms[0] = new AffineTransform3D();
        // Timepoint 0, level 0 of the given source places the segmentation in the same space; only
        // one resolution level is provided.
        labellingSAC.getSpimSource().getSourceTransform(0,0, mipmapTransforms[0]);

        final VoxelDimensions voxelDimensions
                = labellingSAC.getSpimSource().getVoxelDimensions();

        final RandomAccessibleIntervalMipmapSource4D<T> source4D =
                new RandomAccessibleIntervalMipmapSource4D<>(
                        mipmapImgs, type, mipmapTransforms, voxelDimensions,
                        "SAI segmentation", true);

        // No volatile counterpart is given.
        return new SourceAndConverter<>(source4D, converter, null);
    }

    public final Converter<T, ARGBType> converter
            = new RealARGBColorConverter<>()
    {
        public final ARGBType black = new ARGBType(0);
        public final ARGBType[] colors = new ARGBType[] {
            new ARGBType(0xBB0000),
            new ARGBType(0x00BB00),
            new ARGBType(0x0000BB),
            new ARGBType(0xBBBB00),
            new ARGBType(0xBB00BB),
            new ARGBType(0x00BBBB),
            new ARGBType(0xBBBBBB),
        };

        @Override
        public void convert(final T input, final ARGBType output)
        {
            // Truncates to an int; 0 is black and other values cycle through the colours.
            final int index = (int)input.getRealDouble();
            if(index == 0) {
                output.set(black);
            } else {
                output.set(colors[index % colors.length]);
            }
        }

        @Override
        public ARGBType getColor() {
            return new ARGBType(0xFFFFFFFF);
        }

        @Override
        public void setColor(final ARGBType c) {}

        @Override
        public boolean supportsColor() {
            return true;
        }

        // The range is fixed and the setters ignore their arguments, so display-range changes have
        // no effect.
        @Override
        public double getMin() {
            return 0;
        }

        @Override
        public double getMax() {
            return 0;
        }

        @Override
        public void setMin(double d) {

        }

        @Override
        public void setMax(double d) {

        }
    };

    /**
     * Binary units with strict comparison, so exactly 1 GB still prints in MB.
     */
    public String reportSize(final long size) {
        final long GB = (1 << 30);
        final long MB = (1 << 20);
        final long KB = (1 << 10);
        if (size > GB) return (size / (float)GB) + " GB";
        else if (size > MB) return (size / (float)MB) + " MB";
        else return (size / (float)KB) + " KB";
    }

}
