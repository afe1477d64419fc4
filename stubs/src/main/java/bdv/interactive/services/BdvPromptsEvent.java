// Stands in for the prompts library's BdvPromptsEvent: a prompt box in screen pixels and the view it was made in.
package bdv.interactive.services;

import bdv.util.BdvHandle;

import java.util.Arrays;

import net.imglib2.Interval;
import net.imglib2.realtransform.AffineTransform3D;

public class BdvPromptsEvent {

    final AffineTransform3D globalToScreen = new AffineTransform3D();

    final int timepoint;

    final int width;

    final int height;

    private final Interval promptBox;

    public BdvPromptsEvent(final BdvHandle bdvHandle, final Interval promptBox) {
        bdvHandle.getViewerPanel().state().getViewerTransform(globalToScreen);
        timepoint = bdvHandle.getViewerPanel().state().getCurrentTimepoint();
        width = bdvHandle.getViewerPanel().getDisplayComponent().getWidth();
        height = bdvHandle.getViewerPanel().getDisplayComponent().getHeight();
        this.promptBox = promptBox;
    }

    /** A copy, so that callers may concatenate onto it. */
    public AffineTransform3D getGlobalToScreenTransform() {
        return globalToScreen.copy();
    }

    public Interval asInterval() {
        return promptBox;
    }

    public boolean hasSameViewAs(final BdvPromptsEvent other) {
        return other != null
                && Arrays.equals(globalToScreen.getRowPackedCopy(), other.globalToScreen.getRowPackedCopy())
                && timepoint == other.timepoint
                && width == other.width
                && height == other.height;
    }
}
