package sc.fiji.labkit.ui.labeling;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.imagej.axis.Axes;
import net.imagej.axis.AxisType;
import net.imagej.axis.CalibratedAxis;
import net.imagej.axis.DefaultLinearAxis;
import net.imglib2.AbstractInterval;
import net.imglib2.Interval;
import net.imglib2.Point;
import net.imglib2.RandomAccess;
import net.imglib2.RandomAccessibleInterval;
import net.imglib2.roi.labeling.LabelingType;
import net.imglib2.type.numeric.ARGBType;

/**
 *
 * An image of label sets: each pixel holds its own set of labels, empty at first.
 * Positions outside the interval read as an empty set, and labels added there are not kept.
 *
 */
public class Labeling extends AbstractInterval implements RandomAccessibleInterval<LabelingType<Label>> {

    private final List<CalibratedAxis> axes = new ArrayList<>();

    private final List<Label> labels = new ArrayList<>();

    // created on first access, so that unvisited pixels cost no set
    private final LabelingType<Label>[] pixels;

    /**
     * The axes are X, Y and Z in this order, as many as the interval has.
     */
    public Labeling(final Interval interval) {
        this(interval, false);
    }

    /**
     * With lastAxisIsTime, the last axis is time and those before it are X, Y (and Z).
     */
    public Labeling(final Interval interval, final boolean lastAxisIsTime) {
        super(interval);
        final AxisType[] spatial = { Axes.X, Axes.Y, Axes.Z };
        for (int d = 0; d < n; ++d)
            axes.add(new DefaultLinearAxis(lastAxisIsTime && d == n - 1 ? Axes.TIME : spatial[d]));
        pixels = (LabelingType<Label>[]) new LabelingType<?>[Math.toIntExact(size())];
    }

    public List<CalibratedAxis> axes() {
        return axes;
    }

    public List<Label> getLabels() {
        return Collections.unmodifiableList(labels);
    }

    /**
     * Adds a new label with a colour of its own: the hues step by the golden ratio.
     */
    public Label addLabel(final String name) {
        final float hue = labels.size() * 0.618034f;
        final Label label = new Label(name, new ARGBType(Color.HSBtoRGB(hue, 0.8f, 1f)));
        labels.add(label);
        return label;
    }

    @Override
    public RandomAccess<LabelingType<Label>> randomAccess() {
        return new LabelingAccess();
    }

    @Override
    public RandomAccess<LabelingType<Label>> randomAccess(final Interval interval) {
        return randomAccess();
    }

    /**
     * Uses the first numDimensions() coordinates of the positions it is given.
     */
    private class LabelingAccess extends Point implements RandomAccess<LabelingType<Label>> {

        LabelingAccess() {
            super(Labeling.this.numDimensions());
        }

        @Override
        public LabelingType<Label> get() {
            long index = 0;
            for (int d = n - 1; d >= 0; --d) {
                if (position[d] < min[d] || position[d] > max[d])
                    return new LabelingType<>();
                index = index * dimension(d) + position[d] - min[d];
            }
            final int i = (int) index;
            if (pixels[i] == null)
                pixels[i] = new LabelingType<>();
            return pixels[i];
        }

        @Override
        public LabelingAccess copy() {
            final LabelingAccess copy = new LabelingAccess();
            copy.setPosition(this);
            return copy;
        }
    }
}
