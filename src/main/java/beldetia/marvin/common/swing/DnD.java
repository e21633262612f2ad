/*
 * Connects one AWT component to drag-and-drop and hands the events to a module that is loaded by
 * name and accessed through CallbackIface. The constructor and readObject read the DRAG and DROP
 * bits. From them they install a default drag gesture recognizer, a DropTarget, or both, with this
 * object as the listener. The gesture, drop-target dragOver, drag-source dragDropEnd and drop
 * events are forwarded as named callbacks once the module loads, and the remaining events are only
 * logged. The module, drag source and drop target are transient and are rebuilt after
 * deserialization.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.StringTokenizer;


public class DnD
    implements Serializable, DragGestureListener, DragSourceListener, DropTargetListener
{
	private static final long serialVersionUID = -5098079184957405432L;

    /**
     * Bit flags that can be combined in dndFlags. Value 3 enables both drag and drop.
     */
    public final static int DRAG = 0x01;
    public final static int DROP = 0x02;
                  
    private Component         	theComponent     = null;
    private HourglassHandler  	theHourglass     = null;
    private MolPanel          	theMolPanel      = null;
    /**
     * Passed to MarvinModule.load on demand, and also used as the prefix of log lines.
     */
    private String            	dndModuleName    = null;
    private int               	dndFlags         = 0;
    /**
     * Stays null unless DRAG is set. It is parsed by initDrag and, because it is not transient,
     * kept for initDrag again in readObject.
     */
    private String            	dragOptString    = null;
    private int               	debugLevel       = 0;
    
    /**
     * Not serialized. It is loaded again lazily on the first forwarded event after
     * deserialization.
     */
    private transient CallbackIface dndModule        = null;
    private transient DropTarget    dropTarget;
    private transient DragSource    dragSource;
    
    /**
     * C'tor
     */
    public DnD(
        String        dndModuleName,
        Component     theComponent,
        HourglassHandler theHourglass,
        MolPanel      theMolPanel,
        int           dndFlags,
        String        dragOptString,
        int           debugLevel)
    {
        // theComponent has to be set before initDrag and initDrop run, because both attach to it.
        this.dndModuleName = dndModuleName;
        this.theComponent  = theComponent;
        this.theHourglass  = theHourglass;
        this.theMolPanel   = theMolPanel;
        this.dndFlags      = dndFlags;
        
        // When DRAG is set, dragOptString must not be null: StringTokenizer throws
        // NullPointerException on a null string.
        if ((dndFlags & DRAG) != 0) {
            this.dragOptString = dragOptString;   
            initDrag();
        }
        if ((dndFlags & DROP) != 0) {
            initDrop();
        }
        this.debugLevel   = debugLevel;
    }
    
    public Component getComponent() {
        return this.theComponent;
    }
    
    public HourglassHandler getHourglass() {
        return this.theHourglass;
    }
    
    public MolPanel getMolPanel() {
        return this.theMolPanel;
    }
    
    public DragSource getDragSource() {
        return this.dragSource;
    }

    public int getDebug() {
        return this.debugLevel;
    }
    
    public void setDebug(int d) {
        this.debugLevel = d;
    }

    /**
     * Prints to System.err only when debugLevel is positive.
     */
    public void log(String s) {
        if (debugLevel > 0) {
            System.err.println("dnd." + this.dndModuleName + ": " + s);
        }
    }
    
    /* DragGestureListener methods */
    public void dragGestureRecognized(DragGestureEvent dge) {
        log("[Source] dragGestureRecognized");
        // Loading the module can happen here on the first gesture. Each forwarded event goes
        // through getDnDModule.
        CallbackIface cb = getDnDModule();
        if (cb != null) {
            cb.callback("dragGestureRecognized", dge);
        }
    }
    
    /* DragSourceListener methods */
    public void dragEnter(DragSourceDragEvent dsde) {
        log("[Source] dragEnter");
    }
    
    /* DropTargetListener methods */
    public void dragEnter(DropTargetDragEvent dtde) {
        log("[Target] dragEnter");
        // Every drag entering the target is accepted for copy or move, before any module is asked.
        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    /* DragSourceListener methods */
    public void dragOver(DragSourceDragEvent dsde) {
        log("[Source] dragOver");
    }
    
    /* DropTargetListener methods */
    public void dragOver(DropTargetDragEvent dtde) {
        // The module callback comes before the log line. While the module is unavailable, only the
        // log runs.
        CallbackIface cb = getDnDModule();
        if (cb != null) {
            cb.callback("dragOver", dtde);
        }
        log("[Target] dragOver");
    }
    
    /* DragSourceListener methods */
    public void dragExit(DragSourceEvent dse) {
        log("[Source] dragExit");
    }
    
    /* DropTargetListener methods */
    public void dragExit(DropTargetEvent dte) {
        log("[Target] dragExit");
    }
    
    /* DragSourceListener methods */
    public void dragDropEnd(DragSourceDropEvent dse) {
        // Forwarded under the name "dragDropEnd" without logging.
        CallbackIface cb = getDnDModule();
        if (cb != null) {
            cb.callback("dragDropEnd", dse);
        }
    }

    /* DropTargetListener methods */
    public void drop(DropTargetDropEvent dtde) {
        // "DROP" is logged only when a module exists, so a drop with no module is silent.
        CallbackIface cb = getDnDModule();
        if (cb != null) {
            log("DROP");
            cb.callback("drop", dtde);
        }
    }

    /* DragSourceListener methods */
    public void dropActionChanged(DragSourceDragEvent dsde) {
        log("[Source] dragActionChanged");
    }
    
    /* DropTargetListener methods */
    public void dropActionChanged(DropTargetDragEvent dtde) {
        log("[Target] dropActionChanged");
    }
    
    private void initDrag() {
        int dragAction = 0;
        // Whitespace is removed first so that spacing around separators is ignored. For example,
        // "ACTION_COPY | ACTION_MOVE" becomes "ACTION_COPY|ACTION_MOVE" and gives COPY|MOVE.
        // Unknown tokens add nothing, so an empty string gives action 0.
        StringTokenizer stparser = new StringTokenizer(
        this.dragOptString, " \t\n\r");
        StringBuffer sb = new StringBuffer();
        while (stparser.hasMoreTokens()) {
            sb.append(stparser.nextToken());
        }
        stparser = new StringTokenizer(sb.toString(), "|");
        while (stparser.hasMoreTokens()) {
            String token = stparser.nextToken();
            if (token.equals("ACTION_COPY")) {
                dragAction |= DnDConstants.ACTION_COPY;
            } else 
            if (token.equals("ACTION_MOVE")) {
                dragAction |= DnDConstants.ACTION_MOVE;
            }
        }
        
        // A new DragSource is created for each call. The recognizer reports gestures on
        // theComponent to this object for the parsed actions.
        this.dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(
        this.theComponent, dragAction, this);
    }

    private void initDrop() {
        // This object listens for drop events, and the target is also set on the component
        // explicitly.
        this.dropTarget = new DropTarget(this.theComponent, this);
        this.theComponent.setDropTarget(this.dropTarget);
    }
     
    private CallbackIface getDnDModule() {
        // A null result from MarvinModule.load is not cached, so loading is tried again on each
        // later event.
        if (this.dndModule ==  null) {
            this.dndModule = (CallbackIface)MarvinModule.load(this.dndModuleName, null);
            // "init" is sent once per successful load with this object, before the first real
            // event is passed on.
            if (this.dndModule != null) {
                dndModule.callback("init", this);
            }
        }
        return this.dndModule;
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException
    {
        // Restores every non-transient field, dndFlags and dragOptString included, before the drag
        // and drop objects are rebuilt from them.
        in.defaultReadObject();
        if ((dndFlags & DRAG) != 0) {
            initDrag();
        }
        if ((dndFlags & DROP) != 0) {
            initDrop();
        }
    }
}
