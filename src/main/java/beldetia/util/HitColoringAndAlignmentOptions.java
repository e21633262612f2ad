package beldetia.util;

import java.awt.Color;

/**
 * A simple data structure that contains hit coloring and alignment options, used in hit coloring 
 * visualization in search results panels.
 */
public class HitColoringAndAlignmentOptions {
    
    /**
     * if true, hit coloring turned on, otherwise off
     */
    public boolean coloring = false;
    
    /**
     * if true, markush structures are enumerated
     */
    public boolean enumerateMarkush = false;
    
    /**
     * mode display of Markush structures
     */
    public int markushDisplayMode = ORIGINAL_MARKUSH;
    
    /**
     * original Markush
     */
    public final static int ORIGINAL_MARKUSH = 0;
    
    /**
     * markush reduction
     */
    public final static int MARKUSH_REDUCTION = 1;
    
    /**
     * markush reduction and Hs expansion
     */
    public final static int MARKUSH_REDUCTION_HGEXPANSION = 2;
    
    /**
     * alignment mode
     */
    public int alignmentMode = ALIGNMENT_OFF;
    
    /**
     * alignment off
     */
    public final static int ALIGNMENT_OFF = 0;
    
    /**
     * rotation alignment mode, 3D or 2D layout unchanged
     */
    public final static int ALIGNMENT_ROTATE = 1;
    
    /**
     * partial cleaning alignment mode, coords has to be recalculated
     */
    public final static int ALIGNMENT_PARTIAL_CLEAN = 2;
    
    /**
     * hit atom color, D: blue
     */
    public Color hitColor = Color.BLUE;
    
    /**
     * non-hit atom color, D: black
     */
    public Color nonHitColor = Color.BLACK;
    
    /**
     * non-hit atom color in case of 3D, D: gray
     */
    public Color nonHitColor3D = Color.GRAY;
}
