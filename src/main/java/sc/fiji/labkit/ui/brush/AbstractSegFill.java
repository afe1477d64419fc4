package sc.fiji.labkit.ui.brush;

import bdv.interactive.services.BdvPromptsEvent;
import bdv.interactive.services.BdvPromptsViewService;
import bdv.util.BdvHandle;
import bdv.viewer.Interpolation;
import bdv.viewer.Source;
import bdv.viewer.SourceAndConverter;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.imglib2.Cursor;
import net.imglib2.RandomAccess;
import net.imglib2.RandomAccessibleInterval;
import net.imglib2.img.Img;
import net.imglib2.realtransform.AffineTransform3D;
import net.imglib2.roi.labeling.LabelingType;
import net.imglib2.type.numeric.ARGBType;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.integer.UnsignedShortType;
import net.imglib2.type.numeric.real.FloatType;
import net.imglib2.view.Views;

import sc.fiji.labkit.ui.labeling.Label;
import sc.fiji.labkit.ui.labeling.Labeling;
import sc.fiji.labkit.ui.models.LabelingModel;

/**
 *
 * Base class for prompt-driven segmentation: it keeps a cached copy of the
 * viewed image (and an empty segmentation image of the same size), and
 * transfers the resulting segmentation masks into the labeling.
 * The segmentation algorithm proper is left to the subclasses.
 *
 */
public abstract class AbstractSegFill {

    final BdvPromptsController ctrl;

    final LabelingModel model;

    final BdvHandle bdvHandle;

    public  AbstractSegFill(
            final BdvPromptsController promptsController,
            final LabelingModel model)
    {
        this.ctrl = promptsController;
        this.model = model;
        this.bdvHandle = promptsController.getBdvPromptsService().getBdvHandle();
    }

    public String getBdvName() {
        return bdvHandle.getViewerPanel().getName();
    }

    public LabelingModel getLabelingModel() { return model; }

    public BdvPromptsController getBdvPromptsController() { return ctrl; }

    public abstract void segment(
            final Img<FloatType> rawImage,
            final Img<UnsignedShortType> segmentation,
            final int[] promptBoxXYXY);

    /**
     * Uses the cached images, which stay null until one of the update methods has run.
     */
    public void segment(final int[] promptBoxXYXY) {
        segment(rawImg, segImg, promptBoxXYXY);
    }

    protected AtomicBoolean isEnabled = new AtomicBoolean(false);

    protected Img<FloatType> rawImg;

    protected Img<UnsignedShortType> segImg;

    public void setEnabled(final boolean enabled) { isEnabled.set(enabled); }

    public boolean getEnabled() { return isEnabled.get(); }

    public Img<FloatType> getRawImg() { return rawImg; }

    public Img<UnsignedShortType> getSegImg() { return segImg; }

    /**
     * Caching!
     */
    protected long cacheAtThisChangeCounter = -1;

    protected BdvPromptsEvent cacheForThisBdvPromptsEvent = null;

    protected Source<?> cacheForThisSource = null;

    protected boolean cacheWasForContrastAdjusted = false;

    /**
     * Returns true when fresh images were fetched and false when the cache is reused. Both update
     * methods lock this object, so the cache fields change together.
     */
    public synchronized <T extends RealType<T>> boolean updateOrigImageForSource(
            final SourceAndConverter<T> sac,
            final BdvPromptsEvent promptEvent)
    {
        /* If the source is the same and the counter is the same and the time/z-slice
        is the same, then we can re-use the stored Img<T> _cache.
        Otherwise, fetch a new view.
         */
        if (sac.getSpimSource().equals(cacheForThisSource) &&
                !cacheWasForContrastAdjusted &&  // test the other flag
                promptEvent.hasSameViewAs(cacheForThisBdvPromptsEvent) &&
                !ctrl.getOrigViewService().hasChangedSince(cacheAtThisChangeCounter))
        {
            return false;
        }

        // update the cache

        System.out.println("======> Fetching fresh orig view now, for source: " +
                sac.getSpimSource().getName());
        final BdvPromptsViewService.CapturedView<FloatType> view =
                ctrl.getOrigViewService().getEventView(
                        sac.getSpimSource(),
                        new FloatType(),
                        promptEvent,
                        Interpolation.NLINEAR);

        // 1. retrieve the captured image
        rawImg = view.getImage();

        // 2. use an empty container image (created as a store for the seg results)
        segImg = rawImg.factory()
                .imgFactory(new UnsignedShortType())
                .create(rawImg);

        // 3. update the caching data
        cacheAtThisChangeCounter = ctrl.getOrigViewService().getChangeCounter();
        cacheForThisBdvPromptsEvent = promptEvent;
        cacheForThisSource = sac.getSpimSource();
        cacheWasForContrastAdjusted = false;

        return true;
    }

