package beldetia.clustering.boundary;

/**
 * Linearized (real vector) form of a descriptor, see {@link LinearDescriptor}; cluster
 * means are of this kind.
 */
public interface LDescriptor {
}
