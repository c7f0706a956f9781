/*
 * Credentials for an LDAP bind, built either from a screen name or from a complete user DN. The
 * screen-name path also derives an escaped copy of the name, while the DN path leaves both
 * screen-name fields null.
 */
package ls.entity;

import com.unboundid.ldap.sdk.Filter;

public class LdapLoginDto {
    public String screenName;
    public String screenNameLdapCompatible;
    public String password;
    public String userFullDn;

    public static LdapLoginDto createByFullUserDn(String userFullDn, String password) {
        LdapLoginDto loginDto = new LdapLoginDto();
        loginDto.userFullDn = userFullDn;
        loginDto.password = password;
        return loginDto;
    }

    public LdapLoginDto(String screenName, String password) {
        this.screenName = screenName;
        this.password = password;
        initializeScreenNameLdapCompatible();
    }

    private LdapLoginDto() {
    }

    private void initializeScreenNameLdapCompatible() {
        this.screenNameLdapCompatible = convertToLdapCompatibleName(this.screenName);
    }

    private static String escapeChar(char c) {
        switch (c) {
            case ',':
                return "\\,";
            case '\\':
                return "\\\\";
            case '>':
                return "\\>";
            case '<':
                return "\\<";
            case '+':
                return "\\+";
            case '\"':
                return "\\\"";
            case ';':
                return "\\;";
            default:
                // Characters outside the switch go through the UnboundID search-filter value
                // encoding.
                return Filter.encodeValue(String.valueOf(c));
        }
    }

    /**
     * Escapes one character at a time, so "a,b" becomes a\,b. name must be non-null, since
     * length() is called on it.
     */
    public static String convertToLdapCompatibleName(String name) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length(); ++i) {
            builder.append(escapeChar(name.charAt(i)));
        }
        return builder.toString();
    }
}