    public synchronized <T extends RealType<T>> boolean updateConvImageForSource(
            final SourceAndConverter<T> sac,
            final BdvPromptsEvent promptEvent)
    {
        /* If the source is the same and the counter is the same and the time/z-slice
        is the same, then we can re-use the stored Img<T> _cache.
        Otherwise, fetch a new view.
         */
        if (sac.getSpimSource().equals(cacheForThisSource) &&
                cacheWasForContrastAdjusted &&  // test the other flag
                promptEvent.hasSameViewAs(cacheForThisBdvPromptsEvent) &&
                !ctrl.getConvViewServiceFor(sac).hasChangedSince(cacheAtThisChangeCounter))
        {
            return false;
        }

        // update the cache

        System.out.println("======> Fetching fresh contrast-adjusted view now, for source: " +
                sac.getSpimSource().getName());
        final BdvPromptsViewService.CapturedView<FloatType> view =
                ctrl.getConvViewServiceFor(sac).getEventConvertedView(
                        new FloatType(),
                        promptEvent,
                        Interpolation.NLINEAR);

        // 1. retrieve the captured image
        rawImg = view.getImage();

        // 2. use an empty container image (created as a store for the seg results)
        segImg = rawImg.factory()
                .imgFactory(new UnsignedShortType())
                .create(rawImg);

        // 3. update the caching data
        cacheAtThisChangeCounter = ctrl.getConvViewServiceFor(sac).getChangeCounter();
        cacheForThisBdvPromptsEvent = promptEvent;
        cacheForThisSource = sac.getSpimSource();
        cacheWasForContrastAdjusted = true;

        return true;
    }

    protected boolean allowOverlappingLabels = false;

    public void setOverlapping(final boolean newState) {
        allowOverlappingLabels = newState;
    }

    public boolean getOverlapping() {
        return allowOverlappingLabels;
    }

    protected volatile boolean seedsDebugToFiji = false;

    public void setSeedsDebugToFiji(final boolean newState) { seedsDebugToFiji = newState; }

    public boolean getSeedsDebugToFiji() { return seedsDebugToFiji; }

    /**
     * How to convert a segmentation mask into a labeling datastructure.
     *
     * <p>
     * We assume that the segmentation {@code Img} uses values >= 0:
     * 0 is the background, values > 0 indicate the spatial locations of
     * individual "objects". Binary modes put all objects into one label,
     * instance modes put each object value into its own label.
     * The boundary modes skip objects touching the border of the prompt box.
     * </p>
     */
    public enum MaskTransfer {

        // TODO: sanity checks, perhaps also work on a cache image before applying to the labeling datastructure

        BINARY_ALL("Binary: all into the current label", true, false),

        BINARY_NO_BOUNDARY("Binary: except cells touching the box boundary", true, true),

        INSTANCES_ALL("Instances: each cell into its own label", false, false),

        INSTANCES_NO_BOUNDARY("Instances: except cells touching the box boundary", false, true);

        private final String title;
        public final boolean binarize;
        public final boolean excludeBoundary;

        MaskTransfer(final String title, final boolean binarize, final boolean excludeBoundary) {
            this.title = title;
            this.binarize = binarize;
            this.excludeBoundary = excludeBoundary;
        }

