package sc.fiji.labkit.ui.labeling;

import net.imglib2.type.numeric.ARGBType;

/**
 *
 * A label of a {@link Labeling}: a name and an ARGB colour.
 *
 */
public class Label {

    private final String name;

    private ARGBType color;

    public Label(final String name, final ARGBType color) {
        this.name = name;
        this.color = color;
    }

    public String name() { return name; }

    public ARGBType color() { return color; }

    public void setColor(final ARGBType color) { this.color = color; }
}
