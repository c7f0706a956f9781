/*
 * Declares an empty package-private class with no fields or methods.
 */
package ls.util.mail;

class MailPlaceholder {}
