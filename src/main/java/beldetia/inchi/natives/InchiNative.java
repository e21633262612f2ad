/*
 * Declares an empty class in the native InChI package, without members.
 */
package beldetia.inchi.natives;

public class InchiNative {

}
