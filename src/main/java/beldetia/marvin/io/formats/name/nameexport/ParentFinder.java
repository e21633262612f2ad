/*
 * Chooses the parent part of a molecule by pairwise comparison over a cascade of criteria. The
 * order is seniority class, then a packed suffix seniority, then atom seniority, then cyclic over
 * acyclic, then chain or ring rules. computeParent keeps every part tied for best and picks one of
 * them at random. A negative compare result favours the first part. Computing suffix seniority
 * also sets Neighbour.isSuffixOf on the neighbour arrays, so comparisons change those arrays.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class ParentFinder {
    Part[] parts;
    TopologyAnalyser.Neighbour[][] allNeighbours;
    /**
     * heteros stores an element of seniority s at slot MAX_SENIORITY - s. This value is therefore
     * the slot of atomic number 7.
     */
    private static final int seniorityN = Chem.MAX_SENIORITY - Chem.seniority(7);

    static Part parent(Part[] p, TopologyAnalyser.Neighbour[][] n) {
        return new ParentFinder(p, n).computeParent();
    }

    private ParentFinder(Part[] p, TopologyAnalyser.Neighbour[][] n) {
        parts = p;
        allNeighbours = n;
    }

    private Part computeParent() {
        ArrayList best = new ArrayList();
        int bestIndex = -1;
        for (int i = parts.length; --i >= 0;) {
            Part current = parts[i];
            if(current == null) continue;
            // The first non-null part found is forced to compare as better (-1). Later parts that
            // are strictly better reset the tie list, and equal parts join it.
            int compare = bestIndex == -1? -1 : compare(current, parts[bestIndex], allNeighbours[i], allNeighbours[bestIndex]);
            if(compare > 0) continue;
            if(compare < 0) {
                best.clear();
                bestIndex = i;
            }
            best.add(current);
        }
        if(best.size() == 0) return null;
        return (Part) best.get(Util.randomInt(best.size()));
    }

    /**
     * If suffixes can be formed at atoms of fromParts, set these to the
     * specified suffixPart.
     */
    long seniority(Part suffixPart, TopologyAnalyser.Neighbour[] fromParts) {
        // The upper 32 bits hold Integer.MAX_VALUE minus the juniority, so a lower juniority gives
        // a larger value. The lower bits hold a count. For example, juniority 3 with two suffix
        // locants gives ((MAX-3) << 32) | 2.
        if(suffixPart instanceof CharacteristicGroup) return ((long) Integer.MAX_VALUE - ((CharacteristicGroup) suffixPart).suffixJuniority()) << 32;
        // A part that itself acts as a group scores 0 and cannot win through suffixes.
        if(asGroup(suffixPart) != null) return 0;
        if(suffixPart instanceof SimplePart) {
            Modifiers mod = ((SimplePart) suffixPart).modifiers;
            if(mod.suffixGroups != null) {                
                // Suffix groups without locants count as one suffix.
                int n = mod.suffixLocants == null? 1 : mod.suffixLocants.length;
                return ((long) Integer.MAX_VALUE - mod.suffixGroupsJuniority()) << 32 | n;
            }
        }
        long seniority = 0;
        if(fromParts == null) return seniority;
        // The score is otherwise built from adjacent groups with positive juniority. A group is
        // skipped if it is marked alwaysParent, if its radical atom is not the atom bonding to
        // this part, or if a non-amine group is attached through the same root atom to another
        // part.
        neighbours: for (int i = fromParts.length; --i >= 0;) {
            int neighbor = fromParts[i].neighbourIndex;
            Part part = parts[neighbor];
            CharacteristicGroup g = asGroup(part);
            if(g == null || g.suffixJuniority() <= 0 || g.group != null && g.group.alwaysParent) continue;
            MolAtom rad = SubmoleculeBuilder.originalAtom(g.radical);
            if(g.radical != null && rad != fromParts[i].start) continue;
            if(!part.isAmine() && allNeighbours[neighbor].length > 1) {
                for (int j = allNeighbours[neighbor].length; --j >= 0;) if(parts[allNeighbours[neighbor][j].neighbourIndex] != suffixPart && allNeighbours[neighbor][j].root == rad) continue neighbours;
            }
            long curSeniority = updateSeniority(part, seniority);
            
            if(curSeniority != seniority){
                // A jump by more than one means a more senior suffix replaced the earlier ones.
                // Marks set on neighbours handled earlier in this downward loop (indices above i)
                // are then cleared. A rise of exactly one keeps them as additional suffixes.
                if(curSeniority != seniority + 1)for (int j = fromParts.length; --j > i;) fromParts[j].isSuffixOf = null;
                fromParts[i].isSuffixOf = suffixPart;
            }
            seniority = curSeniority;
        }
        
        return seniority;
    }
    
    /**
     * Returns the sole suffix group of a one-atom chain when that group has eatCarbon set. Returns
     * the part itself when it is a CharacteristicGroup, and null otherwise.
     */
    private static CharacteristicGroup asGroup(Part part) {
        if (part instanceof Chain) {
            Chain chain = (Chain) part;
            if(chain.chain.length != 1) return null;
            if(chain.modifiers.suffixGroups == null || chain.modifiers.suffixGroups.size() != 1) return null;
            CharacteristicGroup group = chain.modifiers.suffixGroup(0);
            if(group.eatCarbon) return group;
        } else if (part instanceof CharacteristicGroup) return (CharacteristicGroup) part;
        return null;
    }

    /**
     * Update the seniority p in horizontal priority.
     * @param part the current suffix to evaluate
     * @param p the current horizontal priority so far
     * @return the updated horizontal priority
     */
    static long updateSeniority(Part part, long p) {
        // Example: from p = 0, juniority 5 gives ((MAX-5) << 32) + 1. Another juniority 5 raises
        // the count to 2. Juniority 7 leaves p unchanged. Juniority 3 restarts p at ((MAX-3) <<
        // 32) + 1.
        int juniority = part.suffixJuniority();
        if(juniority <= 0) return p;
        int compensate = Integer.MAX_VALUE - ((int) (p >> 32));
        if(juniority > compensate) return p;
        if(juniority < compensate) p = ((long) (Integer.MAX_VALUE - juniority)) << 32;
        p++;
        return p;
    }

    /**
     * Returns a negative value if part1 is the better parent and a positive one if part2.
     */
    static int compare(Part part1, Part part2) {
        // With null neighbour arrays, seniority returns before its loop over parts, so the null
        // fields are never read.
        return new ParentFinder(null, null).compare(part1, part2, null, null);
    }

    int compare(Part part1, Part part2, TopologyAnalyser.Neighbour[] neighbour1, TopologyAnalyser.Neighbour[] neighbour2) {
        // The lower seniority class wins, and the difference is returned directly.
        int seniority = part1.getSeniorityClass() - part2.getSeniorityClass();
        if(seniority != 0) return seniority;
        long p1 = seniority(part1, neighbour1);
        long p2 = seniority(part2, neighbour2);
        // The higher packed suffix seniority wins.
        if(p1 != p2) return p1 < p2? 1 : -1;
        // The operands are reversed so that the higher atom seniority wins.
        seniority = atomSeniority(part2) - atomSeniority(part1);
        if(seniority != 0) return seniority;
        boolean c1 = !part1.cyclic();
        boolean c2 = !part2.cyclic();
        int na1 = neighbour1 == null? 0 : neighbour1.length;
        int na2 = neighbour2 == null? 0 : neighbour2.length;
        // A cyclic part always beats an acyclic one.
        if(c1) {
            return c2? compareNonCyclic(part1, na1, part2, na2) : 1;
        }
        return c2? -1 : compareCyclic(part1, na1, part2, na2);
    }

    /**
     * Returns -1 without a molecule or for an ether-like molecule. Otherwise it returns the
     * highest parentSeniority of any atom.
     */
    static int atomSeniority(Part part) {
        int seniority = -1;
        Molecule mol = part.originalMolecule;
        if (mol == null) return seniority;
        if (isEther(mol)) return seniority;
        for (int i = mol.getAtomCount(); --i >= 0;) {
            int s = Chem.parentSeniority(mol.getAtom(i).getAtno());
            if (s > seniority) seniority = s;
        }
        return seniority;
    }

    /**
     * The upper half ranks the charge type: -1 and 1 give 2, -2 and 2 give 1, 0 gives 0, and any
     * other type throws. The lower half is parentSeniority + 1, plus one for a parent amino acid
     * atom. It is omitted for hydrogen with a nonzero mass number.
     */
    static long atomSeniority(MolAtom atom) {
        long r;
        switch(Chem.getIonicType(atom)) {
        case -2: r = 1; break;
        case -1: r = 2; break;
        case 0: r = 0; break;
        case 1: r = 2; break;
        case 2: r = 1; break;
        default: throw new Error();
        }
        r = r << 32;
        if (atom.getAtno() != 1 || atom.getMassno() == 0) {
            r |= Chem.parentSeniority(atom.getAtno()) + 1;
            if(AminoAcid.isParentAminoAcid(atom)) r++;
        }
        return r;
    }

    static boolean isEther(Molecule mol) {
        // Molecules of at most two atoms qualify only if every atom is an ether analog. An empty
        // molecule returns true.
        if (mol.getAtomCount() > 2) return false;
        for (int i = mol.getAtomCount(); --i >= 0;)
            if (!Chem.isEtherAnalog(mol.getAtom(i))) return false;
        return true;
    }

    static int compareNonCyclic(Part part1, int na1, Part part2, int na2) {
        if(part1 instanceof Chain && part2 instanceof Chain) {
            Chain c1 = (Chain) part1;
            Chain c2 = (Chain) part2;
            
            //p51 P-44.4.1
            int comparison = ChainComparator.compare(c1.originalChain, c2.originalChain);
            if(comparison != 0) return comparison;
            
            //p50 P-44.3
            comparison = c2.modifiers.getNumberOfSubstituents() - c1.modifiers.getNumberOfSubstituents();
            if(comparison != 0) return comparison;
            
            //p52 P-44.4.2
            comparison = ChainComparator.compare(c1, c2);
            if(comparison != 0) return comparison;
        }
        
        //p52 P-44.4.3
        int n1 = part1 instanceof SimplePart? ((SimplePart) part1).modifiers.getNumberOfSubstituents() : -1;
        int n2 = part2 instanceof SimplePart? ((SimplePart) part2).modifiers.getNumberOfSubstituents() : -1;
        // The result equals (n2 + na2) - (n1 + na1), so more substituents plus neighbours wins. A
        // non-SimplePart counts -1 substituents. For example, part1 with 2 substituents and 1
        // neighbour against part2 with 1 and 1 gives -1, favouring part1.
        n2 += na2 - n1;
        n2 -= na1;
        return n2;
    }

    static int compareCyclic(Part part1, Part part2) {
        // In this overload the final tie-break counts are the substituent counts themselves.
        int n1 = part1 instanceof SimplePart? ((SimplePart) part1).modifiers.getNumberOfSubstituents() : -1;
        int n2 = part2 instanceof SimplePart? ((SimplePart) part2).modifiers.getNumberOfSubstituents() : -1;
        return compareCyclic(part1, n1, part2, n2);
    }
    
    /**
     * Marvin seniority criteria
     */
    private static int compareCyclic(Part part1, int p1, Part part2, int p2) {
        Molecule mol1 = part1.originalMolecule;
        Molecule mol2 = part2.originalMolecule;

        //p53 P-44.5.1
        int comparison = compareCyclic1(mol1, mol2, false);
        if(comparison != 0) return comparison;
        
        //p53 P-44.5.2.1
        comparison = part1.parentSeniority() - part2.parentSeniority();
        if(comparison != 0) return comparison;

        //p54 P-44.5.2.2
        comparison = part1.compareSeniority(part2);
        if(comparison != 0) return comparison;

        //p54 P-44.5.2.3
        comparison = compareCyclic2(mol1, mol2);
        if(comparison != 0) return comparison;

        //p55 P-44.5.3
        comparison  = p2 - p1;
        if(comparison != 0) return comparison;
        
        return 0;
    }

    static int compareCyclic1(final Molecule mol1, final Molecule mol2, boolean IUPACOnly) {
        // Slot 0 of each array is the total heteroatom count. More rings wins, then more atoms.
        int[] s1 = heteros(mol1);
        int[] s2 = heteros(mol2);
        int comparison = heteroCriteria1(s1, s2);
        if(comparison != 0) return comparison;

        //p56 P-44.5.1.2
        comparison = mol2.getSSSR().length - mol1.getSSSR().length;
        if(comparison != 0) return comparison;
        
        //p56 p-44.5.1.3
        comparison = mol2.getAtomCount() - mol1.getAtomCount();
        if(comparison != 0) return comparison;
        
        if(IUPACOnly){
            //p56 p-44.5.1.4
            comparison = Util.countNonZeroElements(s2) - Util.countNonZeroElements(s1);
            if(comparison != 0) return comparison;
            s1[0] = -1;
            s2[0] = -1;
            comparison = Util.pointToPointComparison(s2, s1);
        }else {
            comparison = heteroCriteria2(s1, s2);
        }
        if(comparison != 0) return comparison;
        
        return 0;
    }
    
    static int compareCyclic2(Molecule mol1, Molecule mol2) {
        //p57 P-44.5.2.4 P-44.5.2.5
        int comparison = bondCount(mol2) - bondCount(mol1);
        if(comparison != 0) return comparison;
        return 0;
    }

    /**
     * Returns -1 when only the first is present, 1 when only the second is, 0 when both are, and
     * -2 when neither is, meaning undecided.
     */
    private static int comparePresence(int p1, int p2) {
        if(p1 > 0) return p2 == 0? -1 : 0;
        if(p2 > 0) return 1;
        return -2;
    }

    static int heteroCriteria1(int[] s1, int[] s2) {
        // If either side has nitrogen the decision is made here, 0 if both have it. Otherwise
        // slots are scanned in order. The first slot with any presence decides, even as a tie: if
        // both contain the same element, 0 is returned there without checking further slots.
        int comparison = comparePresence(s1[seniorityN], s2[seniorityN]);

        if(comparison != -2) return comparison;

        //p56 P-44.5.1.1(a)
        for (int se = 1; se < Chem.MAX_SENIORITY; se++) {
            comparison = comparePresence(s1[se], s2[se]);
            if(comparison == -2) continue;
            return comparison;
        }
        
        return 0;
    }
    
    static int heteroCriteria2(int[] s1, int[] s2) {
        //p56 P-44.5.1.1 b-c-d-e
        return Util.pointToPointComparison(s2, s1);
    }

    /**
     * Carbon is skipped. Slot 0 counts all other atoms, hydrogen included. Elements with negative
     * seniority appear only in slot 0.
     */
    static int[] heteros(Molecule mol) {
        int[] s = new int[Chem.MAX_SENIORITY + 1];
        for (int i = mol.getAtomCount(); --i >= 0;) {
            int atno = mol.getAtom(i).getAtno();
            if(atno == 6) continue;
            s[0]++;
            int seniority = Chem.seniority(atno);
            if(seniority >= 0) s[Chem.MAX_SENIORITY - seniority]++;
        }
        return s;
    }

    /**
     * Calculates the degree of unsaturation: a double bond weighs four times
     * as much as a bond of type 3 or 4.
     */
    static int bondCount(Molecule mol) {
        //p57 P-44.5.2.4
        int bc = 0;
        // Example: two double bonds and one triple bond give 2·524288 + 131072 = 1179648. Any
        // other bond type adds nothing.
        for (int j = mol.getBondCount(); --j >= 0;) {
            int bo = mol.getBond(j).getType();
            switch (bo) {
            case 2:
                bc += 524288;
                break;
            case 3:
                bc += 131072;
                break;
            case 4:
                bc += 131072;
                break;
            default:
            }
        }
        return bc;
    }
}
