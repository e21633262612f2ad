/*
 * USER_ONLY skips automatic Gaussian constraints; PHARMACOPHORIC scores atoms by pharmacophore
 * features instead.
 */
package beldetia.marvin.alignment;

public enum AlignmentType {
	USER_ONLY,
	MCS,
	CXN,
	PHARMACOPHORIC
}
