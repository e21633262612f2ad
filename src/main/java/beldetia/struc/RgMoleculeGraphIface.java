package beldetia.struc;

/**
 * A molecule graph with R-groups: a root structure and, for each R-group, its member graphs.
 */
public interface RgMoleculeGraphIface {

    /** The root structure. */
    MoleculeGraph getRootG();

    /** Number of R-groups. */
    int getRgroupCount();

    /** Number of members of the R-group with the given index. */
    int getRgroupMemberCount(int idx);

    /** Member m of the R-group with index idx. */
    MoleculeGraph getRgroupMemberG(int idx, int m);
}
