package beldetia.struc.sgroup;

/**
 * S-group that can be shown contracted (abbreviated) or expanded.
 */
public interface Expandable {

    /**
     * Tells whether the group is expanded.
     * @return true if expanded
     */
    boolean isExpanded();

    /**
     * Expands the group.
     * @param flags expansion options
     * @return true if the structure changed
     */
    boolean expand(int flags);

    /**
     * Contracts the group.
     * @param flags contraction options
     */
    void contract(int flags);
}
