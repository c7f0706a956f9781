package ls.service;

import ls.repository.model.AccessGroup;

/**
 * Builds the addresses of this License Server that are given out to users.
 */
public interface BaseUrlProvider {

    /**
     * @return the team URL that agents use to get seats from the group.
     */
    String buildTokenUrl(AccessGroup accessGroup);

    /**
     * @return the address of this server, without a trailing slash.
     */
    String getBaseUrl();
}
