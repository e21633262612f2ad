/*
 * Handles two atom actions for a molecule editor: removing an atom and growing a new bond from
 * one. Both work on the editor kept by the "init" phase, so "init" must come before "remove" or
 * "branch". Removal takes the atom out of the selection and the document, then splits any reaction
 * component it left disconnected. Branching picks where the new bond should point: it continues a
 * chain along a single bond, uses a fixed offset for a bare atom, or points away from the lone
 * neighbour. Those paths hand a detached flying bond to the editor to finish; otherwise an atom is
 * added at once and the ligands are rearranged by branch3D or detAngles. Both actions hold the
 * molecule's lock while they edit.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.GroupUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.MolJoin;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.math.discrete.CombinationIterator;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

public class AtomActions implements CallbackIface {
    /**
     * Set by the "init" phase and used by every other phase, so "remove" or "branch" before "init"
     * fails with a NullPointerException.
     */
    private MolEditor medit = null;

    /**
     * CallbackIface implementation
     *
     * @param phase action name
     * @param related data
     * @return result data
     */
    public Object callback(String phase, Object related) {
        // Unknown phases and "init" return null, "remove" returns TRUE, and "branch" returns the
        // 0/1 result of branch; a null phase throws on equals.
        if (phase.equals("init")) {
            this.medit = (MolEditor)related;
        }
        else if (phase.equals("remove")) {
            removeAtom((MolAtom)related);
            return Boolean.TRUE;
        }
        else if (phase.equals("branch")) {
            return new Integer(branch((MolAtom)related));
        }
        return null;
    }

    private void removeAtom(MolAtom at) {
        MDocument mdoc = this.medit.getDocument();
        Molecule mol = this.medit.getMol();

        synchronized (mol.getLock()) {
            RxnMolecule rmol = RxnMolecule.getReaction(mol);
            Molecule cmp = null;
            long cmpidx = -1;

            // The component is looked up before removal because once the atom is gone it can no
            // longer be traced to its component; -1 means the atom is not in a reaction component.
            if (rmol != null && (cmpidx = rmol.getComponentID(at)) != -1) {
                cmp = rmol.getComponent(cmpidx);
            }
            // must remove atom from selection!!!
            this.medit.getSelectionDocument().getMainMoleculeGraph().removeAtom(at);
            // The selection is cleared of the atom first, so the selection does not keep referring
            // to an atom that is no longer in the document.
            mdoc.removeAtom(at);
            // Removing the atom may have broken the component into disconnected parts; it is split
            // only if it still has a component ID after the removal.
            if (cmp != null) {
                long divcmpidx = rmol.getComponentID(cmp);
                if (divcmpidx != -1) {
                    rmol.splitDisconnectedComponent(divcmpidx);
                }
            }
            this.medit.restoreNonReactionIfPossible();

            // With nothing left to show, the view transform is reset to identity.
            if (this.medit.isEmpty()) {
                this.medit.setIdentityTransform();
            }
        }
    }

    /**
     * Returns 1 when an atom was added directly or the editor reports that drawing ended, and 0
     * when the atom cannot be branched or drawing continues.
     */
    private int branch(MolAtom at) {
        Molecule mol = this.medit.getMol();
        Molecule piece = this.medit.getPiece();
        double[] temp = {0.0, 0.0, 0.0}; // next branch deltas
        // A direction vector shorter than this is treated as zero length, and no direction is
        // taken from it.
        double EPS = 0.0154;

        synchronized (mol.getLock()) {
            int impHcnt = at.getImplicitHcount();
            int bcnt = at.getBondCount();

            if (!medit.isBranchable(at))
                return 0;

            boolean handled = false;
            MolAtom scif = null;
            // The new atom's element comes from the current piece when that piece is a single
            // atom, otherwise 6; blen is the single-bond length wanted between the two elements.
            int atno = (piece != null && piece.isAtom()) ?
                piece.getAtom(0).getAtno() : 6;
            double blen = MolBond.desiredLength(at.getAtno(), atno, 1, this.medit.getMolDim());

            // if we only have one bond and the current piece is chainable
            // then we do a chain
            boolean chable = false;
            // Chaining is tried only for an end atom; bond types are normalized first so that
            // types 0, 5 and 6 compare as single and type 7 as double.
            if (bcnt == 1) {
                int n1 = at.getAtno();
                int nb1 = at.getBond(0).getType();
                int nb2 = (piece != null && piece.isBond()) ?
                    piece.getBond(0).getType() : -1;

                // bond types 0, 5 and 6 count as single, type 7 as double
                switch (nb1) {
                    case 0:
                    case 5:
                    case 6:
                        nb1 = 1;
                        break;
                    case 7:
                        nb1 = 2;
                }
                switch (nb2) {
                    case 0:
                    case 5:
                    case 6:
                        nb2 = 1;
                        break;
                    case 7:
                        nb2 = 2;
                }
                // Chainable when the piece is a bond and the orders are single-single (product 1)
                // or single-double (product 2), or double-double on an atom whose number is not 6,
                // 14, 32, 50 or 82; a piece that is not a bond gives nb2 = -1 and never chains.
                chable = (nb2 > 0) && (nb1 * nb2 == 1 || nb1 * nb2 == 2 || (nb1 == nb2 && nb2 == 2 &&
                    n1 != 6 && n1 != 14 && n1 != 32 && n1 != 50 && n1 != 82));
            }
            if (chable) {
                scif = chain(at);
                handled = true;
            }
            else if (bcnt == 0) {
                // this atom has no bonds -> we put the new atom to initial position
                temp[0] = blen;
                handled = true;
            }
            else if (bcnt == 1) {
                // this atom has one bond calculate direction with ligand bonds
                for (int i = 0; i < bcnt; i++) {
                    MolAtom lig = at.getLigand(i);

                    temp[0] += lig.getX();
                    temp[1] += lig.getY();
                    temp[2] += lig.getZ();
                }
                temp[0] = temp[0] / bcnt - at.getX();
                temp[1] = temp[1] / bcnt - at.getY();
                temp[2] = temp[2] / bcnt - at.getZ();
                double len = Math.sqrt(temp[0] * temp[0] + temp[1] * temp[1] + temp[2] * temp[2]);
                if (len >= EPS) {
                    double k = - blen / len;

                    temp[0] *= k;
                    temp[1] *= k;
                    temp[2] *= k;
                    handled = true;
                }
            }
            // Reached with two or more bonds, or with one bond to a neighbour closer than EPS;
            // temp is then zero or tiny, so nat starts on or next to the atom until it is placed.
            if (!handled) {
                // no direction found: add the new atom directly and arrange the ligands
                MolAtom nat;
                if (piece != null && piece.isAtom()) {
                    nat = (MolAtom)piece.getAtom(0).clone();
                }
                else {
                    nat = new MolAtom(6);
                }
                nat.setXYZ(at.getX() + temp[0], at.getY() + temp[1], at.getZ() + temp[2]);
                boolean placed = false;
                MolBond bnf = this.medit.getLastBond(at, nat);

                // 3D placement is tried first; when it declines, detAngles lays the new bond out
                // in the plane after the atom and bond have been added, because it treats the
                // atom's last bond as the new one.
                if (mol.getDim() == 3 || this.medit.isTransform3D()) {
                    placed = branch3D(mol, at, nat, bnf, blen);
                }
                mol.add(nat);
                mol.add(bnf);
                if (bnf.getType() != 0) {
                    // Any bond type other than 0 clears the "anyBondsFromCoords" property of the
                    // molecule.
                    mol.setProperty("anyBondsFromCoords", null);
                }
                nat.valenceCheck();
                at.valenceCheck();
                if (!placed) {
                    detAngles(at);
                }
                // Resets the editor's drawing state and records an undo step before reporting
                // success.
                this.medit.clearCurfrag();
                this.medit.setCurfragJoin(null);
                this.medit.bondrawMode = false;
                if (this.medit.isTransform3D()) {
                    mol.setDim(3);
                }
                this.medit.historize();
                return 1;
            }

            // A placeholder copy of the start atom with number 0, so the flying bond is built
            // apart from the real molecule.
            MolAtom scif0 = new MolAtom(0, at.getX(), at.getY(), at.getZ());

            // If chain already gave an end atom, it is kept; otherwise a piece atom or a number-0
            // atom is put at the start plus temp.
            if (scif == null && piece != null && piece.isAtom()) {
                (scif = (MolAtom)piece.getAtom(0).clone()).setXYZ(scif0.getX() + temp[0],
                    scif0.getY() + temp[1], scif0.getZ() + temp[2]);
            }
            if (scif == null)
                scif = new MolAtom(0, scif0.getX() + temp[0], scif0.getY() + temp[1], scif0.getZ() + temp[2]);

            // pre-organize bond (not joined yet, but ready for sticking)
            MolBond bnf = this.medit.getLastBond(scif0, scif);

            MolBond[] nearbds = this.medit.getMol().getBondArray();
            // If the flying bond would lie exactly on an existing bond, its end is turned by 2π/3
            // in the xy plane, leaving z as it is.
            MolBond nextbd = findNearestBond(nearbds, bnf);

            Molecule flying = new Molecule(null, bnf);

            flying.add(scif0);
            flying.add(scif);

            // the bond would overlap an existing one: rotate it
            if (nextbd != null) {
                float[] coords = GroupUtil.getNextDirection(scif0.getLocation(),
                    scif.getLocation(), 1, 1, Math.PI*2/3);

                scif.setX(coords[0]);
                scif.setY(coords[1]);
            }
            // extends with a flying bond with the calculated destination
            this.medit.flyingBondMol = (MoleculeGraph)flying.clone();
            this.medit.setCurfrag(new MDocument(flying));
            this.medit.setPointerPos0(scif.getLocation());
        }

        // Runs after the lock is released; the outcome of branching then depends on whether the
        // editor ends bond or chain drawing.
        if (this.medit.endBondOrChainDrawing())
            return 1;
        return 0;
    }
    
    /**
     * Returns the first bond whose two end atoms each lie within 0.01 of the two ends of match, in
     * either orientation; it is a coincidence test, so null means no bond lies on top of match.
     */
    private MolBond findNearestBond(MolBond[] bonds, MolBond match) {
        DPoint3 p1 = match.getAtom1().getLocation();
        DPoint3 p2 = match.getAtom2().getLocation();
        double EPS = 0.01;
        
        for (int i = 0; i < bonds.length; i++) {
            
            if (p1.distance(bonds[i].getAtom1().getLocation()) < EPS &&
                p2.distance(bonds[i].getAtom2().getLocation()) < EPS)
                return bonds[i];

            if (p1.distance(bonds[i].getAtom2().getLocation()) < EPS &&
                p2.distance(bonds[i].getAtom1().getLocation()) < EPS)
                return bonds[i];
        }
        return null;
    }


    /**
     * Moves start's terminal ligands (atoms with exactly one bond) to new 3D positions and places
     * scif, returning false to leave placement to the 2D fallback.
     */
    private boolean branch3D(Molecule mol, MolAtom start, MolAtom scif, MolBond bnf, double blen) {
        int impHcnt = start.getImplicitHcount();
        
        int cnt = 0;
        for (int i = 0; i < start.getBondCount(); i++) {
            MolAtom lig = start.getLigand(i);

            if (lig.getBondCount() == 1)
                cnt++;
        }
        
        // Flags and bond lengths are saved in parallel arrays so that each ligand can be bonded
        // again as before after being taken out.
        int[] flags = new int[cnt];
        MolAtom[] ligs = new MolAtom[cnt];
        double[] blens = new double[cnt];
        
        cnt = 0;
        for (int i = 0; i < start.getBondCount(); i++) {
            MolBond bd = start.getBond(i);
            MolAtom lig = bd.getOtherAtom(start);

            if (lig.getBondCount() == 1) {
                flags[cnt] = bd.getFlags();
                ligs[cnt] = lig;
                blens[cnt] = bd.getLength();
                
                cnt++;
            }
        }
        
        // While the terminal ligands are out of the molecule, the scoring of candidate points in
        // chooseBestCombination does not see them.
        for (int i = 0; i < ligs.length; i++) {
            mol.removeAtom(ligs[i]);
        }
        
        CallbackIface atbrd = (CallbackIface)MarvinModule.load("AtomBranchCoords", null);
        // Asks the AtomBranchCoords module for candidate points, requesting one per terminal
        // ligand plus the implicit hydrogen count, or plus 1 when there are no implicit hydrogens.
        DPoint3[] tlist = (DPoint3[])atbrd.callback("branch3d", new Object[] {start,
            new Double(1), new Integer(ligs.length + (impHcnt > 0 ? impHcnt : 1))});

        boolean brchFound = false;
        DPoint3[] destPoints = null;
        DPoint3 spoint = start.getLocation();

        // A candidate equal to the start location means no usable direction was found; the ligands
        // are then put back unchanged and false is returned.
        for (int i = 0; i < tlist.length && !brchFound; i++) {
            if (tlist[i].equals(spoint))
                brchFound = true;
        }

        // One more point than there are ligands is chosen; the first ones go to the ligands and
        // the last one to the new atom.
        destPoints = chooseBestCombination(mol, tlist, ligs.length + 1);

        for (int i = 0; i < ligs.length; i++) {
            if (!brchFound) {
                DPoint3 lp = destPoints[i];
                double dist = blens[i];
                double dx = lp.x - spoint.x;
                double dy = lp.y - spoint.y;
                double dz = lp.z - spoint.z;

                // Each ligand goes along the offset from the start to its chosen point, multiplied
                // by its former bond length.
                ligs[i].setXYZ(spoint.x + dx * dist, spoint.y + dy * dist, spoint.z + dz * dist);
            }
            mol.add(ligs[i]);
            mol.add(new MolBond(start, ligs[i], flags[i]));
        }
        if (brchFound) {
            return false;
        }

        DPoint3 lp = destPoints[ligs.length];
        double dx = lp.x - spoint.x;
        double dy = lp.y - spoint.y;
        double dz = lp.z - spoint.z;

        // The new atom's offset is multiplied by blen in the same way, and true tells the caller
        // no 2D layout is needed.
        scif.setXYZ(spoint.x + dx * blen, spoint.y + dy * blen, spoint.z + dz * blen);

        return true;
    }
    
    /**
     * Tries every n-element subset of the candidates and returns the one with the largest summed
     * squared distance to the molecule, so new atoms spread away from existing ones; e.g. 4
     * candidates and n = 2 give 6 subsets.
     */
    private static DPoint3[] chooseBestCombination(Molecule mol, DPoint3[] srclist, int n) {
        int sn = srclist.length;
        DPoint3[] slist = new DPoint3[n];
        DPoint3[] slist2 = new DPoint3[n];

        // The first n candidates are the fallback result; this needs n <= srclist.length or the
        // copy overruns.
        for (int i = 0; i < slist2.length; i++) {
            slist2[i] = srclist[i];
        }

        int tested = 0;
        double edsq2 = -1;

        CombinationIterator itr = new CombinationIterator(sn, n);

        while (itr.hasNext()) {
            int[] comb = itr.next();

            for (int i = 0; i < slist.length; i++) {
                slist[i] = srclist[comb[i]];
            }

            double edsq = sumDistanceSquare(mol, slist);
            
            // Strict comparison keeps the first of equally scored subsets.
            if (edsq > edsq2) {
                System.arraycopy(slist, 0, slist2, 0, n);
                edsq2 = edsq;
            }
                
            tested++;
        }
        return slist2;
    }    

    /**
     * Adds, for each point, CleanUtil's summed squared distance from that point to the molecule's
     * union graph; larger totals mean the points sit farther from the existing atoms.
     */
    private static double sumDistanceSquare(Molecule mol, DPoint3[] points) {
        MoleculeGraph mg = mol.getGraphUnion();
            
        double edsq  = 0;
        
        for (int i = 0; i < points.length; i++) {
            edsq = edsq + CleanUtil.sumDistanceSquare(mg, points[i]);
        }

        return edsq;    
    }

    /**
     * Computes the far end of the next chain bond from an atom with exactly one bond (to a1); the
     * returned atom is not added to any molecule.
     */
    private MolAtom chain(MolAtom at) {
        Molecule piece = this.medit.getPiece();
        int bcnt = at.getBondCount();
        double EPS = 0.0154; // to prevent zero length 

        MolBond b0 = at.getBond(0);
        MolAtom a1 = b0.getOtherAtom(at);
        MolBond b1 = a1.getBond(0);

        int bcnte = a1.getBondCount();
        double x0 = at.getX() - a1.getX(), y0 = at.getY() - a1.getY();
        double z0 = at.getZ() - a1.getZ();
        double vl = Math.sqrt(x0 * x0 + y0 * y0 + z0 * z0);
        int atno = (piece != null && piece.isAtom()) ?
            piece.getAtom(0).getAtno() : 6;
        double blen = MolBond.desiredLength(at.getAtno(), atno, 1, this.medit.getMolDim());
        double mx;
        double my;
        double mz;
        MolAtom scif;

        // When a1 has another bond to a2, the part of (a1 - a2) - x0 perpendicular to the last
        // bond picks the side, and the new bond goes 60° off the last bond's direction toward it,
        // making a zigzag; e.g. a2 (0,0), a1 (1.3,0.75), at (2.6,0) give an offset of about
        // blen·(0.87, 0.5), upward again.
        if (bcnte > 1) {
            // continue the chain in zigzag, away from the previous bond
            if (b1 == b0)
                b1 = a1.getBond(1);
            MolAtom a2 = b1.getOtherAtom(a1);

            double x2 = a1.getX() - a2.getX() - x0;
            double y2 = a1.getY() - a2.getY() - y0;
            double z2 = a1.getZ() - a2.getZ() - z0;

            // unit vector of the last bond
            double ux = x0 / vl;
            double uy = y0 / vl;
            double uz = z0 / vl;

            // component perpendicular to the last bond
            double cosa2 = ux * x2 + uy * y2 + uz * z2;
            double px = x2 - ux * cosa2;
            double py = y2 - uy * cosa2;
            double pz = z2 - uz * cosa2;

            double sina2 = Math.sqrt(px * px + py * py + pz * pz);
            double nx;
            double ny;
            double nz;

            // If that perpendicular part is near zero, a vector at right angles to the bond in the
            // xy plane is used instead.
            if (sina2 < EPS) {
                nx = - uy;
                ny = ux;
                nz = 0.0;
            }
            else {
                nx = px / sina2;
                ny = py / sina2;
                nz = pz / sina2;
            }

            double fm2 = Math.sqrt(0.75) * blen, fm1 = 0.5 * blen;

            mx = fm1 * ux + nx * fm2;
            my = fm1 * uy + ny * fm2;
            mz = fm1 * uz + nz * fm2;
        }
        else {
            // rotate the last bond direction by 60 degrees
            double ux = x0 / vl;
            double uy = y0 / vl;
            double uz = z0 / vl;
            double fm1 = 0.5 * blen, fm2 = Math.sqrt(0.75) * blen;

            // Turns the bond's xy direction by -60°; e.g. u = (1, 0, 0) gives blen·(0.5, -0.866,
            // 0), while z is scaled by blen without turning.
            mx = fm1 * ux + fm2 * uy;
            my = - fm2 * ux + fm1 * uy;
            mz = blen * uz;
        }

        if (piece != null && piece.isAtom()) {
            (scif = (MolAtom)piece.getAtom(0).clone()).setXYZ(at.getX() + mx, at.getY() + my, at.getZ() + mz);
        }
        else {
            scif = new MolAtom(0, at.getX() + mx, at.getY() + my, at.getZ() + mz);
        }
        return scif;
    }

    /**
     * Spreads start's terminal ligands over the angular gaps between its bonds to branched
     * ligands, giving each gap a share of ligands in proportion to its size, then joins the group
     * back into the molecule.
     */
    private void cleanLigands(MolAtom start) {
        int[][] blist = bondIndices(start);
        double[] alist = MolPainter.bondAngles(start, blist[0]);
        double[] dlist = MolPainter.calcAngleDiffs(alist, blist[0], null);
        int[] mlist = new int[blist[0].length];
        int max = 0;
        int rem = 0;

        for (int i = 0; i < mlist.length; i++) {
            // Each gap's share is floor(count · gap / 2π); e.g. 3 ligands and two gaps of π give 1
            // + 1, leaving rem = -1.
            mlist[i] = (int)(blist[1].length * dlist[i] / (Math.PI * 2));
            max += mlist[i];
        }
        rem = max - blist[1].length;
        if (rem < 0) { // not all ligands are cleaned
            boolean[] rb = new boolean[mlist.length];

            // The shortfall is covered by giving one extra ligand to the largest gaps in turn,
            // each gap at most once.
            for (int i = 0; i < rb.length && rem < 0; i++, rem++) {
                double mxdelta = -1;
                int mxi = -1;

                for (int j = 0; j < rb.length; j++) {
                    if (!rb[j] && dlist[j] > mxdelta) {
                        mxdelta = dlist[j];
                        mxi = j;
                    }
                }
                rb[mxi] = true;
                mlist[mxi]++;
            }
        }
        // With no branched ligands the whole circle from angle 0 is one gap holding every terminal
        // ligand.
        if (blist[0].length == 0) { // one delta only
            alist = new double[] {0.0};
            dlist = new double[] {Math.PI * 2};
            mlist = new int[] {blist[1].length};
        }

        int cnt = 0;

        for (int i = 0; i < alist.length; i++) {
            int djs = blist[0].length > 0 ? mlist[i] + 1 : blist[1].length;

            for (int k = 0; k < mlist[i]; k++) {
                // Ligands are evenly spaced inside their gap at steps of gap/(share+1), or at
                // 2π/count for the full circle; e.g. one ligand in a gap of π from angle 0 lands
                // at π/2.
                double ang = alist[i] + (dlist[i] * (k + 1)) / djs;
                MolAtom lig = start.getLigand(blist[1][cnt++]);
                double dist = MolBond.desiredLength(start.getAtno(), lig.getAtno(), 1, this.medit.getMolDim());
                double x = dist * Math.cos(ang);
                double y = dist * Math.sin(ang);
                lig.setXYZ(start.getX() + x, start.getY() + y, start.getZ());
            }
        }
        // join with the molecule
        SelectionMolecule selmol = new SelectionMolecule();

        selmol.add(start);
        for (int i = 0; i < blist[1].length; i++) {
            MolBond bd = start.getBond(blist[1][i]);

            selmol.add(bd.getOtherAtom(start));
            selmol.add(bd);
        }
        Molecule dest = this.medit.getMol();
        // Stick and merge distances from the editor are scaled by 1.54 before the join.
        MolJoin ctrl = new MolJoin(dest, selmol, this.medit.getStickdst() * 1.54,
            this.medit.getMergedst() * 1.54, start, this.medit.getPainter().getRTransform());

        this.medit.join(ctrl, new MSelectionDocument(selmol), 1);
    }

    /**
     * Points start's last bond, taken to be the newly added one, along the bisector of the widest
     * gap between its other bonds, then joins the group back into the molecule.
     */
    private void detAngles(MolAtom start) {
        int[][] blist = bondIndices1(start);
        double[] alist = MolPainter.bondAngles(start, blist[1]);
        double[] dlist = MolPainter.calcAngleDiffs(alist, blist[1], blist[0].length > 0 ? blist[0] : null);

        // After the ascending sort the last gap is the widest, so it is chosen by default.
        sortDiffs(dlist, alist, blist[1], blist[0].length > 0 ? blist[0] : null);
        int didx = blist[1].length - 1;

        // With three bonds and equal gaps the widest gap is ambiguous; the gap after the last
        // branched neighbour in angle order is used, or the first one when there is no branch
        // flag.
        if (blist[1].length == 3 && regular(dlist)) { // special case calculation
            didx = blist[0].length > 0 ? detDesBondIndex(alist, blist[0]) : 0;
        }
        // add one bond
        double dir = dlist[didx] / 2 + alist[didx];
        MolAtom lig = start.getLigand(blist[1].length);
        double dist = MolBond.desiredLength(start.getAtno(), lig.getAtno(), 1, this.medit.getMolDim());
        double x = dist * Math.cos(dir);
        double y = dist * Math.sin(dir);
        lig.setXYZ(start.getX() + x, start.getY() + y, start.getZ());
        // join with the molecule
        SelectionMolecule selmol = new SelectionMolecule();

        selmol.add(start);
        for (int i = 0; i < blist[1].length; i++) {
            MolBond bd = start.getBond(blist[1][i]);
            MolAtom na = bd.getOtherAtom(start);

            // Multicenter neighbours are not put into the group that is joined.
            if (na.getAtno() != MolAtom.MULTICENTER) {
                selmol.add(na);
                selmol.add(bd);
            }
        }
        selmol.add(lig);
        selmol.add(start.getBond(blist[1].length));

        Molecule dest = this.medit.getMol();
        MolJoin ctrl = new MolJoin(dest, selmol, this.medit.getStickdst() * 1.54,
            this.medit.getMergedst() * 1.54, start, this.medit.getPainter().getRTransform());

        this.medit.join(ctrl, new MSelectionDocument(selmol), 1);
    }

    /**
     * Exchange sort ascending by deltas that swaps the other arrays in step so that index i still
     * describes the same gap in each; otai may be null.
     */
    private static void sortDiffs(double[] deltas, double[] angles, int[] aidx, int[] otai) {
        int n = deltas.length;
        
        for (int i = 0; i < n; i++) {

            for (int j = i + 1; j < n; j++) {
                
                if (deltas[i] > deltas[j]) {

                    double t1 = deltas[i];
                    
                    deltas[i] = deltas[j];
                    deltas[j] = t1;
                    
                    double t2 = angles[i];
                    
                    angles[i] = angles[j];
                    angles[j] = t2;
                    
                    int t3 = aidx[i];
                    
                    aidx[i] = aidx[j];
                    aidx[j] = t3;
                    
                    if (otai != null) {
                        int t4 = otai[i];
                        
                        otai[i] = otai[j];
                        otai[j] = t4;
                    }
                }
            }
        }        
    }

    /**
     * Sorts angles along with the ±1 branch flags and returns the slot just after the last flag of
     * 1, wrapping past the end to 0; with no such flag it returns 0.
     */
    private static int detDesBondIndex(double[] angles, int[] aidx) {
        int selected = 0;

        MolPainter.sortAngles(angles, aidx, null);
        for (int i = 0; i < aidx.length; i++) {
            if (aidx[i] == 1) {
                selected = i + 1;
            }
        }
        if (selected >= aidx.length) {
            selected -= aidx.length;
        }
        return selected;
    }

    /**
     * True when all consecutive values are equal after rounding to float, which hides tiny double
     * differences between gaps such as repeated thirds of 2π; empty or one-element input gives
     * true.
     */
    private static boolean regular(double[] ds) {
        float diff1 = 0;
        float diff2 = 0;
        boolean reg = true;

        for (int i = 0; i < ds.length - 1; i++) {
            float df = (float)new Double(ds[i]).doubleValue();
            float flt = (float)new Double(ds[i + 1]).doubleValue();

            if (df != flt) {
                reg = false;
                break;
            }
        }
        return reg;
    }

    /**
     * Splits start's bond indices into bonds to branched ligands (ip[0]) and to terminal ligands
     * (ip[1]), then passes ip[1] with its bond angles to MolPainter.sortAngles.
     */
    private static int[][] bondIndices(MolAtom start) {
        int[][] ip = new int[2][];
        int cnt = 0;

        for (int i = 0; i < start.getBondCount(); i++) {
            MolAtom ligand = start.getLigand(i);

            if (ligand.getBondCount() > 1) {
                cnt++;
            }
        }
        ip[0] = new int[cnt]; // branched ligand
        ip[1] = new int[start.getBondCount() - cnt]; // proper bonds
        cnt = 0;

        int bcnt1 = 0;

        for (int i = 0; i < start.getBondCount(); i++) {
            MolAtom ligand = start.getLigand(i);

            if (ligand.getBondCount() > 1) {
                ip[0][cnt++] = i;
            }
            else {
                ip[1][bcnt1++] = i;
            }
        }

        MolPainter.sortAngles(MolPainter.bondAngles(start, ip[1]), ip[1], null);
        return ip;
    }

    /**
     * Lists every bond of start except the last, which is taken to be the new one, in ip[1]; ip[0]
     * holds a flag per bond, 1 for a branched ligand and -1 for a terminal one.
     */
    private static int[][] bondIndices1(MolAtom start) {
        int[][] ip = new int[2][];
        int cnt = 0;

        for (int i = 0; i < start.getBondCount(); i++) {
            MolAtom ligand = start.getLigand(i);

            // The break stops at the first branched ligand found over all bonds, so cnt is 0 or 1
            // and ip[0] is either empty or one flag per listed bond.
            if (ligand.getBondCount() > 1) {
                cnt++;
                break;
            }
        }
        ip[0] = new int[cnt * (start.getBondCount() - 1)]; // branched ligand
        ip[1] = new int[start.getBondCount() - 1]; // proper bonds

        for (int i = 0; i < start.getBondCount() - 1; i++) {
            MolAtom ligand = start.getLigand(i);

            if (ligand.getBondCount() > 1) {
                if (cnt > 0) {
                    ip[0][i] = 1;
                }
                ip[1][i] = i;
            }
            else {
                if (cnt > 0) {
                    ip[0][i] = -1;
                }
                ip[1][i] = i;
            }
        }

        return ip;
    }
}
