package beldetia.marvin;

import beldetia.marvin.version.VersionInfo;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compiler of binary isotopes.data files from text input.<br><br>
 *
 * The isotopes.txt file contains the list of isotopes in human-readable
 * and -editable format.<br>
 * IsotopeCompiler makes a binary isotopes.data file from such
 * an isotopes.txt input file. The output name is the input name up to
 * its first dot, followed by ".data".
 */
public class IsotopeCompiler {

	private static final String HELP =
		"Isotope Compiler for Marvin " + VersionInfo.MARVIN_VERSION + "\n"
		+ "Usage: cxisotopecomp isotopes.txt\n"
		+ "Makes a binary isotopes.data file from isotopes.txt.\n";

	private static boolean isHeaderLine(String headerLine)
	{
		return headerLine.startsWith("Atno");
	}

	public static void main(String[] args)
		throws Exception
	{
		String output;
		if (0 == args.length)
		{
			System.out.print(HELP);
			return;
		}

		// Everything from the first dot of the whole argument is dropped, so "isotopes.txt" gives
		// "isotopes.data" and "a.b.txt" gives "a.data". With no dot, ".data" is appended.
		int k = args[0].indexOf('.');
		output = (k >= 0) ? args[0].substring(0, k) + ".data" : args[0] + ".data";

		FileReader in = new FileReader(args[0]);
		BufferedReader d = new BufferedReader(in);

		// check header line, and initiate token reader

		String headerLine = d.readLine();
		if (!isHeaderLine(headerLine))
		{
			System.err.println("Invalid header line in input file:");
			System.err.println("\"" + headerLine + "\"");
			System.exit(1);
		}

		// original, string data:
		// the binary output is read back and compared against these

		List atnoStr = new ArrayList();
		List neutronsStr = new ArrayList();
		List massStr = new ArrayList();
		List freqStr = new ArrayList();

		// converted data

		List atno = new ArrayList();	// List of Integer
		List neutrons = new ArrayList();// List of Integer
		List mass = new ArrayList();	// List of Double
		List freq = new ArrayList();	// List of Double

		// input

		String line;
		StringTokenizer st;
		// Each line needs at least four whitespace-separated tokens: atomic number, neutrons, mass
		// and abundance. Fewer tokens, including a blank line, make nextToken throw, and extra
		// tokens are ignored. The raw strings are kept for the round-trip check in test().
		while ((line = d.readLine()) != null)
		{
			st = new StringTokenizer(line);
			atnoStr.add(st.nextToken());
			neutronsStr.add(st.nextToken());
			massStr.add(st.nextToken());
			freqStr.add(st.nextToken());

			int i = atnoStr.size() - 1;
			atno.add(Integer.valueOf((String)atnoStr.get(i)));
			neutrons.add(Integer.valueOf((String)neutronsStr.get(i)));
			mass.add(Double.valueOf((String)massStr.get(i)));
			freq.add(Double.valueOf((String)freqStr.get(i)));
		}

		int n = atno.size();

		// output
		FileOutputStream out = new FileOutputStream(output);
		GZIPOutputStream gz = new GZIPOutputStream(out);
		DataOutputStream o = new DataOutputStream(gz);

		// 1. header

		if (n > 0xFFFF)
		{
			System.err.println("Number of isotopes " + n + " is too large");
			System.exit(1);
		}
		// The count is written as an unsigned 16-bit value, hence the 0xFFFF limit checked above;
		// test() masks it back.
		o.writeShort(n & 0xFFFF);

		// 2. data

		for (int i = 0; i < n; i++)
			write(i, atno, neutrons, mass, (String)massStr.get(i),
				freq, o);
		o.close();

		System.out.println(output + " created from " + args[0]);
		test(atnoStr, neutronsStr, massStr, freqStr, output);
	}

