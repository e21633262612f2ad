/*
 * Package-private class with no fields or methods.
 */
package beldetia.marvin.alignment;

class RigidVol {
}
