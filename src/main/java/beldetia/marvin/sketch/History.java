package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Undo/redo history of the editor. Each entry is a snapshot (a clone) of the document together
 * with the view corner, scale, scroll bar values and the zoom information of that state. The
 * current entry is the state shown; {@link #back()} and {@link #forward()} move between entries,
 * and a new {@link #historize} drops the entries after the current one.
 */
public class History implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Default number of stored states. */
    public static final int DEFAULT_CAPACITY = 50;

    private static class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        MDocument doc;
        Point corner;
        double scale;
        /**
         * {x, y, width, height}, as stored by setScrollBarHist.
         */
        int[] scrollBars;
        MoleculeGraph[] molGraphToZoom;
        boolean selectionToZoom;
    }

    private final ArrayList<Item> items = new ArrayList<Item>();
    private int current = -1;
    private int capacity = DEFAULT_CAPACITY;
    /** Number of historize calls since the last clear. */
    private int changes = 0;

    public History() {
    }

    /**
     * Stores a clone of the document as the new current state.
     * @param doc the document
     * @param corner the view corner
     * @param flags not used
     * @param scale the view scale
     */
    public synchronized void historize(MDocument doc, Point corner, int flags, double scale) {
        if (doc == null) {
            return;
        }
        // A new state drops every redo entry after the current one.
        while (items.size() > current + 1) {
            items.remove(items.size() - 1);
        }
        Item it = new Item();
        it.doc = doc.cloneDocument();
        it.corner = corner != null ? new Point(corner) : new Point();
        it.scale = scale;
        Item prev = current >= 0 ? items.get(current) : null;
        // Scroll bars carry over from the previous state; the array may be shared, since
        // setScrollBarHist stores a new array instead of changing it.
        it.scrollBars = prev != null ? prev.scrollBars : null;
        items.add(it);
        // Oldest states go first; at least the new state is kept even with a capacity of 0 or
        // below.
        while (items.size() > Math.max(1, capacity)) {
            items.remove(0);
        }
        // After historize the new state is always the last and current one.
        current = items.size() - 1;
        ++changes;
    }

    /** Removes the current (last) state; the previous one becomes current. */
    public synchronized void unhistorize() {
        if (current >= 0) {
            // Removes the current state and everything after it; removing the only state leaves
            // current at -1.
            items.remove(current);
            while (items.size() > current) {
                items.remove(items.size() - 1);
            }
            current = items.size() - 1;
            if (changes > 0) {
                --changes;
            }
        }
    }

    /** Steps back one state and returns a clone of its document, or null at the start. */
    public synchronized MDocument back() {
        // Entry 0 is the oldest state, so undo needs current above 0.
        if (!isUndoable()) {
            return null;
        }
        --current;
        // A clone is returned, so edits to it leave the stored state unchanged.
        return items.get(current).doc.cloneDocument();
    }

    /** Steps forward one state and returns a clone of its document, or null at the end. */
    public synchronized MDocument forward() {
        return forwardWith(1);
    }

    /**
     * Steps forward the given number of states (as far as possible) and returns a clone of the
     * document reached, or null if no step could be taken.
     */
    public synchronized MDocument forwardWith(int steps) {
        // Clamped to the last entry: 5 entries, current 2 and 10 steps go to entry 4; steps of 0
        // or fewer return null without moving.
        int target = Math.min(items.size() - 1, current + steps);
        if (target <= current) {
            return null;
        }
        current = target;
        return items.get(current).doc.cloneDocument();
    }

    /** Empties the history. */
    public synchronized void clear() {
        items.clear();
        current = -1;
        changes = 0;
    }

    public synchronized boolean isUndoable() {
        return current > 0;
    }

    public synchronized boolean isRedoable() {
        return current >= 0 && current < items.size() - 1;
    }

    /** True if a state was stored after the first one since the last clear. */
    public synchronized boolean hasChanged() {
        // The first historize after a clear records the starting state, so only a second one
        // counts as a change.
        return changes > 1;
    }

    public int getCapacity() {
        return capacity;
    }

    /** Sets the number of states kept; the history is emptied. */
    public synchronized void setCapacity(int cap) {
        // Clearing makes the new capacity hold from an empty history.
        capacity = cap;
        clear();
    }

    /** The stored document of the current state (not a copy), or null. */
    public synchronized MDocument getDocument() {
        // Changes to the returned document alter the stored state.
        return current >= 0 ? items.get(current).doc : null;
    }

    /** The main molecule of the current state, or null. */
    public synchronized Molecule getMolecule() {
        MDocument d = getDocument();
        MoleculeGraph mg = d != null ? d.getMainMoleculeGraph() : null;
        return mg instanceof Molecule ? (Molecule) mg : null;
    }

    /** The document stored {@code seek} steps before the current one, or null. */
    public synchronized MDocument getPreviousDocument(int seek) {
        int i = current - seek;
        return i >= 0 && i < items.size() ? items.get(i).doc : null;
    }

    /** Corner of the current state (origin if there is none). */
    public synchronized Point getCorner() {
        return current >= 0 ? new Point(items.get(current).corner) : new Point();
    }

    public synchronized void setCorner(Point p) {
        if (current >= 0 && p != null) {
            items.get(current).corner = new Point(p);
        }
    }

    /** Scale of the current state (0 if there is none). */
    public synchronized double getScale() {
        return current >= 0 ? items.get(current).scale : 0;
    }

    public synchronized int[] getScrollBarHist() {
        return current >= 0 ? items.get(current).scrollBars : null;
    }

    public synchronized void setScrollBarHist(int x, int y, int width, int height) {
        if (current >= 0) {
            items.get(current).scrollBars = new int[] {x, y, width, height};
        }
    }

    public synchronized MoleculeGraph[] getMolGraphToZoom() {
        return current >= 0 ? items.get(current).molGraphToZoom : null;
    }

    public synchronized void setMolGraphToZoom(MoleculeGraph[] mgs) {
        if (current >= 0) {
            // Stored as given, without copying the array.
            items.get(current).molGraphToZoom = mgs;
        }
    }

    public synchronized boolean getSelectionToZoom() {
        return current >= 0 && items.get(current).selectionToZoom;
    }

    public synchronized void setSelectionToZoom(boolean b) {
        if (current >= 0) {
            items.get(current).selectionToZoom = b;
        }
    }
}
