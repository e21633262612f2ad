package beldetia.marvin.modules;

import beldetia.marvin.modelling.struc.Embed3D;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

/**
 * The 3D clean module, loaded by name (molconvert's <code>-h3D</code> help and the 3D clean):
 * 3D coordinates embedded from the molecule's 2D layout by the modelling part.
 * <p>
 * Callbacks: <code>"gethelpstring"</code> gives the help of the 3D clean options;
 * <code>"clean"</code> with a {@link Molecule} cleans it in 3D and returns it.
 */
public class Clean3D implements CallbackIface {

    /**
     * The options named here are not read by this module; clean takes only the molecule.
     */
    private static final String HELP =
        "3D clean (molconvert -3[:opts], Molecule.clean(3, opts)):\n"
        + "  3D coordinates are built from the 2D layout and relaxed by a simple geometric\n"
        + "  force field (bond lengths and angles from the atoms' hybridization).\n"
        + "  Options S{fine}, S{fast} (default) and S{nofaulty} are accepted; all give\n"
        + "  the same embedding.\n";

    public Object callback(String name, Object arg) {
        if ("gethelpstring".equals(name)) {
            return HELP;
        }
        if ("clean".equals(name) && arg instanceof Molecule) {
            Molecule m = (Molecule) arg;
            try {
                // The molecule is changed in place, and the same object is returned.
                Embed3D.embed(m);
            } catch (Exception e) {
                // Any failure reaches the caller as an IllegalArgumentException, with the original
                // exception as its cause.
                throw new IllegalArgumentException("3D clean failed: " + e.getMessage(), e);
            }
            return m;
        }
        // Other names, or clean without a Molecule, give null.
        return null;
    }
}