        @Override
        public String toString() {
            return title;
        }

    }

    /**
     * Read once per transfer, so a mode change made while a transfer runs takes effect only on the
     * next one.
     */
    protected volatile MaskTransfer maskTransfer = MaskTransfer.BINARY_ALL;

    public void setMaskTransfer(final MaskTransfer newMode) {
        maskTransfer = newMode;
    }

    public MaskTransfer getMaskTransfer() {
        return maskTransfer;
    }

    public void updateLabelsFrom(
            final Img<UnsignedShortType> segMask,
            final BdvPromptsEvent promptEvent)
    {
        final MaskTransfer mode = maskTransfer;

        final Labeling labeling = model.labeling().get();
        final Label selectedLabel = model.selectedLabel().get();
        // When nothing is selected, a label "SAI" is created and used.
        final Label startWithThisLabel =
                selectedLabel != null ? selectedLabel : labeling.addLabel("SAI");

        // fire a notification in case we needed to create a new label
        if (selectedLabel != startWithThisLabel)
            model.labeling().notifier().notifyListeners();

        // coordinates of 2D screen pixels, projected into the source label image
        final RandomAccess<LabelingType<Label>> ra = labeling.randomAccess();

        // transformation from the screen (prompt) coordinates to the label image
        final AffineTransform3D screenToSourceT
                = promptEvent.getGlobalToScreenTransform()
                .concatenate(model.labelTransformation()).inverse();
        final double[] pos = new double[3];

        // we have the segmentation image in the prompt view dimensions/pose, and
        // 2D screen region in the canvas, hence this:
        final RandomAccessibleInterval<UnsignedShortType> promptView =
                Views.interval(segMask, promptEvent.asInterval());
        // Boundary objects are looked up only on the prompt box, not on the whole mask.
        final Set<Integer> excludedValues =
                mode.excludeBoundary
                ? collectBoundaryValues(promptView)
                : Collections.emptySet();
        final Map<Integer, Label> valueToLabel = new HashMap<>();  // label data of value (if not binarize)
        int numAddedNewLabels = 0;
        final Cursor<UnsignedShortType> smlc = promptView.localizingCursor();
        while (smlc.hasNext()) {
            final int value = smlc.next().getInteger();
            if (value != 0 && !excludedValues.contains(value))
            {
                Label label = startWithThisLabel;
                // In instance mode the first object value met in cursor order takes the start
                // label and each later value gets a new one.
                if (!mode.binarize) {
                    label = valueToLabel.get(value);
                    if (label == null) {
                        label = valueToLabel.isEmpty()
                                // if the map is empty, use the label selected by the user
                                ? startWithThisLabel
                                // or create a new label
                                : addNewLabel(labeling, selectedLabel, ++numAddedNewLabels);
                        valueToLabel.put(value, label);
                    }
                }

                smlc.localize(pos);  // screen coordinates
                // The screen plane is taken at depth 0, like the current view.
                pos[2] = 0;          // TODO: have a notion of z-slice within the ROI
                screenToSourceT.apply(pos, pos);

                final LabelingType<Label> px = ra.setPositionAndGet(
                        new long[]{Math.round(pos[0]), Math.round(pos[1]), Math.round(pos[2])});
                // By default only unlabeled pixels receive the label; several screen pixels
                // landing on one source pixel add the label only once, since the labeling type is
                // a set.
                if (px.isEmpty() || allowOverlappingLabels) {
                    // note: ignoring the problem with label occlusion
                    px.add(label);
                }
            }
        }

        // fire a notification in case we needed to create a new label
        if (numAddedNewLabels > 0)
            model.labeling().notifier().notifyListeners();
    }