	/**
	 * Indexes of collections <CODE>atno</CODE>, <CODE>neutrons</CODE>,
	 * <CODE>mass</CODE>, and <CODE>freq</CODE> must match: for all
	 * <I>i</I>, <I>j</I> = 0.., <CODE>atno.size()</CODE> - 1, data from
	 * index <I>i</I> are all from the same row of the isotope table.
	 */
	static void write(int index, List atno, List neutrons, List mass,
		String massStr, List freq, DataOutput o)
		throws IOException
	{
		int atno_ = ((Integer)atno.get(index)).intValue();
		int neutrons_ = ((Integer)neutrons.get(index)).intValue();
		double mass_ = ((Double)mass.get(index)).doubleValue();
		double freq_ = ((Double)freq.get(index)).doubleValue();

		// For the first row the delta is the atomic number itself, so the list must start at 1.
		// After that a row must stay on the same element or advance by exactly one.
		int delta = index > 0 ?
			atno_ - ((Integer)atno.get(index - 1)).intValue() : atno_;

		// element is true when this row starts the next element
		boolean element = false;
		if (delta == 0 && index != 0)
		{
			// Within one element the neutron count must rise by exactly one per row. The reader
			// stores neutrons only at the start of an element and rebuilds the rest by
			// incrementing.
			if (neutrons_ - ((Integer)neutrons.get(index - 1)).intValue() != 1)
			{
				System.err.println("ERROR: the isotope list of element " + atno_
					+ " is not continuous, "
					+ neutrons.get(index - 1) + " neutrons must be followed by "
					+ (((Integer)neutrons.get(index - 1)).intValue() + 1)
					+ ", not " + neutrons_);
				System.exit(1);
			}
		}
		else if (delta == 1)
			element = true;
		else if (index == 0)
		{
			System.err.println("ERROR: the element list starts with Atno " + atno_
				+ " instead of 1.");
			System.exit(1);
		}
		else
		{
			System.err.println("ERROR: the element list is not continuous, Atno "
				+ ((Integer)atno.get(index - 1)).intValue() + " is followed by "
				+ atno_ + ". Please do not skip the intermediate elements.");
			System.exit(1);
		}

		// the number of decimal digits of the mass is stored in 4 bits

		int expectedPrecision = massStr.length() - massStr.indexOf('.') - 1;
		// "12.000000" gives 9 - 2 - 1 = 6 digits. Only 0 to 15 fit into bits 2-5 of the flag byte.
		if (expectedPrecision > 15)
		{
			System.out.println("precision too high for mass=" + massStr);
			System.exit(1);
		}
		else if (expectedPrecision < 0)
		{
			System.out.println("precision unknown for mass=" + massStr);
			System.exit(1);
		}

		// 1st byte: describes the isotopeicity relative to the
		// previous isotope on the list (if any)
		// and the stored value of expected(!) precision.

		byte b = (byte)((element ? 0x01 : 0x00) | (expectedPrecision & 0x000F) << 2);

		// Only the excess over the nucleon count is stored, offset by 0.125 and scaled by 2e9. For
		// example, 12.0 with 6 protons and 6 neutrons gives 0.125 * 2e9 = 250000000. The excess
		// must lie roughly between -1.199 and 0.949 to stay in int range.
		int mass_i = (int)Math.round
			(2000000000.0 * (0.125 + mass_ - atno_ - neutrons_));
		// NOTE: as 2^31 = 2147483648, mass* will fit into an int,
		// and thus to <B>1 byte + 4 bytes / isotope</B>
		// (vs. 4 bytes + 8 bytes / isotope)

		int freq_i = (int)Math.round(freq_ * 10000000.0);

		// Abundance is scaled by 1e7, so 0.989 becomes 9890000. Bit 1 marks that it follows, so
		// zero abundances cost no bytes, and values that round to 0 are read back as 0.
		if (freq_i != 0)
			b |= 0x02;
		// Flag byte layout: bit 0 marks a new element, bit 1 marks that an abundance follows, and
		// bits 2-5 hold the mass precision. The neutron count below is one byte, so only 0 to 255
		// survive.
		o.writeByte(b);

		// 2nd: number of neutrons only if such info is required by the
		// reader

		if ((b & 0x01) != 0)
			o.writeByte(neutrons_ & 0x00FF);

		o.writeInt(mass_i);	// 4 bytes

		// abundance is written only if it is nonzero
		if ((b & 0x02) != 0)
			o.writeInt(freq_i);	// 4 bytes
	}

	/**
	 * Removes trailing zeros (and a trailing dot) of a decimal string,
	 * so that mass and freq values can be compared after parsing the
	 * binary file.
	 */
	static String normalizeFloat(String s)
	{
		// Only strings containing a dot are trimmed, so "100" stays "100" rather than becoming
		// "1".
		if (s.indexOf('.') >= 0)
		{
			for (; s.endsWith("0");)
				s = s.substring(0, s.length() - 1);
			if (s.endsWith("."))
				s = s.substring(0, s.length() - 1);
		}
		return s;	// "1.000001" remains "1.000001", while
					// "1.000000" becomes "1"
	}

