// Plain stand-in for BigDataViewer's ViewerPanel: a Swing panel with no window or rendering; its display has the screen's size.
package bdv.viewer;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ViewerPanel extends JPanel {

    private final JComponent display = new JPanel();

    private final ViewerState state = new ViewerState();

    public ViewerPanel(final String name, final int screenWidth, final int screenHeight) {
        setName(name);
        display.setSize(screenWidth, screenHeight);
    }

    public JComponent getDisplayComponent() {
        return display;
    }

    public ViewerState state() {
        return state;
    }

    /** Nothing is rendered here; the display only repaints itself. */
    public void requestRepaint() {
        display.repaint();
    }
}
