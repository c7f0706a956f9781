package ls.repository.model;

import java.util.Date;

/**
 * An e-mail domain whose users may use the license server when e-mail domain verification is on.
 * A {@code *} in the domain stands for any characters.
 */
public class WhitelistedDomain {

    private final String domain;
    private final String createdBy;
    private final Date createdAt;

    public WhitelistedDomain(String domain, String createdBy, Date createdAt) {
        this.domain = domain;
        this.createdBy = createdBy;
        this.createdAt = createdAt;
    }

    public String getDomain() {
        return domain;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
