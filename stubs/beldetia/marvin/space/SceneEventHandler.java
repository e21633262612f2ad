/*
 * Stand-in for the 3D molecule viewer's scene/cell/component model, which is not part of this tree
 * (the viewer is a whole 3D renderer and is not rebuilt here). It keeps only what the alignment
 * dialog calls: a scene holding cells of components, an event handler that adds a
 * component to the current cell and records error messages. Nothing is rendered.
 */
package beldetia.marvin.space;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carries out the changes asked of a scene. Components added between two calls of
 * {@link #finishOperation()} make up one operation. Errors are not shown in dialogs: they are
 * printed to standard error and the last one is kept for the caller to read.
 */
public class SceneEventHandler {

    private final GraphicScene scene;
    private final List<GraphicComponent> pending = new ArrayList<GraphicComponent>();
    private List<GraphicComponent> lastOperation = Collections.emptyList();
    private String lastErrorMessage;
    private String lastErrorTitle;
    private int lastErrorType;

    SceneEventHandler(GraphicScene scene) {
        this.scene = scene;
    }

    /**
     * Adds a component to the scene.
     *
     * @param comp the component
     * @param visible whether it is shown
     * @param next a component already in the scene; the new one goes into that component's cell.
     *        When null (or not in the scene) it goes into the current cell.
     * @param operation whether the addition is part of the operation closed by the next
     *        {@link #finishOperation()}
     */
    public void addComponent(GraphicComponent comp, boolean visible, GraphicComponent next, boolean operation) {
        GraphicCell cell = next == null ? null : scene.getCellOf(next);
        if (cell == null) {
            cell = scene.getCurrentCell();
        }
        comp.setVisible(visible);
        cell.add(comp);
        if (operation) {
            pending.add(comp);
        }
    }

    /**
     * Brings the view back to its start; the stand-in has no camera, so this only asks for a
     * repaint.
     */
    public void resetView() {
        scene.refresh();
    }

    /**
     * Closes the current operation: the components added for it become the last operation.
     */
    public void finishOperation() {
        lastOperation = new ArrayList<GraphicComponent>(pending);
        pending.clear();
    }

    /**
     * The components added by the last finished operation.
     */
    public List<GraphicComponent> getLastOperation() {
        return Collections.unmodifiableList(lastOperation);
    }

    /**
     * Reports an error: prints "title: message" to standard error and keeps it.
     *
     * @param message the text
     * @param title the heading
     * @param messageType a javax.swing.JOptionPane message type
     */
    public void handleMyErrors(String message, String title, int messageType) {
        lastErrorMessage = message;
        lastErrorTitle = title;
        lastErrorType = messageType;
        System.err.println(title + ": " + message);
    }

    /**
     * The message of the last error reported, or null.
     */
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public String getLastErrorTitle() {
        return lastErrorTitle;
    }

    public int getLastErrorType() {
        return lastErrorType;
    }
}
