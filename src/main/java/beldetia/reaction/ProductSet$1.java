/*
 * Declares an empty package-private class with no members.
 */
package beldetia.reaction;

class ProductSet$1 {
}
