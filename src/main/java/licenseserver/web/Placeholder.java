/*
 * An empty package-private class with no members or behavior.
 */
package licenseserver.web;

class Placeholder {
}
