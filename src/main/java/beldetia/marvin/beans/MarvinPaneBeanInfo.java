package beldetia.marvin.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Vector;

/**
 * Common part of the BeanInfo classes of the Marvin panes: the display properties every
 * {@link MarvinPane} offers.
 */
public class MarvinPaneBeanInfo extends SimpleBeanInfo {

    /**
     * Adds the descriptors of the common pane properties of bean class <code>c</code> to
     * <code>v</code>.
     * @throws IntrospectionException if <code>c</code> lacks an accessor (or is null)
     */
    protected void getPropertyDescriptors(Class c, Vector v) throws IntrospectionException {
        PropertyDescriptor p;

        // PropertyDescriptor finds the getX/isX and setX accessors of c by name. These names match
        // MarvinPane's getMolbg/setMolbg and the others.
        v.addElement(p = new PropertyDescriptor("molbg", c));
        p.setDisplayName("Molecule background");
        p.setShortDescription("Background color of the molecule area");

        v.addElement(p = new PropertyDescriptor("implicitH", c));
        p.setDisplayName("Implicit hydrogens");
        p.setShortDescription("Implicit hydrogen display: off, hetero, heteroterm or all");

        v.addElement(p = new PropertyDescriptor("colorScheme", c));
        p.setDisplayName("Color scheme");
        p.setShortDescription("Atom coloring: mono, cpk, shapely or group");

        v.addElement(p = new PropertyDescriptor("rendering", c));
        p.setDisplayName("Rendering style");
        p.setShortDescription("wireframe, wireknobs, sticks, ballstick or spacefill");
    }
}
