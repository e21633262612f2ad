package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * {@code MMoleculeProp} is a property holding a {@code Molecule}.
 *
 * @see Molecule
 * @see MDocument
 */
public class MMoleculeProp extends MProp {

	private static final long serialVersionUID = -7687559780023024273L;

	/**
	 * The Molecule.
	 */
	private transient Molecule molecule;

	/**
	 * Creates a new {@code MMoleculeProp} instance to represent
	 * the argument {@code Molecule}.
	 *
     * @throws NullPointerException if the argument {@code mol} is {@code null}.
	 */
	public MMoleculeProp(Molecule mol) {
		if (mol == null) {
			// A null molecule is rejected up front so that later methods can dereference the
			// field.
			throw new NullPointerException("MMoleculeProp cannot be created with null argument");
		}
		this.molecule = mol;
	}


	/**
	 * Parses a new {@code MMoleculeProp} instance from a string.
	 *
	 * @param str a string representing the property value in MRV molfile format
	 * @throws MolFormatException if string cannot be parsed to a MoleculeProp instance
	 */
	public MMoleculeProp(String str) throws MolFormatException {
		parseMolecule(str);
	}


	private void parseMolecule(String str) throws MolFormatException {
		// The string is encoded with the platform default charset before its format is detected.
		byte[] buf = str.getBytes();
		MolInputStream mis;

		try {
			mis = new MolInputStream(new ByteArrayInputStream(buf));
		} catch (MolFormatException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new MolFormatException(ex);
		}
		String format = mis.getFormat();

		// Only MRV input is accepted. Any other detected format, or an undetected one, is
		// rejected.
		if (format != null && format.equals("mrv")) {
			MolImportModule mrv = (MolImportModule) MarvinModule.load("beldetia.marvin.io.formats.cml.MrvImport", null);
			try {
				mrv.initMolImport(mis);
				// The parsed document's primary molecule becomes the value of this property.
				molecule = mrv.readDocument(new MDocument(new Molecule())).getPrimaryMolecule();
			} catch (MolFormatException ex) {
				throw ex;
			} catch (IOException ex) {
				// ignored, the molecule stays unset
			}
		} else {
			throw new MolFormatException("argument is not in MRV format");
		}
	}


	/**
	 * Returns a string representation of the molecule.
	 *
	 * @param fmt chemical MIME type of property value's export format;
	 * if {@code fmt} is {@code null}, returns the {@code inputFormat} string or MRV if not found.
     * @param flags format flags; if bit 1 is set, MRV and CML export
     * gets the {@code -selfrefprops} option
	 */
	public String convertToString(String fmt, int flags) throws MolExportException {
		if (fmt == null) {
			// With no format given, the molecule's original input format is used, falling back to
			// MRV.
			fmt = molecule.getInputFormat();
		}
		if (fmt == null) {
			fmt = "mrv";
		} else if (fmt.equals("rdf")) {
			// RDF is mapped to the rxn or mol record format, depending on whether the molecule is
			// a reaction.
			fmt = ((this.molecule instanceof RxnMolecule) ? "rxn" : "mol");
		}

		String alt = null;
		if (((flags & 1) != 0) && (fmt.equals("mrv") || fmt.equals("cml"))) {
			alt = "-selfrefprops";
		}

		if (alt != null) {
			fmt += ":" + alt;
		}

		String ret = this.molecule.exportToFormat(fmt);

		// The XML declaration is removed, so the result can be embedded inside another XML
		// document.
		if (ret.startsWith("<?xml") || ret.startsWith("<?XML")) { // strip the XML declaration
			ret = ret.substring(ret.indexOf("?>") + 2).trim();
		}
		return ret;
	}


	/**
	 * Returns the {@code Molecule} value of the {@code MProp} object as an Object.
	 */
	public Object getPropValue() {
		return this.molecule;
	}


	/**
	 * Returns the underlying {@code Molecule}
	 */
	public Molecule getMolecule() {
		return this.molecule;
	}


	/**
	 * Returns string constant {@code "Molecule"}.
	 */
	public String getPropType() {
		return "Molecule";
	}


	/**
	 * Returns XML Schema Datatype string constant {@code "ENTITY"}.
	 */
	public String getPropXSDType() {
		return "ENTITY";
	}


    /**
     * Returns a new {@code MMoleculeProp} holding a clone of the molecule.
     */
	public MProp cloneProp() {
		Molecule mol = getMolecule();
		if (mol != null) {
			MDocument doc = mol.getDocument();
			// A molecule that belongs to a document is cloned through the document's main-molecule
			// clone. Otherwise the molecule itself is cloned.
			mol = (doc != null)
				? doc.cloneMainMolecule()
				: mol.cloneMolecule();
		}
		return new MMoleculeProp(mol);
    }


	/**
	 * Polymorphic version of the {@code cloneProp} method.
	 */
	public Object clone() {
		return cloneProp();
	}


	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// molecule
		String str = stream.readUTF();
		parseMolecule(str);
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// prop content
		String str = convertToString("mrv", 0);
		// writeUTF fails for an encoded string longer than 65535 bytes, so very large molecules
		// cannot be serialized this way.
		stream.writeUTF(str);
	}

}
