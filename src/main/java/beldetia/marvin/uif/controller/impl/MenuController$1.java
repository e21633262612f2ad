/*
 * Empty package-private class with no fields or methods.
 */
package beldetia.marvin.uif.controller.impl;

class MenuController$1 {}
