/*
 * Empty package-private class in the dialog model package, declaring no fields, methods or
 * behavior.
 */
package beldetia.marvin.uif.dialog.model;

class SchemeManagerModel$1 {
}
