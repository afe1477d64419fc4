// Plain stand-in for BigDataViewer's BdvHandle: the handle of a viewer window, with no window.
package bdv.util;

import bdv.viewer.ViewerPanel;

public class BdvHandle {

    private final ViewerPanel viewerPanel;

    public BdvHandle(final ViewerPanel viewerPanel) {
        this.viewerPanel = viewerPanel;
    }

    public ViewerPanel getViewerPanel() {
        return viewerPanel;
    }
}
