package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * Spiro handler strategy for names with central spiro atoms: the spiro atoms
 * connect to a single atoms that lies in its own ring system.
 */
public class BranchedSpiroNamer extends GeneralSpiroNamer {

    int center;
    /**
     * the location of the center component among spiro heteroatom
     * substituted components. -1 means the center is the main component (the
     * suffix is given by center-closest spiro atom. (Center-closest spiro atoms
     * are the atoms in the main component that are closest to the center
     * component).
     */
    private int centerLocation = -1;


    /**
     * @return null, if not singly branched spiro compound.
     */
    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule mol) {
        // Searches from ring system 0; a null result lets the caller use another spiro strategy.
        int center = findCenter(0, tree.ringSystems, new boolean[tree.ringSystems.length]);
        if (center != -1) {
            return new BranchedSpiroNamer(tree, mol, center);
        }
        return null;
    }

    /**
     * Finds and returns the index of the branched spiro center ring system,
     * or -1 if there is none.
     */
    static int findCenter(int i, RingSystem[] ringSystems, boolean[] done) {
        // Searches the unvisited connections of each system depth first. It returns the first
        // system with three or more connections, or -1 if there is none.
        done[i] = true;
        IntVector con = ringSystems[i].connections;
        if (con.size() >= 3) {
            return i;
        }
        int z = -1;
        for (int k = 0; k < con.size(); k++) {
            if (!done[con.get(k)]) {
                z = findCenter(con.get(k), ringSystems, done);
                if (z != -1) {
                    break;
                }
            }
        }
        return z;
    }

    BranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule mol, int center) {
        super(tree, mol);
        this.center = center;
    }

    @Override
    protected void computePartNames() {
        getAllNames();
    }

    /**
     * Determines the string representation of the name, by collecting it for
     * every fragment, and sets some members.
     */
    private void getAllNames() {
        RingSystem sys = tree.ringSystems[center];
        NameComponent centerComponent = nameRingSystem(center, sys);
        IntVector con = sys.connections;
        // connections and spiroAtoms are read with the same index, so they must stay aligned.
        for (int i = 0; i < con.size(); i++) {
            int side = con.get(i);
            int centralAtom = sys.spiroAtoms.get(i);
            int locMapped = numbering[centralAtom];

            NameComponent sidePart = nameRingSystem(side, tree.ringSystems[side]);
            locMapped = numbering[centralAtom];

            sidePart.addSpiroAtom(centralAtom);
            insertSorted(sidePart);
            // The side index is read after insertSorted, so it is the position in the sorted list
            // at that moment.
            centerComponent.addSpiroAtom(centralAtom, components.indexOf(sidePart));
        }
        centerComponent.getNumbering(true);
        findCenterLocation();
        // insert center at correct location
        components.add(centerLocation, centerComponent);
    }

    /**
     * Determines where the main component lies among the spiro heteroatom
     * substituted components.
     */
    private void findCenterLocation() {
        // Counts the leading components whose full name equals the first. Names A, A, B give
        // centerLocation 2; when every name matches, it is 0. Needs at least two components.
        int p = 0;
		String centerString = this.component(0).getFullName(true);

        while (component(p + 1).getFullName(true).equals(centerString)) {
            p++;
			if (p == components.size() - 1)
			{
				// all components are the same
				centerLocation = 0;
				return;
			}
        }
        centerLocation = p + 1;
    }

    /**
     * Returns the proper first spiro prime for component i.
     */
    @Override
    protected String getFirstPrime(int i, String ringSystemPrime) {
        // Components before the center keep their own prime; the rest take the center's primes.
        return i < centerLocation ? ringSystemPrime : Util.primes(centerLocation);
    }

    /**
     * Returns the proper second spiro prime for component i.
     */
    @Override
    protected String getSecondPrime(int i, String ringSystemPrime) {
        return i < centerLocation ? Util.primes(centerLocation) : ringSystemPrime;
    }

    /**
     * Returns the center component of this spiro system object.
     */
    NameComponent getCenter() {
        return components.get(centerLocation);
    }

    /**
     * Returns the locant number to use in the locant list for component i in
     * the name. It's the locant of the first atom of the list 'from', which
     * lies in component i.
     */
    @Override
    int getFirstSpiroLocant(int i, IntVector from, int[] numbering) {
        NameComponent centerComponent = getCenter();
        return i < centerLocation ? numbering[from.get(0)] :
               centerComponent.getNumbering()[centerComponent.localSpiroAtoms.get(i)];
    }

    /**
     * Returns the locant number to use in second position of the spiro brackets
     */
    @Override
    int getSecondSpiroLocant(int i, IntVector from, int[] numbering) {
        NameComponent centerComponent = getCenter();
        // In this branch the index i - 1 requires i to be at least 1.
        return i <= centerLocation ? centerComponent.getNumbering()[centerComponent.localSpiroAtoms.get(i - 1)] :
               numbering[from.get(0)];
    }

}
