/*
 * Lists alignment schemes; setAllRigid switches between DF6_ONLY and DIHEDRALS_WITH_6DF.
 */
package beldetia.marvin.alignment;

enum AlignmentScheme {
	DIHEDRALS_ONLY,

	DIHEDRALS_WITH_QUATFIT,

	DIHEDRALS_WITH_6DF,

	DF6_ONLY

}
