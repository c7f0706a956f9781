/*
 * Subclasses report a ServerMode, and the prod and test checks are derived from it.
 */
package ls.service;

public abstract class ServerEnvironment {
    protected abstract ServerMode getEnvironment();

    public boolean isProd() {
        return getEnvironment() == ServerMode.Prod;
    }

    public boolean isTest() {
        return getEnvironment() == ServerMode.Test;
    }
}
