/*
 * Stand-in for the 3D molecule viewer's scene/cell/component model, which is not part of this tree
 * (the viewer is a whole 3D renderer and is not rebuilt here). It keeps only what the alignment
 * dialog calls: a scene holding cells of components, an event handler that adds a
 * component to the current cell and records error messages. Nothing is rendered.
 */
package beldetia.marvin.space;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell of the scene: the components shown together, in the order they were added.
 */
public class GraphicCell {

    private final List<GraphicComponent> components = new ArrayList<GraphicComponent>();

    public int getComponentCount() {
        return components.size();
    }

    public GraphicComponent getComponent(int i) {
        return components.get(i);
    }

    public boolean contains(GraphicComponent c) {
        return components.contains(c);
    }

    /**
     * Adds the component after the ones already in the cell; the scene's event handler calls it.
     */
    void add(GraphicComponent c) {
        components.add(c);
    }
}
