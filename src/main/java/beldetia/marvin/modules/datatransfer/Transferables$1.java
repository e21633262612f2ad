/*
 * Declares an empty package-private class with no members.
 */
package beldetia.marvin.modules.datatransfer;

class Transferables$1 {}
