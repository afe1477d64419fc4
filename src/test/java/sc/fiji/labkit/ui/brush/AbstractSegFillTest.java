/*
 * Tests AbstractSegFill and BdvPromptsController with an 8x6 viewer over a smaller 5x4 labeling.
 * They check that there is one conversion service per source, that raw or contrast-adjusted views
 * are captured and reused while the view stays the same, and that segment receives the cached
 * images. They also cover the four mask-transfer modes, the label made when none is selected,
 * overlapping labels, and the colour-variant helpers.
 */
package sc.fiji.labkit.ui.brush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bdv.interactive.services.BdvPromptsEvent;
import bdv.interactive.services.ConvertedViewsService;
import bdv.util.BdvHandle;
import bdv.viewer.SourceAndConverter;
import bdv.viewer.ViewerPanel;

import java.util.Random;

import net.imglib2.Cursor;
import net.imglib2.display.RealARGBColorConverter;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgs;
import net.imglib2.realtransform.AffineTransform3D;
import net.imglib2.type.numeric.integer.UnsignedShortType;
import net.imglib2.type.numeric.real.FloatType;
import net.imglib2.util.Intervals;

import org.junit.Test;

import sc.fiji.labkit.ui.Example;
import sc.fiji.labkit.ui.brush.AbstractSegFill.ColorVariants;
import sc.fiji.labkit.ui.brush.AbstractSegFill.MaskTransfer;
import sc.fiji.labkit.ui.labeling.Label;
import sc.fiji.labkit.ui.labeling.Labeling;
import sc.fiji.labkit.ui.models.LabelingModel;

public class AbstractSegFillTest {

    /**
     * The same size as the source, and the view starts at identity, so screen pixel (x,y) reads
     * source pixel (x,y).
     */
    private final ViewerPanel viewer = new ViewerPanel("v", 8, 6);
    private final BdvHandle bdvHandle = new BdvHandle(viewer);
    private final BdvPromptsController ctrl = new BdvPromptsController(bdvHandle);
    // labeling smaller than the screen: the screen and prompt box reach past it
    private final Labeling labeling = new Labeling(Intervals.createMinSize(0, 0, 5, 4));
    private final LabelingModel model = new LabelingModel(labeling);
    /**
     * Records the box that the subclass's segment received.
     */
    private int[] segmentedBox;

    /**
     * Checks that segment is given the cached images themselves, not copies.
     */
    private final AbstractSegFill fill = new AbstractSegFill(ctrl, model) {
        @Override
        public void segment(final Img<FloatType> raw, final Img<UnsignedShortType> seg, final int[] box) {
            assertSame(getRawImg(), raw);
            assertSame(getSegImg(), seg);
            segmentedBox = box;
        }
    };

    /**
     * A range of 0..100 shows a value v as about v × 2.55 on the 0..255 scale.
     */
    private final RealARGBColorConverter<FloatType> converter = RealARGBColorConverter.create(new FloatType(), 0, 100);
    private final SourceAndConverter<FloatType> sac = source();

    /** An 8x6 image whose value at (x, y) is x + 10 y, seen through a 0..100 display range. */
    private SourceAndConverter<FloatType> source() {
        final Img<FloatType> img = ArrayImgs.floats(8, 6);
        final Cursor<FloatType> c = img.localizingCursor();
        while (c.hasNext())
            c.next().set(c.getIntPosition(0) + 10 * c.getIntPosition(1));
        return Example.source(img, "ramp", converter);
    }

    private BdvPromptsEvent event() {
        // Screen x 1..6 and y 1..4, ends included.
        return new BdvPromptsEvent(bdvHandle, Intervals.createMinMax(1, 1, 6, 4));
    }

    private float raw(final int x, final int y) { return fill.getRawImg().getAt(x, y).get(); }

    @Test
    public void controllerMakesOneConvertedViewsServiceASource() {
        final ConvertedViewsService service = ctrl.getConvViewServiceFor(sac);
        assertSame(service, ctrl.getConvViewServiceFor(sac));
        // A new source with equal contents still gets its own service.
        assertNotSame(service, ctrl.getConvViewServiceFor(source()));
        ctrl.registerNewSAC(sac);
        assertSame(service, ctrl.getConvViewServiceFor(sac));
        ctrl.unregisterSAC(sac);
        // Unregistering drops the service, so the next call makes a new one.
        assertNotSame(service, ctrl.getConvViewServiceFor(sac));
    }

    @Test
    public void capturesTheViewAndReusesItWhileTheViewStays() {
        // true means a new capture; with the identity view, pixel (3,2) reads 3 + 10·2 = 23.
        assertTrue(fill.updateOrigImageForSource(sac, event()));
        assertEquals(23, raw(3, 2), 1e-6);
        assertArrayEquals(Intervals.dimensionsAsLongArray(fill.getRawImg()), Intervals.dimensionsAsLongArray(fill.getSegImg()));
        assertTrue(fill.getSegImg().stream().allMatch(v -> v.get() == 0));
        // Same view: nothing is captured again.
        assertFalse(fill.updateOrigImageForSource(sac, event()));

        final AffineTransform3D shift = new AffineTransform3D();
        // Global-to-screen x' = x + 1, so screen (3,2) shows global (2,2) = 22, and screen (0,2)
        // shows global x -1, outside the source.
        shift.set(1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0);
        viewer.state().setViewerTransform(shift);
        assertTrue(fill.updateOrigImageForSource(sac, event()));
        assertEquals(22, raw(3, 2), 1e-6);
        assertEquals(0, raw(0, 2), 1e-6);  // outside the source
    }

