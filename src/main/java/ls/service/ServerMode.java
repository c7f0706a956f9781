/*
 * Lists the two modes that ServerEnvironment compares against.
 */
package ls.service;

public enum ServerMode {
    Prod,
    Test
}
