/*
 * Holds candidate file formats as three index-aligned lists (recognizer, format, subformat name),
 * grouped into levels by each format's getPriority(null) value, and narrows them as recognizers
 * read input. The constructor groups the formats with hierarchizeFormats and adds one entry per
 * name from getNames() with no recognizer yet. It then builds level 0 with makeLevel; other levels
 * keep null recognizers until makeLevel is called for them. Recognizers prune the shared lists
 * through remove and removeAllExcept. selectByExtension and selectHighestPriority build new lists
 * that share the same recognizer objects.
 */
package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class RecognizerList {

	/**
	 * For level i, entry j of recognizerList[i], formatList[i] and subformatList[i] describes the
	 * same candidate, so every change must touch all three.
	 */
	private List[] recognizerList;
	private List[] formatList;
	private List[] subformatList;

	//Indicates whether a given sublist is made.
	private boolean[] made;

	/**
	 * A format with three names contributes three entries that point to the same MFileFormat. At
	 * least one format is needed, since makeLevel(0) reads level 0.
	 */
	RecognizerList(MFileFormat[] f) throws MolFormatException {
		MFileFormat[][] fg = hierarchizeFormats(f);
		recognizerList = new List[fg.length];
		formatList = new List[fg.length];
		subformatList = new List[fg.length];
		made = new boolean[fg.length];
		for (int i=0; i<fg.length; i++) {
			recognizerList[i] = new ArrayList(fg[i].length);
			formatList[i] = new ArrayList(fg[i].length);
			subformatList[i] = new ArrayList(fg[i].length);
			made[i] = false;
			for (int j=0; j<fg[i].length; j++) {
				MFileFormat mff = fg[i][j];
				String[] subformat = mff.getNames();
				for (int k=0; k<subformat.length; k++) {
					recognizerList[i].add(null);
					formatList[i].add(mff);
					subformatList[i].add(subformat[k]);
				}
			}
		}
		//make the first sublist
		makeLevel(0);
	}

	//for the lower priority sublists, so that all recognizerlists are
	//initialized, but not filled with recognizers.
	private RecognizerList(int size) {
		// Builds size empty levels that selectByExtension and selectHighestPriority fill directly
		// through the fields.
		recognizerList = new List[size];
		formatList = new List[size];
		subformatList = new List[size];
		for (int i=0; i<size; i++) {
			recognizerList[i] = new ArrayList();
			formatList[i] = new ArrayList();
			subformatList[i] = new ArrayList();
		}
	}

	boolean isLevelMade(int i) {
		return made[i];
	}

	/**
	 * Produces a flat enumeration such as "a, b or c"; because getName reads each level from the
	 * back, names within a level appear in reverse order.
	 */
	public String toString() {
		int size = size();
		StringBuffer sb = new StringBuffer();
		for (int jj=0; jj<size; jj++) {
			String name = getName(jj);
			if (jj>0) {
				sb.append(jj==size-1 ? " or " : ", ");
			}
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * Creates a recognizer for each entry of level i and rebuilds the level sorted by
	 * getPriority(name), largest first. A new entry goes before the first existing entry with a
	 * smaller value, otherwise at the end, so ties keep input order: 1, 3, 3 becomes 3, 3, 1, with
	 * the two 3s in their original order.
	 */
	void makeLevel(int i) throws MolFormatException {
		List n_recognizerlist = new ArrayList(recognizerList[i].size());
		List n_formatlist = new ArrayList(recognizerList[i].size());
		List n_subformatlist = new ArrayList(recognizerList[i].size());
		for (int j=0; j<formatList[i].size(); j++) {
			MFileFormat mff = (MFileFormat)formatList[i].get(j);
			String name = (String)subformatList[i].get(j);
			Recognizer rec = mff.createRecognizer(name);
			int p = mff.getPriority(name);
			boolean isinserted = false;
			for (int k=0; !isinserted && k<n_recognizerlist.size(); k++) {
				String name2 = (String)n_subformatlist.get(k);
				MFileFormat mff2 = (MFileFormat)n_formatlist.get(k);
				Recognizer rec2 = (Recognizer)n_recognizerlist.get(k);
				if (p>mff2.getPriority(name2)) {
					n_recognizerlist.add(k, rec);
					n_formatlist.add(k, mff);
					n_subformatlist.add(k, name);
					isinserted = true;
				}
			}
			if (!isinserted) {
				n_recognizerlist.add(rec);
				n_formatlist.add(mff);
				n_subformatlist.add(name);
			}
		}
		// The lists are swapped in and made is set only after the loop, so if a call inside the
		// loop throws, the level keeps its old lists and made stays false.
		recognizerList[i] = n_recognizerlist;
		formatList[i] = n_formatlist;
		subformatList[i] = n_subformatlist;
		made[i] = true;
	}

	/**
	 * Total over all levels; getName(int) and toString use this flat range.
	 */
	public int size() {
		int n = 0;
		for (int i=0; i<recognizerList.length; i++) {
			n += recognizerList[i].size();
		}
		return n;
	}

	////////////////////////////////////////////////////////////////////////////

	/** @return sub-list count. */
	public int getLevelCount() {
		return recognizerList.length;
	}

	/** @return the size of a given sub list. */
	public int size(int i) {
		return recognizerList[i].size();
	}

	public Recognizer getRecognizer(int i, int j) {
		return (Recognizer)recognizerList[i].get(j);
	}

	////////////////////////////////////////////////////////////////////////////

	MFileFormat getFormat(int i, int j) {
		return (MFileFormat)formatList[i].get(j);
	}

	/**
	 * Maps a flat index to a name, reading each level backwards: with level sizes 2 and 3, index 0
	 * gives level 0 entry 1, and index 2 gives level 1 entry 2. Indexes of size() or more throw.
	 */
	String getName(int i) {
		int from=0;
		for (int j=0; j<subformatList.length; j++) {
			int length = subformatList[j].size();
			if (i<from+length) {
				return (String)subformatList[j].get(length-(i-from)-1);
			}
			from += length;
		}
		throw new ArrayIndexOutOfBoundsException(
				"Array index out of bounds "+i+" >= "+size());
	}

	String getName(int i, int j) {
		return (String)subformatList[i].get(j);
	}

	/** @return {levelIndex, listIndex}. */
	public int[] indicesOf(String format) {
		// Scans levels in order and each level from the front, and returns the first hit or null.
		for (int i = 0; i < getLevelCount(); i++) {
			for (int j = 0; j < size(i); j++) {
				if (getName(i, j).equals(format)) {
					return new int[] { i, j };
				}
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////

	public void remove(String format) {
		// Only that first occurrence goes; the same name elsewhere stays.
		int[] pos = indicesOf(format);
		if (pos != null) {
			remove(pos[0], pos[1]);
		}
	}

	/**
	 * format is a whitespace-separated list of names. Kept entries on each level follow token
	 * order, not their old positions, and a name already kept on a level is not added again.
	 */
	public void removeAllExcept(String format) {
		StringTokenizer tok = new StringTokenizer(format);
		int tokCount = tok.countTokens();
		List[] n_recognizerlist = new List[getLevelCount()];
		List[] n_formatlist = new List[getLevelCount()];
		List[] n_subformatlist = new List[getLevelCount()];
		for (int i = 0; i < getLevelCount(); i++) {
			n_recognizerlist[i] = new ArrayList();
			n_formatlist[i] = new ArrayList();
			n_subformatlist[i] = new ArrayList();
		}
		for (int i = 0; i < tokCount; i++) {
			String f = tok.nextToken();
			for (int j = 0; j < getLevelCount(); j++) {
				for (int k = 0; k < size(j); k++) {
					Recognizer rec = getRecognizer(j, k);
					MFileFormat mff = getFormat(j, k);
					String name = getName(j, k);
					// Ha van már ilyen, tovább lépünk.
					if (n_subformatlist[j].contains(name)) {
						continue;
					}
					if (name.equals(f)) {
						n_recognizerlist[j].add(rec);
						n_formatlist[j].add(mff);
						n_subformatlist[j].add(name);
					}
				}
			}
		}
		// Meg kell cserélni a szintek tartalmát, nem a szinteket!
		for (int i = 0; i < getLevelCount(); i++) {
			recognizerList[i].clear();
			formatList[i].clear();
			subformatList[i].clear();
			for (int j = 0; j < n_recognizerlist[i].size(); j++) {
				recognizerList[i].add(n_recognizerlist[i].get(j));
				formatList[i].add(n_formatlist[i].get(j));
				subformatList[i].add(n_subformatlist[i].get(j));
			}
		}
	}

	/**
	 * Walks each level backwards so that removing entry j does not shift entries still to be
	 * checked.
	 */
	public void removeAllExcept(long canw, long needw) {
		for (int i = 0; i < getLevelCount(); i++) {
			for (int j = size(i) - 1; j >= 0; j--) {
				if (!getFormat(i, j).matches(null, canw, needw)) {
					remove(i, j);
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private void remove(int i, int j) {
		recognizerList[i].remove(j);
		formatList[i].remove(j);
		subformatList[i].remove(j);
	}

	////////////////////////////////////////////////////////////////////////////

	RecognizerList selectByExtension(String name) {
		// Keeps entries whose format has no extensions, or where name ends with a dot plus one of
		// them, compared case-sensitively: "x.mol" matches "mol" but "x.MOL" does not.
		RecognizerList rl = new RecognizerList(getLevelCount());
		for (int i = 0; i < getLevelCount(); i++) {
			for (int j = 0; j < size(i); j++) {
				Recognizer r = getRecognizer(i, j);
				MFileFormat mff = getFormat(i, j);
				String s = getName(i, j);
				String[] ext = mff.getExtensions();
				boolean ok = true;
				if (ext.length != 0) {
					ok = false;
					for (int k=0; k < ext.length; k++) {
						if (name.endsWith("."+ext[k])) {
							ok = true;
						}
					}
				}
				if (ok) {
					rl.recognizerList[i].add(r);
					rl.formatList[i].add(mff);
					rl.subformatList[i].add(s);
				}
			}
		}
		return rl;
	}

	/**
	 *  Select the recognizer/format/subformat tuples with the
	 *  highest priority.
	 */
	RecognizerList selectHighestPriority() {
		// maxP ends as the smallest getPriority value among entries that have a recognizer;
		// entries on levels not yet made are skipped. With values 2, 0 and 5, only the priority-0
		// entries are kept.
		int maxP = Integer.MAX_VALUE;
		// Get the highest priority.
		for (int i = 0; i < getLevelCount(); i++) {
			for (int j = 0; j < size(i); j++) {
				if (getRecognizer(i, j) == null) {
					continue;
				}
				int p = getFormat(i, j).getPriority(getName(i, j));
				if (p < maxP) {
					maxP = p;
				}
			}
		}
		RecognizerList rl = new RecognizerList(getLevelCount());
		for (int i = 0; i < getLevelCount(); i++) {
			for (int j = 0; j < size(i); j++) {
				Recognizer r = getRecognizer(i, j);
				if (r == null) {
					continue;
				}
				MFileFormat mff = getFormat(i, j);
				String s = getName(i, j);
				if (mff.getPriority(s) == maxP) {
					rl.recognizerList[i].add(r);
					rl.formatList[i].add(mff);
					rl.subformatList[i].add(s);
				}
			}
		}
		return rl;
	}

	////////////////////////////////////////////////////////////////////////////

	private MFileFormat[][] hierarchizeFormats(MFileFormat[] formats) {
		// Level index equals getPriority(null), so priorities must be non-negative. With
		// priorities 0 and 2 there are three levels, and level 1 is an empty array; formats keep
		// their input order within a level.
		int size = countLevels(formats);
		int[] cnt = countRecognizers(formats, size);
		MFileFormat[][] f2 = new MFileFormat[size][];
		for (int i=0; i<size; i++) {
			f2[i] = new MFileFormat[cnt[i]];
			if (cnt[i] == 0) {
				continue;
			}
			int p=0;
			for (int j=0; j<formats.length; j++) {
				MFileFormat mff=formats[j];
				if (mff.getPriority(null) == i) {
					f2[i][p++] = mff;
				}
			}
		}
		return f2;
	}

	////////////////////////////////////////////////////////////////////////////

	private static int[] countRecognizers(MFileFormat[] formats, int size) {
		int[] cnt = new int[size];
		for (int i=0; i<formats.length; i++) {
			cnt[formats[i].getPriority(null)]++;
		}
		return cnt;
	}

	/**
	 * Highest getPriority(null) plus one, or 0 for an empty array.
	 */
	private static int countLevels(MFileFormat[] formats) {
		int maxlevel=-1;
		for (int i=0; i<formats.length; i++) {
			int p = formats[i].getPriority(null);
			if (p>maxlevel) {
				maxlevel=p;
			}
		}
		return maxlevel+1;
	}

}
