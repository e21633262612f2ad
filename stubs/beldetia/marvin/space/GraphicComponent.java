/*
 * Stand-in for the 3D molecule viewer's scene/cell/component model, which is not part of this tree
 * (the viewer is a whole 3D renderer and is not rebuilt here). It keeps only what the alignment
 * dialog calls: a scene holding cells of components, an event handler that adds a
 * component to the current cell and records error messages. Nothing is rendered.
 */
package beldetia.marvin.space;

/**
 * One object shown in a cell of the scene. The stand-in keeps only its visibility and whether the
 * user has selected it.
 */
public abstract class GraphicComponent {

    private boolean visible = true;
    private boolean selected = false;

    /**
     * Shows or hides the component; a hidden component stays in its cell.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Marks the component as selected by the user (in the viewer: in its tree view).
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
