package beldetia.jchem.cartridge.oresident;

/**
 * Contains settings and setting-values of JChem Cartridge.
 *
 */
public interface JcCartContstants {

	/**
	 * Sentinel compared by reference, so a real empty array stays distinguishable from "not yet
	 * read".
	 */
	static final byte[] UNINITIALIZED_BYTEARRAY = new byte[] {};

	/**
	 * new String gives a distinct instance, so identity checks cannot match an equal literal.
	 */
	static final String UNINITIALIZED_STRING =
				new String("UNINITIALIZED_STRING");

	/**
	 * Molfile text for a structure with zero atoms and zero bonds.
	 */
	static final String EMPTY_STRUCTURE_AS_STRING =
			"\n  Empty structure\n\n" +
				"  0  0  0  0  0  0            999 V2000\nM  END";
	/**
	 * Uses the platform default charset.
	 */
	static final byte[] EMPTY_STRUCTURE_AS_BYTES =
			EMPTY_STRUCTURE_AS_STRING.getBytes();


	// Column lengths:
	/** length of VARCHAR based property name */
	static final int VARCHAR_PROPNAME_LENGTH = 50;

	/** length of VARCHAR based property values */
	static final int VARCHAR_PROPVAL_LENGTH = 4000;

	/** <code>VARCHAR(255)</code> style length for <code>sortable_formula</code> column */
	static final int SORTABLE_FORMULA_LENGTH = 255;
	
	 /**
	  * MdName option of metadata screening in returnStructures. 
	  */
	 static final String MDNAME_OPTNAME = "descriptorName";
	 
	 /**
	  * Screen config - a term query, which can be used to specify a set
	  * of records from the metadata table/tablemodel. It is often used
	  * with the descriptorName.
	  */
	 static final String MDSCREENCONFIG_OPTNAME = "screenConfig";
	 
	public static final String STRUCTURE_CACHEID_KEY = "structure.cache.id";

	public static final String STRUCTURE_CACHEID_LISTSEP = ";";

}
