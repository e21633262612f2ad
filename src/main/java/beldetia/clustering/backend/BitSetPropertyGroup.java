package beldetia.clustering.backend;

/**
 * Per-entity bitset values kept for the members of an {@link EntityGroup}; no group of the
 * package provides them yet.
 */
public interface BitSetPropertyGroup {
}
