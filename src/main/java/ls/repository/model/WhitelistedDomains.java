package ls.repository.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The whitelisted e-mail domains.
 */
public class WhitelistedDomains extends ArrayList<WhitelistedDomain> {

    public WhitelistedDomains(List<WhitelistedDomain> domains) {
        super(domains);
    }

    public List<String> getDomains() {
        List<String> domains = new ArrayList<>();
        for (WhitelistedDomain domain : this) {
            domains.add(domain.getDomain());
        }
        return domains;
    }

    /**
     * @return whether the domain of the e-mail address is one of the whitelisted domains.
     */
    public boolean matches(String email) {
        String emailDomain = StringUtils.substringAfterLast(email, "@").toLowerCase(Locale.US);
        for (String domain : getDomains()) {
            if (toPattern(domain).matcher(emailDomain).matches()) {
                return true;
            }
        }
        return false;
    }

    public boolean isRejected(String email) {
        return !matches(email);
    }

    private static Pattern toPattern(String domain) {
        String[] parts = StringUtils.splitPreserveAllTokens(domain.toLowerCase(Locale.US), '*');
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString());
    }
}
