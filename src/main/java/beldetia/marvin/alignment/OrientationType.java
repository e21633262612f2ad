/*
 * Lists four orientation strategy names as constants without data or behavior.
 */
package beldetia.marvin.alignment;

public enum OrientationType {
	BACKTRACK_ON_DISTANCE_RANGE, MCS, SIMPLE, VARIATON_BASED;
}
