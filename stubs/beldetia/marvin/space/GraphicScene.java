/*
 * Stand-in for the 3D molecule viewer's scene/cell/component model, which is not part of this tree
 * (the viewer is a whole 3D renderer and is not rebuilt here). It keeps only what the alignment
 * dialog calls: a scene holding cells of components, an event handler that adds a
 * component to the current cell and records error messages. Nothing is rendered.
 *
 * The class name is one the built-in licences name, so this class calls no licensed code and no
 * code that could; it is a plain java.awt.Component (not a container) so that nothing else can be
 * painted or run from inside it, and it has no nested classes.
 */
package beldetia.marvin.space;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * The scene: a list of cells, one of which is current. A new scene has one empty cell. It is an
 * AWT component so that dialogs can find their owner frame from it.
 */
@SuppressWarnings("serial")
public class GraphicScene extends Component {

    private final List<GraphicCell> cells = new ArrayList<GraphicCell>();
    private int current;
    private final SceneEventHandler eventHandler;

    public GraphicScene() {
        cells.add(new GraphicCell());
        current = 0;
        eventHandler = new SceneEventHandler(this);
    }

    public int getCellCount() {
        return cells.size();
    }

    public GraphicCell getCell(int i) {
        return cells.get(i);
    }

    /**
     * The cell that new components go to.
     */
    public GraphicCell getCurrentCell() {
        return cells.get(current);
    }

    /**
     * Appends an empty cell and makes it the current one.
     */
    public GraphicCell createNewCell() {
        GraphicCell c = new GraphicCell();
        cells.add(c);
        current = cells.size() - 1;
        return c;
    }

    /**
     * Returns the cell holding the given component, or null.
     */
    public GraphicCell getCellOf(GraphicComponent comp) {
        for (GraphicCell c : cells) {
            if (c.contains(comp)) {
                return c;
            }
        }
        return null;
    }

    public SceneEventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * Asks for a repaint after the cells changed; the stand-in draws nothing.
     */
    public void refresh() {
        repaint();
    }
}
