/*
 * Runs the labeling tools end to end on a 64x48 image with three bright discs. ThresholdSegFill
 * floods each bright connected region inside a prompt box with its own value. main shows the image
 * at zoom 2, captures the view inside a box, segments it, and transfers each instance to the
 * labeling as its own label, printing pixel counts per label. It then builds a disk-cached
 * segmentation from the labeling, moves the selected label's on-screen regions into it, and prints
 * how many pixels each value got.
 */
package sc.fiji.labkit.ui;

import bdv.interactive.services.BdvPromptsEvent;
import bdv.util.BdvHandle;
import bdv.util.RandomAccessibleIntervalMipmapSource4D;
import bdv.viewer.SourceAndConverter;
import bdv.viewer.ViewerPanel;

import java.util.Map;
import java.util.TreeMap;

import mpicbg.spim.data.sequence.FinalVoxelDimensions;

import net.imglib2.Cursor;
import net.imglib2.RandomAccessibleInterval;
import net.imglib2.algorithm.fill.FloodFill;
import net.imglib2.algorithm.neighborhood.RectangleShape;
import net.imglib2.converter.Converter;
import net.imglib2.display.RealARGBColorConverter;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgs;
import net.imglib2.realtransform.AffineTransform3D;
import net.imglib2.type.numeric.ARGBType;
import net.imglib2.type.numeric.integer.UnsignedShortType;
import net.imglib2.type.numeric.real.FloatType;
import net.imglib2.util.Intervals;
import net.imglib2.view.Views;

import sc.fiji.labkit.ui.brush.AbstractSegFill;
import sc.fiji.labkit.ui.brush.BdvPromptsController;
import sc.fiji.labkit.ui.labeling.Label;
import sc.fiji.labkit.ui.labeling.Labeling;
import sc.fiji.labkit.ui.models.LabelingModel;

/**
 *
 * Sets the library going on a synthetic image with three bright blobs, shown at zoom 2
 * in the stand-in viewer; run by the README's example command.
 *
 */
public class Example {

    /**
     * A caller's algorithm: each connected region brighter than 100 inside the box gets its own value.
     */
    public static class ThresholdSegFill extends AbstractSegFill {

        public ThresholdSegFill(final BdvPromptsController ctrl, final LabelingModel model) {
            super(ctrl, model);
        }

        @Override
        public void segment(final Img<FloatType> rawImage, final Img<UnsignedShortType> segmentation,
                final int[] promptBoxXYXY)
        {
            // createMinMax has inclusive ends, so the example box {4, 4, 110, 60} covers 107 by 57
            // pixels; Views.interval keeps the raw image's coordinates, so cursor positions index
            // the segmentation directly.
            final RandomAccessibleInterval<FloatType> box = Views.interval(rawImage, Intervals.createMinMax(
                    promptBoxXYXY[0], promptBoxXYXY[1], promptBoxXYXY[2], promptBoxXYXY[3]));
            // Incremented before each fill, so the first region gets 1.
            final UnsignedShortType value = new UnsignedShortType();
            final Cursor<FloatType> c = Views.flatIterable(box).localizingCursor();
            while (c.hasNext()) {
                // A seed must be bright and not yet filled, so the remaining pixels of a region
                // that is already flooded are skipped and each region gets one value.
                if (c.next().get() > 100 && segmentation.getAt(c).get() == 0) {
                    value.set(value.get() + 1);
                    // Outside the box the raw image reads 0 and the segmentation reads 1, so the
                    // filter stops the fill at the box edge; RectangleShape(1, true) gives the 8
                    // neighbours without the centre.
                    FloodFill.fill(Views.extendZero(box), Views.extendValue(segmentation, 1), c, value,
                            new RectangleShape(1, true), (r, s) -> r.get() > 100 && s.get() == 0);
                }
            }
        }
    }