	/**
	 * Compares two decimal strings after removing their trailing zeros.
	 */
	static boolean equalFloats(String s1, String s2)
	{
		return normalizeFloat(s1).equals(normalizeFloat(s2));
	}

	/**
	 * Read <code>fileName</code> and compare it with the String Lists
	 * at the first 4 parameters.
	 */
	static void test(List atnoStr, List neutronsStr, List massStr,
		List freqStr, String fileName)
		throws IOException
	{
		int atno = 0, neutrons = 0;

		FileInputStream in = new FileInputStream(fileName);
		GZIPInputStream gz = new GZIPInputStream(in);
		DataInputStream d = new DataInputStream(gz);

		// readShort sign-extends, and the mask restores the unsigned count written by writeShort.
		int count = d.readShort() & 0x0000FFFF;

		for (int i = 0; i < count; i++)
		{
			// The read order must mirror write(): flag byte, then a neutron byte only on a new
			// element, then the mass int, then the abundance int only when bit 1 is set.
			byte di = d.readByte();	// 1st byte, say data1(i)
			if ((di & 0x01) != 0)	// switch to "higher" element?
			{
				// atno starts at 0, so the first record, which always carries the element bit,
				// becomes element 1.
				atno++;
				neutrons = d.readByte() & 0x00FF;	// then read next data2(i)!
			}
			else
				neutrons++;
			int mass = d.readInt();	// say, data2(i)

			// The shift binds tighter than the mask, so this extracts bits 2-5; the mask also
			// drops the byte's sign extension.
			int expectedPrecision = di >> 2 & 0x0F;

			// This is the inverse of the encoding in write(): 250000000 / 2e9 - 0.125 = 0, so 6 +
			// 6 gives 12.0.
			double m = atno + neutrons + mass / 2000000000.0 - 0.125;

			double freq = 0;
			if ((di & 0x02) != 0)
				freq = (double)d.readInt() / 10000000.0;	// stored only if nonzero

			// m2Str and freqStr2 should agree with massStr.get(i)
			// and freqStr.get(i)

			String m2Str = String.format(Locale.ROOT, "%.12g", Double.valueOf(m));
			String freqStr2 = String.format(Locale.ROOT, "%.12f", Double.valueOf(freq));
			String neutrons2Str = String.valueOf(neutrons);
			String atno2Str = String.valueOf(atno);

			// The body runs once, so every mismatch in the record is reported before exiting.
			for (boolean differ = false;;)	// analogous to "while"
			{
				if (!atno2Str.equals(atnoStr.get(i)))
				{
					System.err.println(i + ": bad atno: read result "
						+ atno2Str + " differs from written value "
						+ atnoStr.get(i));
					differ = true;
				}

				if (!neutrons2Str.equals(neutronsStr.get(i)))
				{
					System.err.println(i + ": bad neutron number: "
						+ "read result " + neutrons2Str
						+ " differs from written value " +
						neutronsStr.get(i));
					differ = true;
				}

				if (!equalFloats(m2Str, (String)massStr.get(i)))
				{
					System.err.println(i + ": bad mass: "
						+ "read result " + m2Str
						+ " differs from written value " + massStr.get(i));
					differ = true;
				}

				// the stored precision must match the number of decimal
				// digits of the input mass

				if (expectedPrecision != (massStr.get(i)).toString().length() -
					(massStr.get(i)).toString().indexOf('.') - 1)
				{
					System.err.println(i + ": mass stored with invalid precision: "
						+ "read result " + m2Str
						+ " differs from written value " + massStr.get(i));
					differ = true;
				}

				if (!equalFloats(freqStr2, (String)freqStr.get(i)))
				{
					System.err.println(i + ": bad abundance: "
						+ "read result " + freqStr2
						+ " differs from written value " + freqStr.get(i));
					differ = true;
				}
				if (differ)
					System.exit(1);
				break;
			}	// end of "while" loop.
		}

		// Check if d really contains no more bytes.

		try
		{
			// A successful read means bytes follow the last record; the expected outcome is
			// EOFException.
			d.readByte();
			System.err.println("ERROR: " + fileName + " contains extra byte(s).");
			d.close();
			System.exit(1);
		}
		catch (EOFException e)	// that is expected
		{
		}

		d.close();
	}
}
