package beldetia.marvin.sketch.templates;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * A named entry of the {@link TemplateLibrary}: where a template set is read from and
 * its place in the library. The location is one of
 * <ul>
 * <li>a class path resource such as <code>/beldetia/marvin/templates/rings.t</code>,</li>
 * <li>a <code>file:</code> URL or a file path; a directory gives a group set with one
 *     nested set per template file and subdirectory,</li>
 * <li>another URL (<code>http:</code>, <code>jar:</code>, ...), read only,</li>
 * <li>a plain name such as <code>marvin.mytemplates</code>: a file in the user's
 *     dot directory (used by My Templates).</li>
 * </ul>
 * The files hold molecules in any format the importer recognizes (an SDfile or a
 * Marvin document); each molecule is one template. Saved sets are written as Marvin
 * documents.
 */
public class TemplateSetLocation implements Comparable<TemplateSetLocation> {

    /** File name extensions taken as template files inside a directory. */
    private static final String[] TEMPLATE_EXTENSIONS = {
	".t", ".mrv", ".mol", ".sdf", ".sd", ".csmol", ".cml", ".smi", ".smiles", ".rdf"
    };

    private final String name;
    private final String location;
    private int index = -1;
    private boolean editable = false;
    private TemplateSet templateSet = null;

    /**
     * @param name     name of the set as shown in the library
     * @param location where the templates are read from (see the class description)
     */
    public TemplateSetLocation(String name, String location) {
	this.name = name;
	this.location = location;
    }

    public String getName() {
	return name;
    }

    public String getLocation() {
	return location;
    }

    public int getIndex() {
	return index;
    }

    public void setIndex(int index) {
	this.index = index;
    }

    /**
     * Templates of an editable set are editable and can be saved.
     */
    public void setEditable(boolean editable) {
	this.editable = editable;
	if (templateSet != null) {
	    templateSet.setEditable(editable);
	}
    }

    /**
     * Returns the set of this location, built on the first call and the same instance
     * afterwards. Its identifier is this location; nested sets of a directory carry the
     * same identifier, so they lead back here.
     */
    public synchronized TemplateSet getTemplateSet() {
	if (templateSet == null) {
	    templateSet = new TemplateSet(location);
	    templateSet.setName(name);
	    // The set keeps the raw location as its identifier, while its stored location is
	    // normalized by getValidPath, so a local path becomes a file: URI.
	    templateSet.setLocation(getValidPath(location));
	    templateSet.setEditable(editable);
	    // Only a local directory becomes a group; a class path resource or a remote URL gives null
	    // here and stays a plain set.
	    File dir = toFile(location);
	    if (dir != null && dir.isDirectory()) {
		templateSet.setContainsTemplates(false);
		templateSet.setTemplateSets(createNestedSets(dir));
	    }
	}
	return templateSet;
    }

    /**
     * Replaces the templates of the set (in memory only, see {@link #save()}).
     */
    public void setTemplates(ArrayList<Template> templates) {
	getTemplateSet().setTemplates(templates);
    }

