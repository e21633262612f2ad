package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

/**
 * Candidate positions for new ligands of an atom. "branch3d" takes {MolAtom atom, Double
 * length, Integer count} and returns DPoint3 positions at the given distance from the atom: for
 * an atom without ligands, count positions evenly around it; otherwise the positions every 30
 * degrees (in the xy plane) that are at least 60 degrees from each existing ligand, or all twelve
 * when fewer than count such positions exist. Callers choose among the candidates.
 */
public class AtomBranchCoords implements CallbackIface {

    public Object callback(String method, Object arg) {
        if (method.equals("branch3d")) {
            Object[] a = (Object[]) arg;
            return branch((MolAtom) a[0], ((Number) a[1]).doubleValue(), ((Number) a[2]).intValue());
        }
        return null;
    }

    static DPoint3[] branch(MolAtom atom, double len, int count) {
        DPoint3 c = atom.getLocation();
        int nb = atom.getBondCount();
        ArrayList<DPoint3> res = new ArrayList<DPoint3>();
        if (nb == 0) {
            // A count of zero or less still gives one position.
            int n = Math.max(1, count);
            for (int i = 0; i < n; ++i) {
                // Starts at 30 degrees; a count of 4 gives 30, 120, 210 and 300 degrees.
                double t = Math.PI / 6 + 2 * Math.PI * i / n;
                res.add(new DPoint3(c.x + len * Math.cos(t), c.y + len * Math.sin(t), c.z));
            }
            return res.toArray(new DPoint3[res.size()]);
        }
        double[] ang = new double[nb];
        for (int i = 0; i < nb; ++i) {
            DPoint3 o = atom.getBond(i).getOtherAtom(atom).getLocation();
            // Directions use only x and y, and new positions keep the atom's z.
            ang[i] = Math.atan2(o.y - c.y, o.x - c.x);
        }
        ArrayList<DPoint3> all = new ArrayList<DPoint3>();
        for (int k = 0; k < 12; ++k) {
            // The grid is anchored on the first ligand, so k = 0 lies on it and is never free.
            double t = ang[0] + k * Math.PI / 6;
            DPoint3 p = new DPoint3(c.x + len * Math.cos(t), c.y + len * Math.sin(t), c.z);
            all.add(p);
            boolean free = true;
            for (double b : ang) {
                // IEEEremainder folds the difference into -pi..pi, so d is the angle between the
                // two directions, from 0 to pi.
                double d = Math.abs(Math.IEEEremainder(t - b, 2 * Math.PI));
                // The 1e-9 margin lets positions exactly 60 degrees away count as free despite
                // rounding.
                if (d < Math.PI / 3 - 1e-9) {
                    free = false;
                    break;
                }
            }
            if (free) {
                res.add(p);
            }
        }
        // The fallback also includes directions on or next to existing ligands.
        return (res.size() >= count ? res : all).toArray(new DPoint3[0]);
    }
}
