// Stands in for BigDataViewer's ViewerState: the viewer transform and the current timepoint; it counts its own changes.
package bdv.viewer;

import net.imglib2.realtransform.AffineTransform3D;

public class ViewerState {

    private final AffineTransform3D viewerTransform = new AffineTransform3D();

    private int currentTimepoint = 0;

    private long changeCount = 0;

    public synchronized void getViewerTransform(final AffineTransform3D t) {
        t.set(viewerTransform);
    }

    public synchronized void setViewerTransform(final AffineTransform3D t) {
        viewerTransform.set(t);
        ++changeCount;
    }

    public synchronized int getCurrentTimepoint() {
        return currentTimepoint;
    }

    public synchronized void setCurrentTimepoint(final int t) {
        currentTimepoint = t;
        ++changeCount;
    }

    public synchronized long getChangeCount() {
        return changeCount;
    }
}
