/*
 * Declares an empty package-private class with no members or behavior.
 */
package ls.service;

class PlaceholderClass3 {}
