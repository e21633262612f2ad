package beldetia.marvin.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A collection of abbreviated groups read from an abbreviation group file: an SDfile whose
 * records are superatom S-group molecules named by their abbreviation (as the
 * {@code default.abbrevgroup} template file).
 */
public class AbbrevGroupCollection {
    private final String content;
    private Map<String, Molecule> groups = null;
    private int cleanDim = 0;
    private String cleanOpts = null;

    /**
     * Creates a collection.
     * @param content the abbreviation group file's text
     */
    public AbbrevGroupCollection(String content) {
        this.content = content;
    }

    /**
     * Sets the cleaning of the groups handed out: a group whose dimension differs from dim is
     * cleaned in dim dimensions.
     * @param dim 0 (no cleaning), 2 or 3
     * @param opts cleaning options, or null
     */
    public void setClean(int dim, String opts) {
        cleanDim = dim;
        cleanOpts = opts;
    }

    /**
     * Gets a copy of the group of an abbreviation.
     * @param name the abbreviation (the record's name)
     * @return the group, or null if there is no such abbreviation
     */
    public Molecule getMolecule(String name) throws MolFormatException, IOException {
        Molecule m = groups().get(name);
        if (m == null) {
            return null;
        }
        // The cached group is copied so that neither cleaning nor the caller can change it.
        m = m.cloneMolecule();
        // A cleanDim of 0 or less turns cleaning off, and a group already in that dimension is not
        // cleaned again.
        if (cleanDim > 0 && m.getDim() != cleanDim) {
            m.clean(cleanDim, cleanOpts);
        }
        return m;
    }

    /**
     * Synchronized so that concurrent first calls parse the file only once.
     */
    private synchronized Map<String, Molecule> groups() throws MolFormatException, IOException {
        if (groups == null) {
            Map<String, Molecule> map = new LinkedHashMap<String, Molecule>();
            MolImporter mi = new MolImporter(new ByteArrayInputStream(
                    content.getBytes(StandardCharsets.UTF_8)), "sdf");
            try {
                Molecule m;
                while ((m = mi.read()) != null) {
                    // Records without a name are skipped, and of records with the same name the
                    // first one is kept. The LinkedHashMap keeps file order.
                    if (m.getName() != null && !map.containsKey(m.getName())) {
                        map.put(m.getName(), m);
                    }
                }
            } finally {
                mi.close();
            }
            // Set only after the whole file is read, so a read error leaves groups null and the
            // next call parses again.
            groups = map;
        }
        return groups;
    }
}