    /**
     * Tells whether the location can be read: the resource, file or URL exists.
     */
    public boolean isValidTemplateSet() {
	File f = toFile(location);
	if (f != null) {
	    return f.exists();
	}
	try {
	    URL url = toURL(location);
	    if (url == null) {
		return false;
	    }
	    // Opening the stream is the existence test; nothing is read, and the stream is closed at
	    // once.
	    url.openStream().close();
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Writes the templates of the set to its location as a Marvin document. Class path
     * resources and remote URLs cannot be written.
     *
     * @throws IOException if the location is read-only or cannot be written
     */
    public void save() throws IOException {
	File f = toFile(location);
	if (f == null || f.isDirectory()) {
	    throw new IOException("Template set location is read-only: " + location);
	}
	// A bare name was already mapped to its dot file by toFile; this swaps in the variant that
	// ensures the dot directory exists before writing. In an untrusted environment toFile gave
	// null, so the exception above was thrown.
	if (isDotfileName(location)) {
	    f = DotfileUtil.getDotFileWithEnsuredPath(location);
	}
	ArrayList<Template> templates = getTemplateSet().getTemplates();
	// The file is opened, and so truncated, before the empty check. An empty template list leaves
	// an empty file, which importTemplates reads back as no templates.
	OutputStream os = new FileOutputStream(f);
	try {
	    if (templates.isEmpty()) {
		return;
	    }
	    // The exporter must be closed before the underlying stream, which the finally block
	    // closes.
	    MolExporter exporter = new MolExporter(os, "mrv");
	    for (Template t : templates) {
		exporter.write(toMolecule(t));
	    }
	    exporter.close();
	} finally {
	    os.close();
	}
    }

    /**
     * The molecule of a template with the template's attributes stored as properties,
     * so that {@link Template#createTemplate(Molecule)} restores them.
     */
    private static Molecule toMolecule(Template t) {
	Molecule m = t.getMolecule().cloneMolecule();
	m.setName(t.getLongName() == null ? "" : t.getLongName());
	if (t.getLeftAbbreviation() != null) {
	    m.setProperty(Template.ABBREVIATION, t.getLeftAbbreviation());
	}
	if (t.getRightAbbreviation() != null) {
	    m.setProperty(Template.RIGHT_ABBREVIATION, t.getRightAbbreviation());
	}
	// A rotation unit of 0 writes no property.
	if (t.getRotationUnit() != 0) {
	    m.setProperty(Template.ROTATION_UNIT, String.valueOf(t.getRotationUnit()));
	}
	return m;
    }

    /**
     * Reads the templates of a location: one template per molecule, at most pageSize
     * of them. A location that does not exist (or is empty) gives an empty list.
     *
     * @throws TemplateIOException if the location exists but cannot be read
     */
    public static ArrayList<Template> importTemplates(String location, int pageSize) {
	ArrayList<Template> templates = new ArrayList<Template>();
	if (location == null || location.length() == 0) {
	    return templates;
	}
	InputStream in = null;
	try {
	    File f = toFile(location);
	    if (f != null) {
		if (!f.isFile()) {
		    return templates;
		}
		in = new java.io.FileInputStream(f);
	    } else {
		URL url = toURL(location);
		if (url == null) {
		    return templates;
		}
		in = url.openStream();
	    }
	    BufferedInputStream bin = new BufferedInputStream(in);
	    // One byte is read ahead to detect an empty stream, so empty input gives an empty list and
	    // no importer is created.
	    bin.mark(1);
	    if (bin.read() == -1) {
		return templates;
	    }
	    // Rewinds to the start, so the importer sees the byte read above.
	    bin.reset();
	    MolImporter importer = new MolImporter(bin, null);
	    Molecule mol;
	    // The size is checked before reading, so no molecule is read once pageSize templates are
	    // collected.
	    while (templates.size() < pageSize && (mol = importer.read()) != null) {
		templates.add(Template.createTemplate(mol));
	    }
	    importer.close();
	} catch (IOException e) {
	    // The method declares no IOException, so read errors leave as the unchecked
	    // TemplateIOException.
	    throw new TemplateIOException(e, location);
	} finally {
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException e) {
		    // ignore
		}
	    }
	}
	return templates;
    }

    /**
     * Reads the templates named by a My Templates parameter value, which is a location
     * or an empty string (no templates).
     */
    public static ArrayList<Template> convertToTemplates(String value) {
	// Integer.MAX_VALUE removes the page limit. Surrounding white space of the value is ignored.
	return importTemplates(value == null ? null : value.trim(), Integer.MAX_VALUE);
    }

    /**
     * Brings a location to the form stored as the set's location: a local file or
     * directory (given as a path or a <code>file:</code> URL, also the
     * <code>"file:///" + path</code> form) becomes its absolute <code>file:</code> URI,
     * directories ending in '/'. Other locations are returned as they are.
     */
    public static String getValidPath(String path) {
	File f = toFile(path);
	// A path that does not exist is returned unchanged, unless it was given as a file: URL.
	if (f == null || (!f.exists() && !isFileURL(path))) {
	    return path;
	}
	return f.getAbsoluteFile().toURI().toString();
    }

    /**
     * Sets with a non-negative index come first, in index order; the others follow
     * in the order of their names.
     */
    public int compareTo(TemplateSetLocation o) {
	// Both indices are non-negative here, so the subtraction cannot overflow.
	if (index >= 0 && o.index >= 0) {
	    return index - o.index;
	}
	if (index >= 0 || o.index >= 0) {
	    // Any indexed set sorts before every unindexed one.
	    return index >= 0 ? -1 : 1;
	}
	// String.valueOf lets a null name compare as the text "null" instead of throwing.
	return String.valueOf(name).compareTo(String.valueOf(o.name));
    }

