// Stands in for the prompts library's ConvertedViewsService: captures a source through its converter, as grey levels.
package bdv.interactive.services;

import bdv.util.BdvHandle;
import bdv.viewer.Interpolation;
import bdv.viewer.SourceAndConverter;

import java.util.Arrays;

import net.imglib2.display.ColorConverter;
import net.imglib2.type.NativeType;
import net.imglib2.type.numeric.ARGBType;
import net.imglib2.type.numeric.RealType;

public class ConvertedViewsService extends BdvPromptsViewService {

    private final SourceAndConverter<?> sac;

    private long changeCounter = 0;

    private double[] lastSeenDisplay;

    public <S extends RealType<S>> ConvertedViewsService(final BdvHandle bdvHandle, final SourceAndConverter<S> sac) {
        this.sac = sac;
        lastSeenDisplay = display();
    }

    @SuppressWarnings("unchecked")
    public <S extends RealType<S>, T extends RealType<T> & NativeType<T>> CapturedView<T> getEventConvertedView(
            final T type,
            final BdvPromptsEvent event,
            final Interpolation interpolation)
    {
        final SourceAndConverter<S> s = (SourceAndConverter<S>) sac;
        final ARGBType argb = new ARGBType();
        return capture(s.getSpimSource(), type, event, interpolation, (in, out) -> {
            s.getConverter().convert(in, argb);
            final int c = argb.get();
            out.setReal((((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3.0);
        });
    }

    /** Goes up each time the converter's min, max or colour is found changed since it was last read. */
    @Override
    public synchronized long getChangeCounter() {
        final double[] now = display();
        if (!Arrays.equals(now, lastSeenDisplay)) {
            lastSeenDisplay = now;
            ++changeCounter;
        }
        return changeCounter;
    }

    private double[] display() {
        if (!(sac.getConverter() instanceof ColorConverter))
            return null;
        final ColorConverter c = (ColorConverter) sac.getConverter();
        return new double[] { c.getMin(), c.getMax(), c.getColor().get() };
    }
}
