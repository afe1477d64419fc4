/*
 * Exercises DiskCachedCellSegmentationImg in several ways: creating a zero-filled, writable image
 * from an interval or a labeling; warning on a very large allocation and formatting byte counts;
 * copying or moving one 8-connected region of a label into the next unused value; moving the
 * selected label's regions that are visible at the viewer's timepoint; and showing the result as a
 * source placed like another source, with a value-to-colour converter. JUnit makes a fresh
 * instance for each test, so the shared labeling, label A and segmentation start empty in each
 * one.
 */
package sc.fiji.labkit.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bdv.util.BdvHandle;
import bdv.util.RandomAccessibleIntervalMipmapSource4D;
import bdv.viewer.Source;
import bdv.viewer.SourceAndConverter;
import bdv.viewer.ViewerPanel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import mpicbg.spim.data.sequence.FinalVoxelDimensions;

import net.imglib2.Point;
import net.imglib2.RandomAccessibleInterval;
import net.imglib2.img.array.ArrayImgs;
import net.imglib2.realtransform.AffineTransform3D;
import net.imglib2.type.numeric.ARGBType;
import net.imglib2.type.numeric.integer.UnsignedShortType;
import net.imglib2.type.numeric.real.FloatType;
import net.imglib2.util.Intervals;
import net.imglib2.view.Views;

import org.junit.Test;

import sc.fiji.labkit.ui.labeling.Label;
import sc.fiji.labkit.ui.labeling.Labeling;
import sc.fiji.labkit.ui.models.LabelingModel;

public class DiskCachedCellSegmentationImgTest {

    private final Labeling labeling = new Labeling(Intervals.createMinSize(0, 0, 10, 8));
    private final Label a = labeling.addLabel("A");
    private final DiskCachedCellSegmentationImg<UnsignedShortType> seg = DiskCachedCellSegmentationImg.create(labeling);

    /**
     * Goes through the labeling's random access, which creates and stores the pixel's set on first
     * use, so the added label is kept; at a position outside the interval it would get a throwaway
     * set instead.
     */
    private void label(final Labeling l, final Label label, final long... pos) { l.getAt(pos).add(label); }

    private int seg(final long... pos) { return seg.getImg().getAt(pos).get(); }