    @Test
    public void capturesTheContrastAdjustedViewAnew() {
        assertTrue(fill.updateConvImageForSource(sac, event()));
        // 23 × 2.55 ≈ 58.7 on the display scale.
        assertEquals(23 * 2.55, raw(3, 2), 1);
        assertFalse(fill.updateConvImageForSource(sac, event()));
        converter.setMax(50);
        // Changing only the converter's range is expected to force a new capture: 23 × 5.1 ≈
        // 117.3.
        assertTrue(fill.updateConvImageForSource(sac, event()));
        assertEquals(23 * 5.1, raw(3, 2), 1);
        // Switching between raw and converted capture counts as a change each time, even in the
        // same view.
        assertTrue(fill.updateOrigImageForSource(sac, event()));
        assertTrue(fill.updateConvImageForSource(sac, event()));
    }

    @Test
    public void segmentsTheCachedImagesInTheBox() {
        fill.updateOrigImageForSource(sac, event());
        fill.segment(new int[] { 1, 1, 6, 4 });
        assertArrayEquals(new int[] { 1, 1, 6, 4 }, segmentedBox);
    }

    /** Objects: 5 inside the box, 9 on its border, 12 inside and partly past the labeling, 3 outside the box. */
    private String transfer(final MaskTransfer mode) {
        final Img<UnsignedShortType> mask = ArrayImgs.unsignedShorts(8, 6);
        // Entries are screen x, y and object value; with identity transforms, screen, global and
        // labeling coordinates coincide.
        final int[][] objects = { { 2, 2, 5 }, { 3, 2, 5 }, { 1, 3, 9 }, { 4, 3, 12 }, { 5, 3, 12 }, { 0, 0, 3 } };
        for (final int[] o : objects)
            mask.getAt(o[0], o[1]).set(o[2]);
        fill.setMaskTransfer(mode);
        fill.updateLabelsFrom(mask, event());
        final StringBuilder s = new StringBuilder();
        for (int y = 0; y < 4; ++y)
            for (int x = 0; x < 5; ++x)
                for (final Label l : labeling.getLabels())
                    if (labeling.getAt(x, y).contains(l))
                        s.append(x).append(',').append(y).append(':').append(l.name()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void transfersTheMaskInEachMode() {
        final Label a = labeling.addLabel("A");
        model.selectedLabel().set(a);
        // Every object in the box, border included, is written; only object 3 at (0,0) is left
        // out.
        assertEquals("2,2:A 3,2:A 1,3:A 4,3:A", transfer(MaskTransfer.BINARY_ALL));
        labeling.forEach(px -> px.remove(a));
        // Object 9 touches the box's border at x = 1 and is dropped; object 12 is kept, since it
        // crosses the labeling's edge, not the box's.
        assertEquals("2,2:A 3,2:A 4,3:A", transfer(MaskTransfer.BINARY_NO_BOUNDARY));
        labeling.forEach(px -> px.remove(a));
        // The first object keeps A, and the next ones get new labels 'A #1' and 'A #2'.
        assertEquals("2,2:A 3,2:A 1,3:A #1 4,3:A #2", transfer(MaskTransfer.INSTANCES_ALL));
        // The label at index 2, 'A #2', gets variant 2 of A's colour.
        assertEquals(ColorVariants.variant(a.color().get(), 2), labeling.getLabels().get(2).color().get());
        // Clears the pixels but keeps every label, so the next transfer starts with four labels
        // and no pixels.
        labeling.getLabels().forEach(l -> labeling.forEach(px -> px.remove(l)));
        assertEquals("2,2:A 3,2:A 4,3:A #1", transfer(MaskTransfer.INSTANCES_NO_BOUNDARY));
    }

    @Test
    public void makesTheSaiLabelWhenNothingIsSelectedAndOverlapsOnlyWhenAllowed() {
        final int[] notified = { 0 };
        model.labeling().notifier().addListener(() -> ++notified[0]);
        // With no label selected, a label named SAI is made; this one transfer is expected to
        // notify the labeling's listeners twice.
        assertEquals("2,2:SAI 3,2:SAI 1,3:SAI #1 4,3:SAI #2", transfer(MaskTransfer.INSTANCES_ALL));
        assertEquals(2, notified[0]);

        model.selectedLabel().set(labeling.addLabel("B"));
        // With overlapping off, pixels that already hold SAI are left as they are, so B is not
        // added.
        assertEquals("2,2:SAI 3,2:SAI 1,3:SAI #1 4,3:SAI #2", transfer(MaskTransfer.BINARY_ALL));
        fill.setOverlapping(true);
        // With overlapping on, B is added next to the existing labels.
        assertEquals("2,2:SAI 2,2:B 3,2:SAI 3,2:B 1,3:SAI #1 1,3:B 4,3:SAI #2 4,3:B", transfer(MaskTransfer.BINARY_ALL));
    }

    @Test
    public void colorVariantsKeepAlphaAndGreyAndReflectShifts() {
        final int red = 0x80E60000;  // V = 0.9: +0.15 leaves [0, 1] and is reflected to 0.75
        final int shifted = ColorVariants.modify(red, 0, 0, 0.15f);
        // The alpha byte 0x80 survives the shift.
        assertEquals(0x80, shifted >>> 24);
        assertEquals(192, (shifted >> 16) & 0xFF);
        // Grey has no saturation, so lowering it changes nothing.
        assertEquals(0xFF808080, ColorVariants.modify(0xFF808080, 0, -0.25f, 0));
        // Variant 6 repeats variant 0.
        assertEquals(ColorVariants.variant(red, 0), ColorVariants.variant(red, 6));
        // With zero ranges, the random variant is the colour itself.
        assertEquals(red, ColorVariants.randomVariant(red, new Random(1), 0, 0));
    }
}