    /**
     * Collects the non-zero values found on the boundary of the image box,
     * i.e. the values of the objects that touch the boundary.
     */
    static Set<Integer> collectBoundaryValues(final RandomAccessibleInterval<UnsignedShortType> img) {
        // Only axes 0 and 1 are scanned; corners are read twice, which the set absorbs.
        final Set<Integer> values = new HashSet<>();
        final RandomAccess<UnsignedShortType> ra = img.randomAccess();
        final long minX = img.min(0);
        final long maxX = img.max(0);
        final long minY = img.min(1);
        final long maxY = img.max(1);
        for (long x = minX; x <= maxX; ++x) {
            values.add(ra.setPositionAndGet(new long[] {x, minY}).getInteger());
            values.add(ra.setPositionAndGet(new long[] {x, maxY}).getInteger());
        }
        for (long y = minY; y <= maxY; ++y) {
            values.add(ra.setPositionAndGet(new long[] {minX, y}).getInteger());
            values.add(ra.setPositionAndGet(new long[] {maxX, y}).getInteger());
        }
        values.remove(0);  // the background is never excluded
        return values;
    }

    /**
     * Add a new label to this labeling, named after the base label and the index.
     * If a base label is given, the new label gets a variant of its color.
     */
    static Label addNewLabel(final Labeling labeling, final Label baseLabel, final int index) {
        // E.g. base "A" with index 2 gives "A #2"; with no base label, "SAI #2".
        final String name = baseLabel != null ? baseLabel.name() + " #" + index : "SAI #" + index;
        final Label newL = labeling.addLabel(name);
        if (baseLabel != null)
            // colorize to be somewhat similar
            newL.setColor(new ARGBType(ColorVariants.variant(baseLabel.color().get(), index)));
        return newL;
    }

    /**
     * Create a few variations on initial color (ARGB) via HSV transformations.
     */
    public static final class ColorVariants {

        private ColorVariants() {}

        // fixed (dH, dS, dV) deltas, cycled by the variant index
        private static final float[][] DELTAS = { { 0.0f, -0.25f, 0.0f }, { 0.0f, 0.0f, -0.25f },
                { 0.02f, -0.15f, 0.15f }, { -0.02f, 0.15f, -0.15f },
                { 0.0f, -0.35f, -0.2f }, { 0.03f, 0.0f, -0.35f }
        };

        public static int variant(final int argb, final int i) {
            // floorMod keeps negative indices in range; index 6 reuses the deltas of index 0.
            final float[] d = DELTAS[Math.floorMod(i, DELTAS.length)];
            return modify(argb, d[0], d[1], d[2]);
        }

        public static int randomVariant(final int argb, final Random rnd,
                final float maxDH, final float maxDSV)
        {
            // Each delta is uniform in [-max, max).
            return modify(argb,
                    (2 * rnd.nextFloat() - 1) * maxDH,
                    (2 * rnd.nextFloat() - 1) * maxDSV,
                    (2 * rnd.nextFloat() - 1) * maxDSV);
        }

        /**
         * Returns a label color with dH, ... shifted/altered via addition in [0, 1].
         * Useful to create (moderately) distinguishable shades of the same color.
         */
        public static int modify(final int argb,
                final float dH, final float dS, final float dV)
        {
            final float[] hsv = Color.RGBtoHSB(
                    (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF,
                    null);
            // No wrap is needed here: HSBtoRGB uses only the fractional part of the hue.
            final float h = hsv[0] + dH;
            // Near-grey colours keep their saturation, so their arbitrary hue is not turned into a
            // tint.
            final float s = hsv[1] < 0.05f ? hsv[1] : shift(hsv[1], dS);
            final float v = shift(hsv[2], dV);
            // The alpha byte of the input is kept.
            return (argb & 0xFF000000) | (Color.HSBtoRGB(h, s, v) & 0xFFFFFF);
        }

        /**
         * A shift that leaves [0, 1] is applied the other way and clamped; e.g. 0.1 with -0.25
         * gives 0.35, and 0.9 with 0.15 gives 0.75.
         */
        private static float shift(final float x, final float d) {
            final float y = x + d;
            return y < 0 || y > 1
                    ? Math.max(0, Math.min(1, x - d))
                    : y;
        }

    }

}
