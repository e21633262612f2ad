/*
 * Declares an empty package-private class with no members or behavior.
 */
package beldetia.marvin.sketch.templates;

class TemplateLibrary$1 {
}
