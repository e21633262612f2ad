/*
 * Defines the two-letter attribute codes, plus int constants grouped under prefixes that match
 * those codes.
 */
package beldetia.marvin.io.formats.vmn;

public class VMNAttribute {
	public final static String CarbonRing = "CR";
	public final static String Peptide = "DL";
	public final static String Polymer = "PA";
	public final static String DeuteriumTritium = "DT";
	public final static String AbnormalMass = "AM";
	public final static String AbnormalValence = "AV";
	public final static String Multiplier = "MU";
	public final static String Numerotation = "NU";
	public final static String Position = "SP";
	
	/**
	 * Each CR, DL and PA value is a single power of two, so several can be OR-ed into one int and
	 * still be tested one by one.
	 */
	public final static int CR_MON = 8192;
	public final static int CR_FU = 4096;
	public final static int CR_LO = 1024;
	public final static int CR_MID = 512;
	public final static int CR_HI = 256;
	public final static int CR_UNS = 32;
	public final static int CR_SAT = 16;
	public final static int CR_BRA = 2;
	public final static int CR_STR = 1;

	public final static int DL_DL = 1;
	public final static int DL_L = 2;
	public final static int DL_D = 4;

	public final static int PA_MC = 16;
	public final static int PA_XL = 8;
	public final static int PA_EG = 4;
	public final static int PA_DE = 2;
	public final static int PA_GM = 1;
	
	/**
	 * DT_DEU and DT_TRI are 0xFF00 and 0x00FF, and MU_MIN and MU_MAX are 0xFFF0 and 0x000F. Within
	 * each pair the two values share no bit, and together they cover all sixteen low bits.
	 */
	public final static int DT_DEU = 65280;
	public final static int DT_TRI = 255;

	public final static int MU_MIN = 65520;
	public final static int MU_MAX = 15;
}
