// Stands in for the prompts library's BdvPromptsViewService: renders what the viewer shows of a source into an image.
package bdv.interactive.services;

import bdv.viewer.Interpolation;
import bdv.viewer.Source;

import java.util.function.BiConsumer;

import net.imglib2.Cursor;
import net.imglib2.RealRandomAccess;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.interpolation.randomaccess.NLinearInterpolatorFactory;
import net.imglib2.interpolation.randomaccess.NearestNeighborInterpolatorFactory;
import net.imglib2.realtransform.AffineTransform3D;
import net.imglib2.type.NativeType;
import net.imglib2.type.numeric.RealType;
import net.imglib2.view.Views;

public abstract class BdvPromptsViewService {

    public static class CapturedView<T> {

        private final Img<T> image;

        CapturedView(final Img<T> image) {
            this.image = image;
        }

        public Img<T> getImage() {
            return image;
        }
    }

    public abstract long getChangeCounter();

    public boolean hasChangedSince(final long changeCounter) {
        return getChangeCounter() > changeCounter;
    }

    public void close() {}

    /**
     * An image of the event's display size: each screen pixel (depth 0) is mapped into the
     * source at the event's timepoint, level 0, sampled (0 outside) and written by convert.
     */
    static <S extends RealType<S>, T extends NativeType<T>> CapturedView<T> capture(
            final Source<S> source,
            final T type,
            final BdvPromptsEvent event,
            final Interpolation interpolation,
            final BiConsumer<S, T> convert)
    {
        final AffineTransform3D sourceTransform = new AffineTransform3D();
        source.getSourceTransform(event.timepoint, 0, sourceTransform);
        final AffineTransform3D screenToSource =
                event.getGlobalToScreenTransform().concatenate(sourceTransform).inverse();
        final RealRandomAccess<S> ra = Views.interpolate(
                Views.extendZero(source.getSource(event.timepoint, 0)),
                interpolation == Interpolation.NLINEAR
                        ? new NLinearInterpolatorFactory<S>()
                        : new NearestNeighborInterpolatorFactory<S>()).realRandomAccess();
        final Img<T> image = new ArrayImgFactory<>(type).create(event.width, event.height);
        final double[] pos = new double[3];
        final Cursor<T> c = image.localizingCursor();
        while (c.hasNext()) {
            c.fwd();
            pos[0] = c.getDoublePosition(0);
            pos[1] = c.getDoublePosition(1);
            pos[2] = 0;
            screenToSource.apply(pos, pos);
            ra.setPosition(pos);
            convert.accept(ra.get(), c.get());
        }
        return new CapturedView<>(image);
    }
}
