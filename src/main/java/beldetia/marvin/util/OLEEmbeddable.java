package beldetia.marvin.util;

/**
 * A component that can be embedded into an OLE container document (Windows).
 * The container talks to it through the COM bridge only.
 */
public interface OLEEmbeddable {
}
