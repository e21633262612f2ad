/*
 * Describes the MSketchPane bean to builder tools, listing its editable properties with display
 * names and short descriptions and supplying its icons. getPropertyDescriptors first collects the
 * inherited pane descriptors through the superclass helper into a shared vector, then appends nine
 * sketch-specific ones and copies the vector into the returned array.
 */
package beldetia.marvin.beans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Vector;

/**
 * BeanInfo class of {@link beldetia.marvin.beans.MSketchPane} object.
 * 
 */
public class MSketchPaneBeanInfo extends MarvinPaneBeanInfo {
    
    /**
     * Identifies the descriptors of the properties to be enabled in builder
     * tools.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor p;
        Vector v = new Vector();

        Class c = null;
        try {
            c = Class.forName("beldetia.marvin.beans.MSketchPane");
        } catch (java.lang.ClassNotFoundException e) { 
        } // end of try-catch

        try {
            // The superclass helper fills v first, so inherited properties come before the
            // sketch-specific ones in the returned array.
            super.getPropertyDescriptors(c, v);

            // Each descriptor needs matching get/is and set accessors on the class; if any is
            // missing, an IntrospectionException skips the remaining additions, but those already
            // in v are kept.
            v.addElement(p = new PropertyDescriptor("scale", c));
            p.setDisplayName("Magnification");
            p.setShortDescription("Magnification");

            v.addElement(p = new PropertyDescriptor("stickdst", c));
            p.setDisplayName("Sticking distance");
            p.setShortDescription("Sticking distance");

            v.addElement(p = new PropertyDescriptor("mergedst", c));
            p.setDisplayName("Merge distance");
            p.setShortDescription("Merge distance");

            v.addElement(p = new PropertyDescriptor("undo", c));
            p.setDisplayName("Undo depth");
            p.setShortDescription("Undo depth");

            v.addElement(p = new PropertyDescriptor("reactionSupport", c));
            p.setDisplayName("Reaction support");
            p.setShortDescription("Reactions can be drawn if true.");

            v.addElement(p = new PropertyDescriptor("bondDraggedAlong", c));
            p.setDisplayName("Drag bond along");
            p.setShortDescription("Bond in hand is hidden in case of false value");

            v.addElement(p = new PropertyDescriptor("debug", c));
            p.setDisplayName("Debug");
            p.setShortDescription("Print debugging messages");

            v.addElement(p = new PropertyDescriptor("valenceErrorVisible", c));
            p.setDisplayName("Valence errors visible");
            p.setShortDescription("Underline valence errors");

            v.addElement(p = new PropertyDescriptor("reactionErrorVisible", c));
            p.setDisplayName("Reaction errors visible");
            p.setShortDescription("Highlighte reaction arrow at reaction errors");


        } catch (java.beans.IntrospectionException e) {
            // After an error the method still returns whatever was collected. For example, if the
            // helper added five entries and "scale" failed, a five-element array results.
            System.out.println("Introspection error " + e.getMessage());
        } // end of try-catch

        // Null is returned only when nothing was collected, which tells the introspector to fall
        // back to automatic analysis.
        if (v.size() > 0) {
            PropertyDescriptor[] r = new PropertyDescriptor[v.size()];
            v.copyInto(r);
            return r;
        } else {
            return null;
        } // end of else
    }

    /**
     * Identifies an icon in the argument resource_type.
     */
    public java.awt.Image getIcon(int resource_type) {
        // Only the 16x16 and 32x32 colour icons are provided; monochrome and any other requested
        // kind get null.
        switch (resource_type) {
            case BeanInfo.ICON_COLOR_16x16:
                return loadImage("msketch16.gif");
            case BeanInfo.ICON_COLOR_32x32:
                return loadImage("msketch32.gif");
            default:
                return null;
        }
    }
}
