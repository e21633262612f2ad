package beldetia.jchem.db;

/**
 * Fingerprint screening of structure searches: a query can only match a target whose
 * fingerprint has every bit of the query's fingerprint.
 */
public class FingerprintHandler {
    private FingerprintHandler() {
    }

    /**
     * Tells whether every bit set in the query fingerprint is set in the target fingerprint.
     * Bits of the query beyond the length of the target fingerprint count as not contained.
     *
     * @param query  query fingerprint
     * @param target target fingerprint
     */
    public static boolean targetContainsQuery(int[] query, int[] target) {
        for (int i = 0; i < query.length; i++) {
            // A shorter target is padded with zeros. Query {1, 4} against target {1} fails on the
            // second word, while extra target words are ignored.
            int t = i < target.length ? target[i] : 0;
            // Non-zero when the query has a bit the target lacks, e.g. 0b101 & ~0b100 = 0b001.
            if ((query[i] & ~t) != 0) {
                return false;
            }
        }
        return true;
    }
}
