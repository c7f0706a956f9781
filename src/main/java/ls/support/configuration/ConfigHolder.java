/*
 * Declares an empty package-private class with no fields or methods.
 */
package ls.support.configuration;

class ConfigHolder {
}
