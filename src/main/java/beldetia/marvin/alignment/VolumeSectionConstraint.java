/*
 * Declares a package-private class with no fields or methods.
 */
package beldetia.marvin.alignment;

class VolumeSectionConstraint {
}
