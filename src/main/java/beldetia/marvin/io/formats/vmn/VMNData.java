/*
 * Looks up name=value entries in a text block split into groups. A group starts at "G" plus its
 * number and ends at the next '.', and each entry ends at ';'. getValue tries the requested group
 * first, then group 0, then the first match anywhere in the text.
 */
package beldetia.marvin.io.formats.vmn;

public class VMNData {
	private String text;

	public VMNData(String t) {
		text = t;
	}

	public String getValue(int group, String name) {
		String result = getValue0(group, name);
		if (result == null) {
			result = getValue0(0, name);
			if (result == null) result = getValue0(name);
		}
		return result;
	}

	private String getValue0(int group, String name) {
		int index0 = 0;
		int index1;
		while ((index1 = text.indexOf("G"+group, index0)) != -1) {
			int index2 = text.indexOf(name, index1);
			if (index2 == -1) return null;
			index0 = text.indexOf(".", index1);
			// The name counts only if it sits before this group's closing dot or if no dot
			// follows. Otherwise scanning resumes at that dot for a later tag. For example, in "G1
			// A=5;B=6." getValue(1,"B") yields "6".
			if (index2 < index0 || index0 == -1) return getValue1(name, index2, index0);
		}
		return null;
	}

	private String getValue0(String name) {
		int index0 = text.indexOf(name);
		if (index0 == -1) return null;
		return getValue1(name, index0, text.indexOf(".", index0));
	}

	/**
	 * The value runs from just after the next '=' to the next ';', or to the group's dot, or to
	 * the end of the text when neither exists.
	 */
	private String getValue1(String name, int index0, int index1) {
		index0 = text.indexOf("=", index0);
		if (index0 == -1) return null;
		index0++;
		if (index0 == text.length()) return null;
		int index2 = text.indexOf(";", index0);
		if (index2 == -1) {
			if (index1 == -1) {
				index2 = text.length();
			} else {
				index2 = index1;
			}
		}
		return text.substring(index0, index2);
	}
}
