/*
 * Holds the structure search options on top of the common ones, and reads and writes them as a
 * text of name:value items. Each setter stores its value and sets dirty. setOptions splits the
 * text, lowercases each name and value and hands them to setOption. setOption turns words into
 * numbers through value, matching and flag and then calls the matching setter, so the same range
 * checks hold as for direct calls. toString writes numbers and y/n that setOptions reads back, and
 * equals and hashCode go by that text. The user comparator list is not serialized; readObject and
 * clonecopy give each object a list of its own.
 */
package beldetia.sss.search;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Options of {@link MolSearch} and the search engines: the common
 * {@link SearchOptions} plus superstructure search, undefined R atom and
 * Markush handling and the user's atom comparators.
 * <p>
 * {@link #setOptions(String)} reads a text of <code>name:value</code>
 * items separated by spaces or semicolons, for example
 * <code>"type:dupl charge:e isotope:i stereoSearchType:e"</code>;
 * {@link #toString()} writes the same form.
 */
public class MolSearchOptions extends SearchOptions {
    private static final long serialVersionUID = 1L;

    /** Prints the enumerated queries while searching. */
    public boolean verbose = false;

    private boolean superstructureSearch; // no initializer: super(int) sets it via setSearchType first
    private boolean subgraphSearch = true;
    private boolean fullFragment = false;
    private int undefinedRAtom = UNDEF_R_MATCHING_GROUP;
    private boolean bridgingRAllowed = false;
    private boolean rLigandEqualityCheck = true;
    private boolean queryAbsoluteStereo = false;
    private boolean targetAbsoluteStereo = false;
    private boolean hitIncludesRNodes = false;
    private boolean keepQueryOrder = false;
    private boolean markushHitSupergraph = false;
    private boolean checkSpHyb = false;
    private boolean qHomologyHandling = true;
    private boolean tautomerDuplicateFiltering = false;
    private boolean ignoreCTExceptions = false;
    /**
     * Transient, so serialization leaves it out; readObject puts a fresh empty list back, since
     * otherwise the field would be null after reading and addUserComparator would throw.
     */
    private transient List<MolComparator> userComparators = new ArrayList<MolComparator>();

    public MolSearchOptions() {
    }

    /**
     * Runs while a serialized object is read: defaultReadObject fills the non-transient fields,
     * then the comparator list, written without its contents, starts empty.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        userComparators = new ArrayList<MolComparator>();
    }

    /**
     * @param searchType the search type
     */
    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    /**
     * @return whether the roles are swapped: the target is searched in the
     * query; set by the option or by search type 6
     */
    public boolean isSuperstructureSearch() {
        return superstructureSearch;
    }

    public void setSuperstructureSearch(boolean b) {
        superstructureSearch = b;
        dirty = true;
    }

    @Override
    public void setSearchType(int type) {
        // Read before super.setSearchType changes searchType, so that only leaving the
        // superstructure type clears the flag. Example: superstructure type then type 2 gives
        // false, while a flag set by setSuperstructureSearch with type 2 stays true when the type
        // becomes 4.
        boolean wasSuper = searchType == SUPERSTRUCTURE;
        super.setSearchType(type);
        if (type == SUPERSTRUCTURE) {
            superstructureSearch = true;
        } else if (wasSuper) {
            superstructureSearch = false;
        }
    }

    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    public void setSubgraphSearch(boolean b) {
        subgraphSearch = b;
        dirty = true;
    }

    public boolean isFullFragment() {
        return fullFragment;
    }

    public void setFullFragment(boolean b) {
        fullFragment = b;
        dirty = true;
    }

    /** @return the undefined R atom matching mode (0-4, see SearchConstants) */
    public int getUndefinedRAtom() {
        return undefinedRAtom;
    }

    public void setUndefinedRAtom(int m) {
        // Only the range from UNDEF_R_MATCHING_ALL to UNDEF_R_MATCHING_GROUP_H_EMPTY passes;
        // setOptions calls this setter too, so an out-of-range number in the text throws here
        // rather than in the parser.
        if (m < UNDEF_R_MATCHING_ALL || m > UNDEF_R_MATCHING_GROUP_H_EMPTY) {
            throw new IllegalArgumentException("Illegal undefined R atom matching: " + m);
        }
        undefinedRAtom = m;
        dirty = true;
    }

    /** @return whether an undefined R atom matches a group of atoms */
    public boolean isUndefinedRAtomMatchingGroup() {
        // The three group modes give true; any other mode gives false.
        return undefinedRAtom == UNDEF_R_MATCHING_GROUP
            || undefinedRAtom == UNDEF_R_MATCHING_GROUP_H
            || undefinedRAtom == UNDEF_R_MATCHING_GROUP_H_EMPTY;
    }

    public boolean isBridgingRAllowed() {
        return bridgingRAllowed;
    }

    public void setBridgingRAllowed(boolean b) {
        bridgingRAllowed = b;
        dirty = true;
    }

    public boolean getRLigandEqualityCheck() {
        return rLigandEqualityCheck;
    }

    public void setRLigandEqualityCheck(boolean b) {
        rLigandEqualityCheck = b;
        dirty = true;
    }

    public boolean isQueryAbsoluteStereo() {
        return queryAbsoluteStereo;
    }

    public void setQueryAbsoluteStereo(boolean b) {
        queryAbsoluteStereo = b;
        dirty = true;
    }

    public boolean isTargetAbsoluteStereo() {
        return targetAbsoluteStereo;
    }

    public void setTargetAbsoluteStereo(boolean b) {
        targetAbsoluteStereo = b;
        dirty = true;
    }

    public boolean isHitIncludesRNodes() {
        return hitIncludesRNodes;
    }

    public void setHitIncludesRNodes(boolean b) {
        hitIncludesRNodes = b;
        dirty = true;
    }

    public boolean isKeepQueryOrder() {
        return keepQueryOrder;
    }

    public void setKeepQueryOrder(boolean b) {
        keepQueryOrder = b;
        dirty = true;
    }

    public boolean isMarkushHitSupergraph() {
        return markushHitSupergraph;
    }

    public void setMarkushHitSupergraph(boolean b) {
        markushHitSupergraph = b;
        dirty = true;
    }

    public boolean getCheckSpHyb() {
        return checkSpHyb;
    }

    public void setCheckSpHyb(boolean b) {
        checkSpHyb = b;
        dirty = true;
    }

    public boolean isQHomologyHandling() {
        return qHomologyHandling;
    }

    public void setQHomologyHandling(boolean b) {
        qHomologyHandling = b;
        dirty = true;
    }

    public boolean isTautomerDuplicateFiltering() {
        return tautomerDuplicateFiltering;
    }

    public void setTautomerDuplicateFiltering(boolean b) {
        tautomerDuplicateFiltering = b;
        dirty = true;
    }

    public boolean isIgnoreCTExceptions() {
        return ignoreCTExceptions;
    }

    public void setIgnoreCTExceptions(boolean b) {
        ignoreCTExceptions = b;
        dirty = true;
    }

    public void addUserComparator(MolComparator mc) {
        // Adding the same comparator twice keeps both entries.
        userComparators.add(mc);
        dirty = true;
    }

    public void deleteUserComparator(MolComparator mc) {
        // Removes the first entry equal to mc; when there is none, the list stays as it was but
        // dirty is still set.
        userComparators.remove(mc);
        dirty = true;
    }

    public void deleteAllUserComparators() {
        userComparators.clear();
        dirty = true;
    }

    /** @return the user's comparators (a copy) */
    public List<MolComparator> getUserComparators() {
        // A new list on each call, so changing it leaves the options alone; the comparators in it
        // are the same objects.
        return new ArrayList<MolComparator>(userComparators);
    }

    /**
     * Copies the options into another object.
     * @param o the destination
     */
    public void clonecopy(MolSearchOptions o) {
        // Base options first, then each field of this class; a field added to the class must also
        // be copied here or clones lose it.
        super.clonecopy(o);
        o.verbose = verbose;
        o.superstructureSearch = superstructureSearch;
        o.subgraphSearch = subgraphSearch;
        o.fullFragment = fullFragment;
        o.undefinedRAtom = undefinedRAtom;
        o.bridgingRAllowed = bridgingRAllowed;
        o.rLigandEqualityCheck = rLigandEqualityCheck;
        o.queryAbsoluteStereo = queryAbsoluteStereo;
        o.targetAbsoluteStereo = targetAbsoluteStereo;
        o.hitIncludesRNodes = hitIncludesRNodes;
        o.keepQueryOrder = keepQueryOrder;
        o.markushHitSupergraph = markushHitSupergraph;
        o.checkSpHyb = checkSpHyb;
        o.qHomologyHandling = qHomologyHandling;
        o.tautomerDuplicateFiltering = tautomerDuplicateFiltering;
        o.ignoreCTExceptions = ignoreCTExceptions;
        // The destination gets a list of its own, so adding or removing comparators later on one
        // object leaves the other alone, while the comparators themselves are shared.
        o.userComparators = new ArrayList<MolComparator>(userComparators);
        // Marks the destination changed whatever its earlier state.
        o.dirty = true;
    }

    @Override
    public Object clone() {
        MolSearchOptions o = new MolSearchOptions();
        clonecopy(o);
        return o;
    }

    /**
     * Sets options from a text of <code>name:value</code> items separated
     * by spaces or semicolons. Names are case insensitive:
     * <code>type</code> (sub, full, dupl, ffrag, super or a number),
     * <code>charge</code>, <code>isotope</code>, <code>radical</code>
     * (d default, e exact, i ignore), <code>stereoSearchType</code>
     * (s specific, i ignore, e exact, d diastereomer), <code>stereoModel</code>
     * (d, g global, l local), <code>doubleBondStereo</code> (a all, m marked,
     * n none), <code>undefinedRAtom</code>, <code>implicitH</code>,
     * <code>vagueBond</code> (numbers) and the flags <code>exactAtom</code>,
     * <code>exactBond</code>, <code>exactStereo</code>, <code>tautomer</code>,
     * <code>markush</code>, <code>orderSensitive</code>,
     * <code>superstructure</code>, <code>hitIncludesRNodes</code>,
     * <code>queryAbsStereo</code>, <code>targetAbsStereo</code>,
     * <code>bridgingR</code> (y or n).
     * @param options the option text; null or empty changes nothing
     * @throws IllegalArgumentException on an unknown name or bad value
     */
    public void setOptions(String options) {
        // Null returns at once; an empty or blank text splits into one empty item, which the loop
        // skips.
        if (options == null) {
            return;
        }
        // Separators are runs of whitespace and semicolons, so "a:1; b:2" gives two items; a
        // leading semicolon, which trim keeps, yields an empty first item.
        for (String item : options.trim().split("[\\s;]+")) {
            if (item.length() == 0) {
                continue;
            }
            int c = item.indexOf(':');
            // Rejects an item with no colon, with nothing before it or with nothing after it, such
            // as "charge", ":e" or "charge:". Only the first colon splits, so "a:b:c" gives name a
            // and value b:c.
            if (c <= 0 || c == item.length() - 1) {
                throw new IllegalArgumentException("Bad search option: " + item);
            }
            // Both halves are lowercased with the English locale so that matching does not change
            // with the default locale; setOption therefore compares with lowercase literals only.
            setOption(item.substring(0, c).toLowerCase(Locale.ENGLISH),
                      item.substring(c + 1).toLowerCase(Locale.ENGLISH));
        }
    }

    private void setOption(String name, String v) {
        // Items are applied in order and later ones override earlier ones. For example,
        // "type:super superstructure:n" ends with the flag false: setSearchType sets it first and
        // the flag item then clears it.
        if (name.equals("type") || name.equals("t") || name.equals("searchtype")) {
            // The row index is the resulting value: "dupl" is in row 5 and gives setSearchType(5).
            // Row 1 has no word, so that type is reached only by the number 1; any other number
            // passes unchanged through value.
            setSearchType(value(v, new String[][] {{"0"}, {}, {"sub", "s", "substructure"},
                {"sim", "similarity"}, {"full", "f"}, {"dupl", "d", "duplicate"},
                {"super", "superstructure"}, {"ffrag", "fullfragment"}}, name));
        } else if (name.equals("charge")) {
            setChargeMatching(matching(v, name));
        } else if (name.equals("isotope")) {
            setIsotopeMatching(matching(v, name));
        } else if (name.equals("radical")) {
            setRadicalMatching(matching(v, name));
        } else if (name.equals("stereosearchtype") || name.equals("stereo")) {
            setStereoSearchType(value(v, new String[][] {{"s", "specific"}, {"i", "ignore"},
                {"e", "exact"}, {"d", "diastereomer"}}, name));
        } else if (name.equals("stereomodel")) {
            setStereoModel(value(v, new String[][] {{"d", "default"}, {"g", "global"},
                {"l", "local"}}, name));
        } else if (name.equals("doublebondstereo") || name.equals("dbs")) {
            setDoubleBondStereoMatchingMode(value(v, new String[][] {{"a", "all"},
                {"m", "marked"}, {"n", "none"}}, name));
        } else if (name.equals("undefinedratom") || name.equals("undefr")) {
            // Rows 0 to 4 give the modes, so "gh" gives 3; a number given directly is limited by
            // the check in setUndefinedRAtom.
            setUndefinedRAtom(value(v, new String[][] {{"a", "all"}, {"u", "undefr"},
                {"g", "group"}, {"gh", "grouph"}, {"ghe", "groupHempty"}}, name));
        } else if (name.equals("implicith")) {
            setImplicitHMatching(value(v, new String[][] {{"d", "default"}, {"e", "enabled"},
                {"eq", "equal"}, {"i", "ignore"}}, name));
        } else if (name.equals("vaguebond")) {
            // With no word table, only a number is accepted: "vagueBond:2" gives 2.
            setVagueBondLevel(value(v, new String[0][], name));
        } else if (name.equals("exactatom")) {
            setExactQueryAtomMatching(flag(v, name));
        } else if (name.equals("exactbond")) {
            setExactBondMatching(flag(v, name));
        } else if (name.equals("exactstereo")) {
            setExactStereoMatching(flag(v, name));
        } else if (name.equals("tautomer")) {
            setTautomerSearch(flag(v, name));
        } else if (name.equals("markush")) {
            setMarkushEnabled(flag(v, name));
        } else if (name.equals("ordersensitive")) {
            setOrderSensitiveSearch(flag(v, name));
        } else if (name.equals("superstructure")) {
            setSuperstructureSearch(flag(v, name));
        } else if (name.equals("hitincludesrnodes")) {
            setHitIncludesRNodes(flag(v, name));
        } else if (name.equals("queryabsstereo")) {
            setQueryAbsoluteStereo(flag(v, name));
        } else if (name.equals("targetabsstereo")) {
            setTargetAbsoluteStereo(flag(v, name));
        } else if (name.equals("bridgingr")) {
            setBridgingRAllowed(flag(v, name));
        } else {
            // An unknown name stops the parse, but the items before it have already been applied.
            throw new IllegalArgumentException("Unknown search option: " + name);
        }
    }

    private static int matching(String v, String name) {
        // d, e and i give 0, 1 and 2 for charge, isotope and radical alike.
        return value(v, new String[][] {{"d", "default"}, {"e", "exact"}, {"i", "ignore"}}, name);
    }

    /** Index of the row holding the word, or the number itself. */
    private static int value(String v, String[][] words, String name) {
        // Words are tried first, then numbers; the comparison ignores case, which lets the
        // mixed-case word groupHempty match the lowercased value.
        for (int i = 0; i < words.length; i++) {
            for (String w : words[i]) {
                if (w.equalsIgnoreCase(v)) {
                    return i;
                }
            }
        }
        try {
            // A number not found among the words is returned as it is, and its range is left to
            // the setter that receives it.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad value for search option " + name + ": " + v);
        }
    }

    private static boolean flag(String v, String name) {
        // Only these eight words are accepted; setOptions has already lowercased the value, so YES
        // works too.
        if (v.equals("y") || v.equals("yes") || v.equals("true") || v.equals("1")) {
            return true;
        }
        if (v.equals("n") || v.equals("no") || v.equals("false") || v.equals("0")) {
            return false;
        }
        throw new IllegalArgumentException("Bad value for search option " + name + ": " + v);
    }

    /** @return the options in the form read by {@link #setOptions(String)} */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Enumerated options go out as numbers and flags as y or n, both of which setOptions reads
        // back; once lowercased, the names are the ones setOption knows.
        sb.append("type:").append(searchType);
        sb.append(" charge:").append(chargeMatching);
        sb.append(" isotope:").append(isotopeMatching);
        sb.append(" radical:").append(radicalMatching);
        sb.append(" stereoSearchType:").append(stereoSearchType);
        sb.append(" stereoModel:").append(stereoModel);
        sb.append(" doubleBondStereo:").append(doubleBondStereoMatchingMode);
        sb.append(" undefinedRAtom:").append(undefinedRAtom);
        sb.append(" implicitH:").append(implicitHMatching);
        sb.append(" vagueBond:").append(vagueBondLevel);
        sb.append(" exactAtom:").append(yn(exactQueryAtomMatching));
        sb.append(" exactBond:").append(yn(exactBondMatching));
        sb.append(" exactStereo:").append(yn(exactStereoMatching));
        sb.append(" tautomer:").append(yn(tautomerSearch));
        sb.append(" markush:").append(yn(markushEnabled));
        sb.append(" orderSensitive:").append(yn(orderSensitiveSearch));
        // Written after type, so reading the text back applies the flag last and restores it even
        // where it differs from what the type alone would set.
        sb.append(" superstructure:").append(yn(superstructureSearch));
        sb.append(" hitIncludesRNodes:").append(yn(hitIncludesRNodes));
        sb.append(" queryAbsStereo:").append(yn(queryAbsoluteStereo));
        sb.append(" targetAbsStereo:").append(yn(targetAbsoluteStereo));
        sb.append(" bridgingR:").append(yn(bridgingRAllowed));
        return sb.toString();
    }

    private static String yn(boolean b) {
        return b ? "y" : "n";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MolSearchOptions)) {
            return false;
        }
        MolSearchOptions m = (MolSearchOptions) o;
        // Equality goes by this text, so two objects that differ only in options toString leaves
        // out, such as verbose or keepQueryOrder, are equal. The comparator lists must also be
        // equal element by element, in the same order.
        return toString().equals(m.toString()) && userComparators.equals(m.userComparators);
    }

    @Override
    public int hashCode() {
        // Uses the same text as equals, so equal objects hash alike; leaving the comparators out
        // still keeps that rule.
        return toString().hashCode();
    }
}
