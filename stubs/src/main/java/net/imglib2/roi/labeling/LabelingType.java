// Stands in for imglib2-roi's LabelingType: the set of labels at one pixel.
package net.imglib2.roi.labeling;

import java.util.HashSet;
import java.util.Set;

public class LabelingType<T> {

    private final Set<T> labels = new HashSet<>();

    public boolean contains(final Object label) {
        return labels.contains(label);
    }

    public boolean add(final T label) {
        return labels.add(label);
    }

    public boolean remove(final Object label) {
        return labels.remove(label);
    }

    public boolean isEmpty() {
        return labels.isEmpty();
    }
}
