/*
 * Holds the labeling being edited, the selected label and the transform from labeling to global
 * coordinates, all handed out by reference. The labeling and the selected label sit in Holders
 * whose set only replaces the value and calls no listener, so code that changes a held value, or
 * the labeling's pixels, must call notifier().notifyListeners() itself. The transformation is a
 * single object that is changed in place.
 */
package sc.fiji.labkit.ui.models;

import java.util.ArrayList;
import java.util.List;

import net.imglib2.realtransform.AffineTransform3D;

import sc.fiji.labkit.ui.labeling.Label;
import sc.fiji.labkit.ui.labeling.Labeling;

/**
 *
 * The labeling that the user works on, the selected label, and the transformation
 * from labeling to global coordinates.
 *
 */
public class LabelingModel {

    private final Holder<Labeling> labeling;

    /**
     * Starts as null until a caller picks a label.
     */
    private final Holder<Label> selectedLabel = new Holder<>(null);

    private final AffineTransform3D labelTransformation = new AffineTransform3D();

    public LabelingModel(final Labeling labeling) {
        this.labeling = new Holder<>(labeling);
    }

    public Holder<Labeling> labeling() { return labeling; }

    public Holder<Label> selectedLabel() { return selectedLabel; }

    /** From labeling to global coordinates, identity at first. */
    public AffineTransform3D labelTransformation() { return labelTransformation; }

    public static class Holder<T> {

        private T value;

        private final Notifier notifier = new Notifier();

        Holder(final T value) {
            this.value = value;
        }

        public T get() { return value; }

        public void set(final T value) { this.value = value; }

        public Notifier notifier() { return notifier; }
    }

    public static class Notifier {

        private final List<Runnable> listeners = new ArrayList<>();

        public void addListener(final Runnable listener) { listeners.add(listener); }

        /**
         * Listeners run in the order they were added; if one throws, the ones after it do not run.
         */
        public void notifyListeners() { listeners.forEach(Runnable::run); }
    }
}
