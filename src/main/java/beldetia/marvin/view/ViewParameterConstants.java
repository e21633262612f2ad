/*
 * Declares string keys for view parameters as compile-time constants, grouped by blank lines. They
 * add to the keys inherited from ParameterConstants, which are also reachable through this class
 * name.
 */
package beldetia.marvin.view;

import beldetia.marvin.common.ParameterConstants;

public class ViewParameterConstants extends ParameterConstants{

     /**
      * As compile-time constants these values are inlined into code that uses them, so changing
      * one requires that code to be recompiled.
      */
     public static final String AUTO_TAB_SCALE="autoTabScale";
     public static final String BACKGROUND = "background";
     public static final String CONFIRM_TRANSFER = "confirmTransfer";
     public static final String DETACHABLE = "detachable";
     public static final String SELECTED_INDEX="selectedIndex";
     public static final String TAB_SCALE = "tabScale";
     public static final String WINDOW_SCALE = "winScale";

     /**
      * A value need not match its constant's name; GRAPH_INVARIANTS is "grinv", so code that
      * compares parameter names must use the value string.
      */
     public static final String GRAPH_INVARIANTS = "grinv";
     public static final String SELECTION = "selection";
     public static final String VALENCE_ERROR_VISIBLE_IN_VIEW = "valenceErrorVisibleInView";
     public static final String VIEW_CARBON_VISIBILITY = "viewCarbonVisibility";

     public static final String ATOM_SET = "atomSet";
     public static final String BOND_SET = "bondSet";
     public static final String DRAGGABLE = "draggable";
     public static final String EDITABLE = "editable";
     public static final String IMPORT_ENABLED = "importEnabled";
     public static final String NAVIGATION_MODE = "navmode";
     public static final String SELECTABLE = "selectable";

     public static final String ANIMATE ="animate";
     public static final String ANIMATION_FPS = "animFPS";
     public static final String ANIMATION_DELAY = "animDelay";
     public static final String ANIMATION_SYNCHRONIZATION="animSync";
     public static final String SCRIPT = "script";
     public static final String SPIN="spin";

     public static final String ROWS = "rows";
     public static final String COLS = "cols";
     public static final String VISIBLE_ROWS = "visibleRows";
     public static final String VISIBLE_COLS = "visibleCols";
     public static final String LAYOUT = "layout";
     public static final String LAYOUT_HEADER = "layoutH";
     public static final String PARAMETERS = "param";
     public static final String PARAMETERS_HEADER = "paramH";

     public static final String CELL = "cell";

     public static final String BORDER="border";
     public static final String MOLECULE_CHANGED = "molChanged";
     /**
      * This value is all lower case, unlike most keys here, which are camel case.
      */
     public static final String LISTEN_MOUSE_EVENT = "listenmouseevent";

    // utility class should not be able to instantiate...
    private ViewParameterConstants(){
        // Thrown even when the constructor is called through reflection, so no instance can ever
        // be created.
        throw new AssertionError("Do not instantiate utility class.");
    }
}
