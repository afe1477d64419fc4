// Stands in for BigDataViewer's SourceAndConverter: a source and the converter that colours it.
package bdv.viewer;

import net.imglib2.Volatile;
import net.imglib2.converter.Converter;
import net.imglib2.type.numeric.ARGBType;

public class SourceAndConverter<T> {

    private final Source<T> spimSource;

    private final Converter<T, ARGBType> converter;

    /** The stand-in viewer renders nothing, so the volatile counterpart is not kept. */
    public SourceAndConverter(
            final Source<T> spimSource,
            final Converter<T, ARGBType> converter,
            final SourceAndConverter<? extends Volatile<T>> volatileSourceAndConverter)
    {
        this.spimSource = spimSource;
        this.converter = converter;
    }

    public Source<T> getSpimSource() {
        return spimSource;
    }

    public Converter<T, ARGBType> getConverter() {
        return converter;
    }
}
