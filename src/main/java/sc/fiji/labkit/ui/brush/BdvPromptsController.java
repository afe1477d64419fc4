package sc.fiji.labkit.ui.brush;

import bdv.interactive.behaviours.BdvPromptsBehaviours;
import bdv.interactive.services.BdvPromptsService;
import bdv.interactive.services.ConvertedViewsService;
import bdv.interactive.services.OriginalViewsService;
import bdv.util.BdvHandle;
import bdv.viewer.SourceAndConverter;

import java.util.HashMap;
import java.util.Map;

import net.imglib2.type.numeric.RealType;

/**
 *
 * Builds a prompt actions "controller" for a BDV window: it holds the prompts
 * service, the service of the original views and the per-source services
 * of the converted views.
 *
 */
public class BdvPromptsController implements AutoCloseable {

    private final BdvHandle bdvHandle;

    private final BdvPromptsService bdvPromptsService;

    private final OriginalViewsService originalViewsService;

    public BdvPromptsController(final BdvHandle bdvHandle) {
        this.bdvHandle = bdvHandle;
        // The services are created before the behaviours below are attached to the prompts
        // service.
        bdvPromptsService = new BdvPromptsService(bdvHandle);
        originalViewsService = new OriginalViewsService(bdvHandle);

        // bdv "behaviours" for those who make the prompts
        BdvPromptsBehaviours.addPromptActionsTo(bdvPromptsService);
        BdvPromptsBehaviours.addNavigationActionsTo(bdvPromptsService);
    }

    /**
     * Converted Views (=what users see), kept per-sac separately.
     * Registers a service for the given source, unless it has one already.
     */
    public <T extends RealType<T>> void registerNewSAC(final SourceAndConverter<T> sac) {
        // An existing entry is kept; getConvViewServiceFor checks first, so it constructs a
        // service only for a new source.
        convertedViewsServices.putIfAbsent(sac, new ConvertedViewsService(bdvHandle, sac));
    }
    public void unregisterSAC(final SourceAndConverter<?> sac) {
        convertedViewsServices.remove(sac);
    }
    public <T extends RealType<T>> ConvertedViewsService getConvViewServiceFor(final SourceAndConverter<T> sac)
    {
        // Registers on first use, so callers never get null for a source.
        if (!convertedViewsServices.containsKey(sac))
            registerNewSAC(sac);
        return convertedViewsServices.get(sac);
    }

    public OriginalViewsService getOrigViewService() { return originalViewsService; }

    public BdvPromptsService getBdvPromptsService() { return bdvPromptsService; }


    ///////////////////////////////////////////////////////
    //                     Data
    ///////////////////////////////////////////////////////

    private final Map<SourceAndConverter<?>, ConvertedViewsService> convertedViewsServices
        = new HashMap<>(10);

    @Override
    public void close() throws Exception {
        // The converted-view services are only dropped from the map, not closed.
        bdvPromptsService.dispose();
        originalViewsService.close();
        // todo: add explicit dispose of the ConvertedViewServices
        convertedViewsServices.clear();

    }

}
