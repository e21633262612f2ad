package beldetia.marvin.io.formats.name.nameimport.parse;

/**
 * A rule that checks a parsed tree and rewrites it where a name's parts were read too literally
 * (e.g. an amine whose substituents belong on the nitrogen).
 *
 * @param <T> the tree node type
 */
public interface Refactoring<T> {

    /**
     * Checks the node and rewrites it if needed.
     *
     * @return true if the node was changed
     */
    boolean checkTree(T node);
}