    public static Img<FloatType> blobs() {
        final Img<FloatType> img = ArrayImgs.floats(64, 48);
        final long[][] centres = { { 12, 12 }, { 40, 16 }, { 28, 36 } };
        final Cursor<FloatType> c = img.localizingCursor();
        while (c.hasNext()) {
            c.fwd();
            for (final long[] m : centres) {
                final double dx = c.getDoublePosition(0) - m[0], dy = c.getDoublePosition(1) - m[1];
                // Radius 5: each disc covers the 81 lattice points with dx² + dy² ≤ 25, all inside
                // the image and not overlapping, so 243 pixels are bright.
                if (dx * dx + dy * dy <= 25) c.get().set(200);
            }
        }
        return img;
    }

    /** A 2-D image as the viewer's 4-D source, at identity. */
    public static SourceAndConverter<FloatType> source(final Img<FloatType> img, final String name,
            final Converter<FloatType, ARGBType> converter)
    {
        // Adds z and t axes of size 1 (min 0, max 0) to make the 4-D single-level source.
        final RandomAccessibleInterval<FloatType>[] levels = new RandomAccessibleInterval[] {
                Views.addDimension(Views.addDimension(img, 0, 0), 0, 0) };
        return new SourceAndConverter<>(
                new RandomAccessibleIntervalMipmapSource4D<>(levels, new FloatType(),
                        new AffineTransform3D[] { new AffineTransform3D() },
                        new FinalVoxelDimensions("um", 1, 1, 1), name, true),
                converter, null);
    }

    public static void main(final String... args) throws Exception {
        final Img<FloatType> img = blobs();
        final SourceAndConverter<FloatType> sac =
                source(img, "blobs", RealARGBColorConverter.create(new FloatType(), 0, 255));

        final ViewerPanel viewer = new ViewerPanel("example", 128, 96);
        final AffineTransform3D zoom2 = new AffineTransform3D();
        // Screen = 2 × global, so the 64x48 image fills the 128x96 viewer.
        zoom2.set(2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0);
        viewer.state().setViewerTransform(zoom2);
        final BdvHandle bdvHandle = new BdvHandle(viewer);

        final Labeling labeling = new Labeling(img);
        final LabelingModel model = new LabelingModel(labeling);
        // Selecting A makes the transfer write A.
        model.selectedLabel().set(labeling.addLabel("A"));

        try (BdvPromptsController ctrl = new BdvPromptsController(bdvHandle)) {
            final ThresholdSegFill fill = new ThresholdSegFill(ctrl, model);
            // a box around the first two blobs, in screen pixels
            final int[] box = { 4, 4, 110, 60 };
            final BdvPromptsEvent event = new BdvPromptsEvent(bdvHandle,
                    Intervals.createMinMax(box[0], box[1], box[2], box[3]));
            fill.updateOrigImageForSource(sac, event);
            System.out.println("captured " + Intervals.numElements(fill.getRawImg()) + " screen pixels, "
                    + fill.getRawImg().stream().filter(v -> v.get() > 100).count() + " of them bright");
            fill.segment(box);
            // Each instance becomes its own label, so the two regions in the box should end up as
            // 'A' and 'A #1'.
            fill.setMaskTransfer(AbstractSegFill.MaskTransfer.INSTANCES_ALL);
            fill.updateLabelsFrom(fill.getSegImg(), event);
            for (final Label label : labeling.getLabels()) {
                // A one-element array because the lambda cannot change a local variable.
                final long[] n = { 0 };
                labeling.forEach(px -> { if (px.contains(label)) ++n[0]; });
                System.out.println("label '" + label.name() + "': " + n[0] + " pixels");
            }
        }

        final DiskCachedCellSegmentationImg<UnsignedShortType> seg = DiskCachedCellSegmentationImg.create(labeling);
        System.out.println("segmentation source: " + seg.getSAC(sac, false).getSpimSource().getName());
        seg.moveFromLabelImg(model, bdvHandle);
        // A TreeMap prints the values in ascending order, and merge counts the pixels for each
        // value.
        final Map<Integer, Integer> values = new TreeMap<>();
        seg.getImg().forEach(v -> { if (v.get() > 0) values.merge(v.get(), 1, Integer::sum); });
        System.out.println("segmentation values written (value=pixels): " + values);
    }
}
