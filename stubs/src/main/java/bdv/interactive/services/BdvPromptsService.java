// Stands in for the prompts library's BdvPromptsService: the prompts of a viewer window.
package bdv.interactive.services;

import bdv.util.BdvHandle;

public class BdvPromptsService {

    private final BdvHandle bdvHandle;

    public BdvPromptsService(final BdvHandle bdvHandle) {
        this.bdvHandle = bdvHandle;
    }

    public BdvHandle getBdvHandle() {
        return bdvHandle;
    }

    /** The stand-in viewer holds no behaviours or overlays, so there is nothing to release. */
    public void dispose() {}
}
