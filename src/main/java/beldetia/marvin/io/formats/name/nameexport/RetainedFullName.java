/*
 * Replaces a computed name with a retained one from a fixed pair table. Then, when
 * Options.traditionalFullNames is set, it swaps in a traditional name for the result; names with
 * no match pass through unchanged.
 */
package beldetia.marvin.io.formats.name.nameexport;

abstract class RetainedFullName {
	private static String[] IUPACdictionary = {
			"ethyne",
			"acetylene",
			"hentriacontacyclo[12.11.34.1^{5,8}.0^{2,33}.0^{3,51}.0^{4,25}.0^{6,23}.0^{7,12}.0^{9,54}.0^{10,56}.0^{11,59}.0^{13,22}.0^{15,42}.0^{16,21}.0^{17,41}.0^{18,28}.0^{19,26}.0^{20,24}.0^{27,32}.0^{29,40}.0^{30,38}.0^{31,35}.0^{34,50}.0^{36,48}.0^{37,46}.0^{39,44}.0^{43,58}.0^{45,57}.0^{47,55}.0^{49,53}.0^{52,60}]hexaconta-1(26),2,4(25),5,7(12),8(60),9,11(59),13,15,17,19,21,23,27,29(40),30,32,34,36(48),37,39(44),41,43(58),45(57),46,49,51,53,55-triacontaene",
			"(C60-Ih)[5,6]fullerene",
			"hexatriacontacyclo[13.12.43.0^{2,34}.0^{3,36}.0^{4,52}.0^{5,27}.0^{6,54}.0^{7,26}.0^{8,56}.0^{9,58}.0^{10,25}.0^{11,23}.0^{12,59}.0^{13,21}.0^{14,60}.0^{16,20}.0^{17,45}.0^{18,42}.0^{19,31}.0^{22,30}.0^{24,28}.0^{29,33}.0^{32,41}.0^{35,40}.0^{37,51}.0^{38,49}.0^{39,43}.0^{44,48}.0^{46,70}.0^{47,67}.0^{50,66}.0^{53,65}.0^{55,64}.0^{57,62}.0^{61,69}.0^{63,68}]heptaconta-1(27),2,4,6,8(56),9(58),10,12(59),13(21),14,16(20),17(45),18(42),19(31),22,24(28),25,29,32,34,36,38(49),39(43),40,44(48),46(70),47(67),50,52,54,57(62),60,63,65,68-pentatriacontaene",
			"(C70-D5h(6))[5,6]fullerene" };

	static String get(String na) {
		String fnam = get(na, IUPACdictionary);
		if (fnam != null) {
			na = fnam;
		}
		// The traditional lookup runs after the table lookup, so when the table matched it is
		// keyed by the retained name.
		if (Options.traditionalFullNames) {
			String xaNameHSH = TraditionalDictionary.getTraditionalName(na);
			if (xaNameHSH != null) {
				na = xaNameHSH;
			}
		}
		return na;
	}

	/**
	 * @param dicts
	 *            a series of name -> value pairs
	 */
	static String get(String na, String[] dicts) {
		// Compares each key, from the last pair backwards, and returns the value that follows it;
		// an empty table or no match gives null.
		int ii = dicts.length;
		do {
			ii -= 2;
			if (ii < 0) {
				return null;
			}
		} while (!dicts[ii].equals(na));
		return dicts[ii + 1];
	}
}
