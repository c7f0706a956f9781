/*
 * Renders a list of teams as CSV text. The output is a header row, then one row per team with
 * name, token URL, three columns per enabled product, team lead email, creation date and IP
 * filter. enabledProducts is recomputed for the header and again for every row, so the columns
 * stay aligned only while the Android seat check gives the same answer throughout one export. Only
 * the name, email and subnet mask pass through CSV escaping; the URL, counts and date are appended
 * as they are.
 */
package ls.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.LicenseServerUserRepository;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessGroupManager;
import ls.repository.model.AccessToken;
import ls.repository.model.Product;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.stereotype.Service;

@Service
public class TeamCsvExporter {

    private final LicenseRepository productRepository;
    private final LicenseServerUserRepository userRepository;
    private final AccessTokenRepository accessTokenRepository;
    private final ServerUrlBuilder serverUrlBuilder;

    public TeamCsvExporter(LicenseRepository productRepository,
                           LicenseServerUserRepository userRepository,
                           AccessTokenRepository accessTokenRepository,
                           ServerUrlBuilder serverUrlBuilder) {

        this.productRepository = productRepository;
        this.userRepository = userRepository;
        this.accessTokenRepository = accessTokenRepository;
        this.serverUrlBuilder = serverUrlBuilder;
    }

    public String export(List<AccessGroup> teams) {
        StringBuilder sb = new StringBuilder();
        // An empty team list still yields the header row.
        appendHeader(sb);
        for (AccessGroup team : teams) {
            appendGroupRow(sb, team);
        }
        return sb.toString();
    }

    private void appendHeader(StringBuilder sb) {
        sb.append("Team name").append(",");
        sb.append("Team URL").append(",");
        for (Product product : enabledProducts()) {
            String productName = product.getProductName();
            sb.append(productName).append(" enabled").append(",");
            sb.append(productName).append(" users").append(",");
            sb.append(productName).append(" limit").append(",");
        }
        sb.append("Team lead").append(",");
        sb.append("Date created").append(",");
        // The header ends with the IP filter column and a newline, matching appendSubnetMask,
        // which writes no trailing comma.
        sb.append("IP filter").append("\n");
    }

    private void appendGroupRow(StringBuilder sb, AccessGroup team) {
        appendGroupName(sb, team);
        appendAuthTokenUrl(sb, team);
        // This call order must match the header's column order.
        appendTokens(sb, team);
        appendManagerEmail(sb, team);
        appendCreatedAt(sb, team);
        appendSubnetMask(sb, team);
        sb.append("\n");
    }

    private void appendGroupName(StringBuilder sb, AccessGroup team) {
        sb.append(StringEscapeUtils.escapeCsv(team.getName())).append(",");
    }

    private void appendAuthTokenUrl(StringBuilder sb, AccessGroup team) {
        sb.append(serverUrlBuilder.buildTokenUrl(team)).append(",");
    }

    private void appendManagerEmail(StringBuilder sb, AccessGroup team) {
        if (!team.getManagers().isEmpty()) {
            // Only the first manager is exported. The user lookup result is used directly, so the
            // manager's user id has to resolve. With no managers the column is left empty.
            AccessGroupManager manager = team.getManagers().get(0);
            sb.append(StringEscapeUtils.escapeCsv(userRepository.findById(manager.getUserId()).getEmail()));
        }
        sb.append(",");
    }

    private void appendCreatedAt(StringBuilder sb, AccessGroup team) {
        // Written in ISO date form without escaping.
        sb.append(ls.util.DateFormats.formatIsoDate(team.getCreatedAt())).append(",");
    }

    private void appendSubnetMask(StringBuilder sb, AccessGroup team) {
        // Teams without a subnet mask leave the last column empty, so the row ends on the comma
        // after the date.
        if (team.hasSubnetMask()) {
            sb.append(StringEscapeUtils.escapeCsv(team.getSubnetMask()));
        }
    }

    private void appendTokens(StringBuilder sb, AccessGroup team) {
        for (Product product : enabledProducts()) {
            AccessToken token = team.getToken(product);
            // A missing or inactive token writes the disabled pattern, so every enabled product
            // always contributes exactly three columns.
            if (token != null && token.isActive()) {
                appendToken(sb, token);
            } else {
                appendEmptyToken(sb);
            }
        }
    }

    private void appendToken(StringBuilder sb, AccessToken token) {
        sb.append(true).append(",");
        // The users column is this token's seat count. The limit column stays empty when maxUsers
        // is null: for example, true,7,, for no limit or true,7,10, for a limit of 10.
        sb.append(accessTokenRepository.countSeatsById(token.getId())).append(",");
        Integer maxUsers = token.getMaxUsers();
        if (maxUsers != null) {
            sb.append(maxUsers);
        }
        sb.append(",");
    }

    private void appendEmptyToken(StringBuilder sb) {
        // CSV: false,,,
        sb.append(false).append(",").append(",").append(",");
    }

    private List<Product> enabledProducts() {
        // JRebel and XRebel columns are always present, and JRebel for Android is added only when
        // it has active seats. Each call builds a new mutable list.
        List<Product> products = new ArrayList<>(Arrays.asList(Product.JRebel, Product.XRebel));
        if (productRepository.hasActiveSeats(Product.JRebelForAndroid)) {
            products.add(Product.JRebelForAndroid);
        }
        return products;
    }
}
