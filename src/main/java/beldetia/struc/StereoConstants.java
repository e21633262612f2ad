package beldetia.struc;

/**
 * Constants of atom parity, chirality and double bond stereo used by the
 * stereo modules. Atom parity is held in the lowest three atom flag bits,
 * the wedge of a bond in its STEREO1 bits.
 */
public interface StereoConstants {

    /** Odd parity. */
    int PARITY_ODD = 1;
    /** Even parity. */
    int PARITY_EVEN = 2;
    /** Either parity (odd or even). */
    int PARITY_EITHER = 3;
    /** Unspecified parity (stereo usage bit). */
    int PARITY_UNSPEC = 4;
    /** Mask of the parity bits of the atom flags. */
    int PARITY_MASK = 7;
    /** Parity may be given with an implicit hydrogen ligand. */
    int PARITY_ALLOW_IMPLICIT_H = 8;

    /** Chirality is R or S but unknown which (chirality code 3). */
    int CHIRALITY_R_OR_S = 3;
    /** R chirality. */
    int CHIRALITY_R = 8;
    /** S chirality. */
    int CHIRALITY_S = 16;
    /** Mask of the chirality values. */
    int CHIRALITY_MASK = 24;

    /** Trans double bond stereo. */
    int TRANS = 64;
    /** Cis double bond stereo. */
    int CIS = 128;
    /** Cis or trans (either, not defined). */
    int CTUNSPEC = 192;
    /** Mask of the cis/trans bits. */
    int CTUMASK = 192;
    /** E double bond (by CIP priorities). */
    int DBS_E = TRANS;
    /** Z double bond (by CIP priorities). */
    int DBS_Z = CIS;
}
