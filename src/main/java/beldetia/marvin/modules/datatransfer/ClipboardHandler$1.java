/*
 * Declares an empty package-private class whose only constructor takes no arguments and does
 * nothing.
 */
package beldetia.marvin.modules.datatransfer;

class ClipboardHandler$1 { ClipboardHandler$1() {

}}
