/*
 * Runs one Extractor import as the function that importRawName gives to TimeLimitedTask. Anything
 * thrown goes into the shared array and null is returned, so the caller can tell a thrown failure
 * apart and rethrow it.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;

class ImportRawNameTask implements TimeLimitedTask.Function {
    final String name;
    final Throwable[] thrown;
    final Extractor extractor;

    ImportRawNameTask(final Extractor extractor, final String name, final Throwable[] thrown) {
        this.extractor = extractor;
        this.name = name;
        this.thrown = thrown;
    }

    public Object run() {
        try {
            return extractor.importRawNameNoTimeout(name);
        } catch (Throwable t) {
            thrown[0] = t;
        }
        return null;
    }
}
