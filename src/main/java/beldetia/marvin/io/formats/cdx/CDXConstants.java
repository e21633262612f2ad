/*
 * Integer codes for the object types and properties stored as CDXObject type values, plus two
 * index-matched tables pairing CDXML CodePage numbers with charset names. CDXMLImport implements
 * this interface so it can use the short names (b, n, t, style and so on) unqualified when typing
 * the objects it builds.
 */
package beldetia.marvin.io.formats.cdx;

/** Object types from the CDX specification */

public interface CDXConstants {
    /**
     * Object-type codes lie in the 0x8000 range and are pairwise distinct, so one type value never
     * stands for two kinds; CDXMLImport gives this one to the root object it creates before
     * walking the XML.
     */
    final static int CDXML         = 0x8000;
    final static int page          = 0x8001;
    final static int group         = 0x8002;
    final static int fragment      = 0x8003;
    /**
     * CDXMLImport gives n, b and t to objects built from elements of the same names; as interface
     * fields all of these are implicitly public, static and final.
     */
    final static int n             = 0x8004;
    final static int b             = 0x8005;
    final static int t             = 0x8006;
    final static int graphic       = 0x8007;
    final static int scheme        = 0x800D;
    final static int step          = 0x800E;
    final static int arrow         = 0x8027;
    final static int bracketedgroup  = 0x8017;
    final static int bracketattachment = 0x8018;
    final static int crossingbond  = 0x8019;
    final static int curve         = 0x8008;
    final static int embeddedobject = 0x8009;
    final static int table         = 0x8016;
    final static int altgroup      = 0x800a;
    final static int templategrid  = 0x800b;
    final static int regnum        = 0x800c;
    final static int spectrum      = 0x8010;
    final static int objecttag     = 0x8011;
    final static int sequence      = 0x8013;
    final static int crossreference= 0x8014;
    final static int border        = 0x8020;
    final static int geometry      = 0x8021;
    final static int constraint    = 0x8022;
    final static int tlcplate      = 0x8023;
    final static int tlclane       = 0x8024;
    final static int tlcspot       = 0x8025;
    final static int splitter      = 0x8015;
    final static int chemicalproperty = 0x8026;

/** Props */

    final static int represent     = 0x000E;

/** MetaFile props */

    final static int colortable    = 0x0300;
    /**
     * These codes sit below 0x8000, apart from every object type, yet CDXMLImport uses colortable,
     * fonttable, color and font as object types for elements of the same names.
     */
    final static int fonttable     = 0x0100;
    final static int color         = 0x0301;
    final static int font          = 0x0101;
    /**
     * CDXMLImport gives this code to elements named s.
     */
    final static int style         = 0x0102;

/** CDXML CodePage attribute values */

    static final int charsetCodes[] = {0, 37, 437, 500, 708, 709, 710, 720, 737,
        775, 850, 852, 855, 857, 860, 861, 862, 863, 864, 865, 866, 869, 874, 875,
        932, 936, 949, 950, 1200, 1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257,
        1258, 1361, 10000, 10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008,
        10009, 10010, 10011, 10012, 10013, 10014, 10015, 10016, 10017, 10018,
        10019, 10020, 10021, 10022, 10023, 10024, 10025, 10026, 10027, 10028,
        10029, 10030, 10031, 10032, 10079, 10081};

    /**
     * Matched by index with charsetCodes, and both arrays have 74 entries, so index 2 pairs 437
     * with MSDOSUS; adding or removing an entry in only one array shifts every later pair.
     */
    static final String charsetNames[] = {"Unknown", "EBCDICOEM", "MSDOSUS",
        "EBCDIC500V1", "ASMO-708", "ArabicASMO449P", "ArabicTransparent", "DOS-720",
        "Greek437G", "cp775", "windows-850", "ibm852", "cp855", "cp857", "cp860",
        "cp861", "DOS-862", "cp863", "cp864", "cp865", "cp866", "cp869", "windows-874",
        "EBCDIC", "shift_jis", "gb2312", "ks_c_5601-1987", "big5",
        "iso-10646",
        "windows-1250", "windows-1251", "iso-8859-1", "iso-8859-7", "iso-8859-9",
        "windows-1255", "windows-1256", "windows-1257",
        "windows-1258", "windows-1361", "x-mac-roman",
        "x-mac-japanese", "x-mac-tradchinese",
        "x-mac-korean",
        "x-mac-arabic", "x-mac-hebrew", "x-mac-greek", "x-mac-cyrillic", "x-mac-reserved",
        "x-mac-devanagari", "x-mac-gurmukhi", "x-mac-gujarati", "x-mac-oriya",
        "x-mac-nengali", "x-mac-tamil", "x-mac-telugu", "x-mac-kannada",
        "x-mac-Malayalam", "x-mac-sinhalese", "x-mac-burmese", "x-mac-khmer", "x-mac-thai",
        "x-mac-lao", "x-mac-georgian", "x-mac-armenian", "x-mac-simpChinese",
        "x-mac-tibetan", "x-mac-mongolian", "x-mac-ethiopic", "x-mac-ce", "x-mac-vietnamese",
        "x-mac-extArabic", "x-mac-uninterpreted", "x-mac-icelandic", "x-mac-turkish"};

}
