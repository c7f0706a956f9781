/*
 * Declares an empty package-private class with no fields or methods.
 */
package licenseserver.web;

class PlaceholderMarker {

}