    public String toString() {
	return name + " (" + location + ")";
    }

    /**
     * One nested set per subdirectory (a group) and per template file, sorted by name.
     */
    private ArrayList<TemplateSet> createNestedSets(File dir) {
	ArrayList<TemplateSet> sets = new ArrayList<TemplateSet>();
	File[] files = dir.listFiles();
	if (files == null) {
	    return sets;
	}
	// File order is by path name, so nested sets follow file name order within one directory.
	Arrays.sort(files);
	for (File f : files) {
	    // Every nested set carries the outer location as its identifier; only its own location
	    // points at the file or subdirectory.
	    TemplateSet set = new TemplateSet(location);
	    set.setLocation(f.getAbsoluteFile().toURI().toString());
	    set.setEditable(editable);
	    if (f.isDirectory()) {
		set.setName(f.getName());
		set.setContainsTemplates(false);
		set.setTemplateSets(createNestedSets(f));
	    } else if (isTemplateFile(f.getName())) {
		String n = f.getName();
		// isTemplateFile matched an extension starting with '.', so lastIndexOf finds a dot. For
		// example, "rings.t" gives "rings".
		set.setName(n.substring(0, n.lastIndexOf('.')));
	    } else {
		continue;
	    }
	    sets.add(set);
	}
	return sets;
    }

    private static boolean isTemplateFile(String fileName) {
	// Locale.ENGLISH keeps the lower-casing independent of the default locale.
	String n = fileName.toLowerCase(Locale.ENGLISH);
	for (String ext : TEMPLATE_EXTENSIONS) {
	    if (n.endsWith(ext)) {
		return true;
	    }
	}
	return false;
    }

    private static boolean isFileURL(String location) {
	// The "file:" prefix is matched case-insensitively, so "FILE:/x" also counts.
	return location.regionMatches(true, 0, "file:", 0, 5);
    }

    /**
     * A URL with a scheme of at least two letters (so "C:\x" is a path).
     */
    private static boolean hasScheme(String location) {
	int colon = location.indexOf(':');
	// A colon at index 0 or 1, or none at all, is no scheme. This keeps a drive letter such as
	// "C:" a path.
	if (colon < 2) {
	    return false;
	}
	for (int i = 0; i < colon; i++) {
	    char c = location.charAt(i);
	    // Only letters, digits, '+', '-' and '.' may come before the colon.
	    if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
		return false;
	    }
	}
	return true;
    }

    /**
     * A bare name without path separators, such as "marvin.mytemplates", names a file in
     * the dot directory.
     */
    private static boolean isDotfileName(String location) {
	// A bare name holds no '/' or '\', and a name with a scheme is a URL, not a dot file.
	return location.indexOf('/') < 0 && location.indexOf('\\') < 0
		&& !hasScheme(location);
    }

    /**
     * The local file of a location, or null if it is a class path resource or a remote
     * URL.
     */
    private static File toFile(String location) {
	if (location == null || location.length() == 0) {
	    return null;
	}
	if (isFileURL(location)) {
	    String p = location.substring(5);
	    while (p.startsWith("//")) {
		p = p.substring(1);
	    }
	    if (p.length() > 2 && p.charAt(0) == '/' && p.charAt(2) == ':') {
		p = p.substring(1); // "/C:/dir" on Windows
	    }
	    // Only %20 is decoded; other percent escapes stay in the path.
	    return new File(p.replace("%20", " "));
	}
	if (hasScheme(location)) {
	    return null;
	}
	if (isDotfileName(location)) {
	    // In an untrusted environment a bare name has no local file, so it can only be found as a
	    // class path resource.
	    return Environment.UNTRUSTED ? null : DotfileUtil.getDotFile(location);
	}
	// The class path is tried before the file system, so a relative path that matches a resource
	// is read from the class path.
	if (resource(location) != null) {
	    return null;
	}
	return new File(location);
    }

    /**
     * The URL of a location that is not a local file, or null if there is none.
     */
    private static URL toURL(String location) throws IOException {
	if (hasScheme(location)) {
	    return new URL(location);
	}
	return resource(location);
    }

    private static URL resource(String location) {
	// The leading slash resolves the name from the class path root rather than from this class's
	// package.
	String r = location.startsWith("/") ? location : "/" + location;
	return TemplateSetLocation.class.getResource(r);
    }
}
