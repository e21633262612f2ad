package beldetia.clustering.backend;

/**
 * Per-entity object values kept for the members of an {@link EntityGroup}; no group of the
 * package provides them yet.
 */
public interface ObjectPropertyGroup {
}
