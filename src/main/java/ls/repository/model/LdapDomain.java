package ls.repository.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.apache.commons.lang3.StringUtils;

/**
 * An LDAP directory the license server users can log in through.
 */
@Entity
public class LdapDomain extends BaseEntity {

    private String name;
    private String hostname;
    private int port;
    private boolean secure;

    /** Full DN of the user the server binds as to search the directory. */
    private String admin;

    @JsonIgnore
    private String password;

    private String baseDn;

    /** Users directory, relative to the base DN. */
    private String usersDirectory;

    /** Groups directory, relative to the base DN. */
    private String groupsDirectory;

    /** Filter that finds a user, with {@code {}} standing for the login name. */
    private String userAttribute;

    /** Filter that finds the groups of a user, with {@code {0}} standing for the user's DN and {@code {1}} for the login name. */
    private String memberAttribute;

    /** Attribute holding the display name of a group. */
    private String groupAttribute;

    /** Role of users who are in no mapped group. */
    @ManyToOne
    private Role defaultRole;

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getAdmin() {
        return admin;
    }

    public String getPassword() {
        return password;
    }

    public String getUserAttribute() {
        return userAttribute;
    }

    public String getMemberAttribute() {
        return memberAttribute;
    }

    public String getGroupAttribute() {
        return groupAttribute;
    }

    public Role getDefaultRole() {
        return defaultRole;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public String getUsersDirectory() {
        return usersDirectory;
    }

    public void setUsersDirectory(String usersDirectory) {
        this.usersDirectory = usersDirectory;
    }

    public String getGroupsDirectory() {
        return groupsDirectory;
    }

    public void setGroupsDirectory(String groupsDirectory) {
        this.groupsDirectory = groupsDirectory;
    }

    public void setUserAttribute(String userAttribute) {
        this.userAttribute = userAttribute;
    }

    public void setMemberAttribute(String memberAttribute) {
        this.memberAttribute = memberAttribute;
    }

    public void setGroupAttribute(String groupAttribute) {
        this.groupAttribute = groupAttribute;
    }

    public void setDefaultRole(Role defaultRole) {
        this.defaultRole = defaultRole;
    }

    public String getUsersDirectoryAbsoluteDn() {
        return absoluteDn(usersDirectory);
    }

    public String getGroupsDirectoryAbsoluteDn() {
        return absoluteDn(groupsDirectory);
    }

    private String absoluteDn(String directory) {
        if (StringUtils.isBlank(directory)) {
            return baseDn;
        }
        if (StringUtils.isBlank(baseDn)) {
            return directory;
        }
        return directory + "," + baseDn;
    }
}
