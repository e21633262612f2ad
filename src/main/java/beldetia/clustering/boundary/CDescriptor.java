package beldetia.clustering.boundary;

/**
 * Compact descriptor of one structure, made and compared by a {@link ComparableDescriptor}.
 */
public interface CDescriptor {
}
