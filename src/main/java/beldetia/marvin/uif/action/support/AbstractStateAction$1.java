/*
 * An empty package-private class with no fields, methods or behavior.
 */
package beldetia.marvin.uif.action.support;

class AbstractStateAction$1 {
}
