// Stands in for the prompts library's OriginalViewsService: captures the source's own values as the viewer shows them.
package bdv.interactive.services;

import bdv.util.BdvHandle;
import bdv.viewer.Interpolation;
import bdv.viewer.Source;

import net.imglib2.type.NativeType;
import net.imglib2.type.numeric.RealType;

public class OriginalViewsService extends BdvPromptsViewService {

    private final BdvHandle bdvHandle;

    public OriginalViewsService(final BdvHandle bdvHandle) {
        this.bdvHandle = bdvHandle;
    }

    public <S extends RealType<S>, T extends RealType<T> & NativeType<T>> CapturedView<T> getEventView(
            final Source<S> source,
            final T type,
            final BdvPromptsEvent event,
            final Interpolation interpolation)
    {
        return capture(source, type, event, interpolation, (s, t) -> t.setReal(s.getRealDouble()));
    }

    /** The viewer state's change count. */
    @Override
    public long getChangeCounter() {
        return bdvHandle.getViewerPanel().state().getChangeCount();
    }
}