    @Test
    public void createsZeroWritableImageAndReportsItsSize() {
        final DiskCachedCellSegmentationImg<UnsignedShortType> s =
                DiskCachedCellSegmentationImg.create(Intervals.createMinSize(0, 0, 100, 50));
        // 100 by 50 gives 5000 pixels.
        assertEquals(5000, Intervals.numElements(s.getImg()));
        assertTrue(s.getImg().stream().allMatch(v -> v.get() == 0));
        s.getImg().getAt(70, 40).set(7);
        assertEquals(7, s.getImg().getAt(70, 40).get());

        // Output is captured so the test can look for the warning, and the finally block restores
        // the console even if the constructor throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // 70000 by 70000 floats is 4.9e9 pixels, about 19.6e9 bytes.
            new DiskCachedCellSegmentationImg<>(new FloatType(), Intervals.createMinSize(0, 0, 70000, 70000));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("WARN"));
        // Exactly 1024 of a unit is still printed in that unit (1<<30 bytes gives 1024.0 MB),
        // while 3<<29 bytes is past it and gives 1.5 GB; there is always one decimal.
        assertEquals("1024.0 MB", s.reportSize(1L << 30));
        assertEquals("1.5 GB", s.reportSize(3L << 29));
        assertEquals("1024.0 KB", s.reportSize(1L << 20));
        assertEquals("2.0 KB", s.reportSize(2048));
    }

    @Test
    public void copiesEightConnectedRegionWithNextUnusedValue() {
        final Label b = labeling.addLabel("B");
        // (0,0) and (1,1) touch only diagonally, so under 8-connectivity they form one region, and
        // (5,5) forms a second one.
        label(labeling, a, 0, 0); label(labeling, a, 1, 1); label(labeling, a, 5, 5);
        label(labeling, b, 3, 3);
        // The seeds have four coordinates although the labeling is 2-D, and the assertions expect
        // the result to follow only the first two.
        seg.copyFromLabelImg(labeling, a, new Point(1, 1, 0, 0));
        seg.copyFromLabelImg(labeling, a, new Point(3, 3, 0, 0));  // no A there: no value used
        seg.copyFromLabelImg(labeling, a, new Point(5, 5, 0, 0));
        assertEquals(1, seg(0, 0));
        assertEquals(1, seg(1, 1));
        assertEquals(0, seg(3, 3));
        // (5,5) gets 2, not 3, because the seed at (3,3) used up no value.
        assertEquals(2, seg(5, 5));
        // Copying leaves the label in the labeling.
        assertTrue(labeling.getAt(0, 0).contains(a));
    }

    @Test
    public void moveRemovesTheLabelFromTheMovedRegionOnly() {
        label(labeling, a, 0, 0); label(labeling, a, 1, 1); label(labeling, a, 5, 5);
        // The seed at (0,0) moves the diagonal pair, so A is removed from both pixels, while the
        // separate pixel at (5,5) keeps A and stays 0.
        seg.moveFromLabelImg(labeling, a, new Point(0, 0));
        assertEquals(1, seg(1, 1));
        assertFalse(labeling.getAt(0, 0).contains(a));
        assertFalse(labeling.getAt(1, 1).contains(a));
        assertTrue(labeling.getAt(5, 5).contains(a));
        assertEquals(0, seg(5, 5));
    }

    @Test
    public void movesTheRegionsSeenOnScreenAtTheCurrentTimepoint() {
        // 10 by 8 by 3, and the last axis is time.
        final Labeling xyt = new Labeling(Intervals.createMinSize(0, 0, 0, 10, 8, 3), true);
        final Label sel = xyt.addLabel("S");
        label(xyt, sel, 0, 2, 1); label(xyt, sel, 1, 3, 1);  // one region
        label(xyt, sel, 6, 6, 1);                            // another
        label(xyt, sel, 9, 1, 1);                            // off screen
        label(xyt, sel, 3, 5, 0);                            // another timepoint
        final LabelingModel model = new LabelingModel(xyt);
        model.selectedLabel().set(sel);
        final AffineTransform3D shift = new AffineTransform3D();
        // Shifts labeling x by +2 into global space: (9,1) lands at x 11, past the 10-pixel-wide
        // viewer, so that region is expected to stay at 0; (6,6) lands at 8 and is still seen.
        shift.set(1, 0, 0, 2, 0, 1, 0, 0, 0, 0, 1, 0);
        model.labelTransformation().set(shift);
        // A one-element array so the anonymous class can count the repaint requests.
        final int[] repaints = { 0 };
        final ViewerPanel viewer = new ViewerPanel("v", 10, 8) {
            @Override
            public void requestRepaint() { ++repaints[0]; }
        };
        // Only timepoint 1 is considered, so the label at (3,5,0) is neither written nor removed.
        viewer.state().setCurrentTimepoint(1);
        final DiskCachedCellSegmentationImg<UnsignedShortType> s = DiskCachedCellSegmentationImg.create(xyt);

        s.moveFromLabelImg(model, new BdvHandle(viewer));
        assertEquals(1, s.getImg().getAt(0, 2, 1).get());
        assertEquals(1, s.getImg().getAt(1, 3, 1).get());
        assertEquals(2, s.getImg().getAt(6, 6, 1).get());
        assertEquals(0, s.getImg().getAt(9, 1, 1).get());
        assertEquals(0, s.getImg().getAt(3, 5, 0).get());
        assertFalse(xyt.getAt(6, 6, 1).contains(sel));
        assertTrue(xyt.getAt(3, 5, 0).contains(sel));
        // One move should ask for exactly one repaint.
        assertEquals(1, repaints[0]);
    }

    @Test
    public void showsTheSegmentationPlacedLikeTheGivenSource() {
        final AffineTransform3D scale = new AffineTransform3D();
        // The source is placed with x' = 2x + 5 and y' = 3y.
        scale.set(2, 0, 0, 5, 0, 3, 0, 0, 0, 0, 1, 0);
        final RandomAccessibleInterval<FloatType>[] imgs = new RandomAccessibleInterval[] { ArrayImgs.floats(4, 4, 1, 1) };
        final SourceAndConverter<FloatType> mimic = new SourceAndConverter<>(
                new RandomAccessibleIntervalMipmapSource4D<>(imgs, new FloatType(), new AffineTransform3D[] { scale },
                        new FinalVoxelDimensions("um", 1, 1, 1), "mimic", true), null, null);
        final DiskCachedCellSegmentationImg<UnsignedShortType> xyt =
                DiskCachedCellSegmentationImg.create(Intervals.createMinSize(0, 0, 0, 10, 8, 3));
        xyt.getImg().getAt(4, 5, 2).set(3);

        final Source<UnsignedShortType> source = xyt.getSAC(mimic, true).getSpimSource();
        // The second call, with other arguments, is expected to return the same cached object.
        assertSame(xyt.getSAC(null, false), xyt.getSAC(mimic, true));
        final AffineTransform3D placed = new AffineTransform3D();
        source.getSourceTransform(0, 0, placed);
        assertArrayEquals(scale.getRowPackedCopy(), placed.getRowPackedCopy(), 0);
        // Timepoint 2 at level 0 is served as a 3-D image whose depth index 0 holds the value
        // written at (4,5,2).
        assertEquals(3, source.getSource(2, 0).getAt(4, 5, 0).get());

        final ARGBType color = new ARGBType();
        // Value 0 maps to 0, and the others to colours with an alpha byte of 0; 8 repeats the
        // colour of 1.
        final int[] expected = { 0, 0x00BB00, 0xBB0000, 0x00BB00 };
        final int[] values = { 0, 1, 7, 8 };
        for (int i = 0; i < values.length; ++i) {
            seg.converter.convert(new UnsignedShortType(values[i]), color);
            assertEquals(expected[i], color.get());
        }
    }
}
