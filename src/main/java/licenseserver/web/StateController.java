/*
 * Answers the JSON state queries the web UI makes: server identity and activation details, seat
 * usage per pool, update availability, consent and migration flags, and the analytics and settings
 * menus. Menus are JSON arrays built with the private menuSection and menuItem helpers, and server
 * paths go through ServerUrlBuilder.withContextPath. Which entries appear depends on the licenses
 * held in the repositories and on the calling user's permissions. The AuthRequired handlers that
 * take a user read it without null checks, while the activation and consent endpoints accept an
 * absent user.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.Resource;

import ls.entity.ReportingConsentState;
import ls.entity.SeatUsage;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.support.ActivationData;
import ls.support.ActivationManager;
import ls.support.VersionInfo;
import ls.service.ServerUrlBuilder;
import ls.util.LicenseStatusChecker;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.SeatReservationRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.web.response.ListResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import static java.util.Arrays.asList;
import static ls.repository.model.Permission.MANAGE_CONFIGURATION_V2;
import static ls.repository.model.Permission.MANAGE_LICENSES_V2;
import static ls.repository.model.Permission.MANAGE_ROLES_V2;
import static ls.repository.model.Permission.MANAGE_USERS_V2;

@RestController
public class StateController extends BaseWebController {
    @Resource private ActivationManager activation;
    @Resource private LicenseRepository licenseRepository;
    @Resource private SystemSettingsRepository internalStorage;
    @Resource private SeatReservationRepository seatUsageRepository;
    @Resource private LicenseStatusChecker ldapConfig;
    @Resource private ServerUrlBuilder linkService;

    @SecurityAnnotations.AuthRequired
    @GetMapping(value = "/api/state/guid")
    public Map<String, String> getGuid() {
        return Collections.singletonMap("guid", internalStorage.getOrCreateGuid());
    }

    @GetMapping("/activation/state")
    public JsonNode getActivationState(@Nullable LicenseServerUser user) {
        // Registration details need both a logged-in user and an activated server; the version is
        // sent to anyone.
        boolean showRegisteredTo = user != null && activation.isActivated();
        ObjectNode node = jsonResponses.newObjectNode()
                .put("version", VersionInfo.getVersion())
                .put("showRegisteredTo", showRegisteredTo);
        if (showRegisteredTo) {
            ActivationData activationData = activation.getActivationData();
            node.set("activation", jsonResponses.newObjectNode()
                    .put("email", activationData.getEmail())
                    .put("name", activationData.getFullName())
                    .put("company", activationData.getCompany()));
        }
        return node;
    }

    @SecurityAnnotations.AuthRequired
    @GetMapping("/api/state/seat-usage")
    public Object getSeatUsage() {
        boolean jrebel = internalStorage.isLicenseUploaded(SeatPoolType.JRebel);
        boolean xrebel = internalStorage.isLicenseUploaded(SeatPoolType.XRebel);
        boolean rebelSuite = internalStorage.isLicenseUploaded(SeatPoolType.RebelSuite);
        boolean android = licenseRepository.hasLicense(SeatPoolType.JRebelForAndroid);
        // Pools with no license are left out. The exception: when none of the four is licensed,
        // the first two pools are still listed, so the list is never empty. The fourth flag read
        // above comes from LicenseRepository.hasLicense, the other three from the settings
        // repository's uploaded flags. For example, only the last pool uploaded gives one entry,
        // and nothing uploaded gives the two default entries. Output order is fixed.
        boolean noLicenses = !jrebel && !xrebel && !android && !rebelSuite;

        List<SeatUsage> seatUsage = new ArrayList<>();
        if (jrebel || noLicenses) {
            seatUsage.add(seatUsageOf(SeatPoolType.JRebel));
        }
        if (xrebel || noLicenses) {
            seatUsage.add(seatUsageOf(SeatPoolType.XRebel));
        }
        if (android) {
            seatUsage.add(seatUsageOf(SeatPoolType.JRebelForAndroid));
        }
        if (rebelSuite) {
            seatUsage.add(seatUsageOf(SeatPoolType.RebelSuite));
        }
        return new ListResponse<>(seatUsage);
    }

    private SeatUsage seatUsageOf(SeatPoolType type) {
        // Pairs the count of active users from seat reservations with the count of active licensed
        // seats for the same pool.
        return new SeatUsage(type, seatUsageRepository.countActiveUsers(type), licenseRepository.countActiveSeats(type));
    }

    @SecurityAnnotations.AuthRequired
    @GetMapping("/state/analytics-menu")
    public JsonNode getAnalyticsMenu() {
        ArrayNode menu = jsonResponses.newArrayNode();
        // The ROI entry is shown when the checked product has active seats or when no licenses
        // exist at all, so a server with no licenses still offers it.
        if (licenseRepository.hasActiveSeats(Product.JRebel) || licenseRepository.findAllLicenses().isEmpty()) {
            menu.add(menuItem("ROI", "JRebel ROI", resolveUrl("/reporting/roi")));
        }

        // Two passes over the same list put all time-saved entries ahead of all seats-in-use
        // entries. For example, two licensed products where only one supports time saved give ROI
        // if shown, one time-saved item, two seats items, and then Events History last.
        List<Product> productsWithLicenses = licenseRepository.findProductsWithLicenses();
        for (Product product : productsWithLicenses) {
            if (product.supportsTimeSaved()) {
                menu.add(menuItem(product.getProductName() + ": " + "Time Saved", product.getProductName() + ": time saved", resolveUrl("/reporting/time-saved/" + product.getUrlName())));
            }
        }
        for (Product product : productsWithLicenses) {
            menu.add(menuItem(product.getProductName() + ": " + "Seats in Use", product.getProductName() + " seats", resolveUrl("/reporting/usage-history/" + product.getUrlName())));
        }
        menu.add(menuItem("Events History", "Events history", resolveUrl("/history")));
        return menu;
    }

    @SuppressWarnings("Duplicates")
    @GetMapping("/api/state/latest-version")
    public Object getLatestVersion() {
        // ImmutableMap.of rejects null values, so a missing overridden version becomes an empty
        // string. The running JVM's Java specification version is added to the update URL's query.
        return ImmutableMap.of(
                "updateAvailable", VersionInfo.needsUpdate(),
                "version", StringUtils.defaultString(VersionInfo.getOverriddenVersion(), ""),
                "url", String.format("https://updates.example/software/license-server/?javaVersion=%s", System.getProperty("java.specification.version"))
        );
    }

    @GetMapping("/state/show-initial-consent")
    public Object getShowInitialConsent(LicenseServerUser user) {
        // True only for a logged-in user whose consent state is still UNDEFINED; with no user the
        // result is false.
        return Collections.singletonMap("showConsent", user != null && ReportingConsentState.UNDEFINED == user.getReportingConsentState());
    }

    @SecurityAnnotations.AuthRequired
    @GetMapping("/state/settings-menu")
    public JsonNode getSettingsMenu(LicenseServerUser user) {
        List<Permission> permissions = new ArrayList<>(user.getPermissions());

        ArrayNode menu = jsonResponses.newArrayNode();
        // The Configure section appears only if the user holds at least one of the four management
        // permissions. Each of those adds at least one item, so the section is never empty. Items
        // follow a fixed order, and the LDAP item also needs LicenseStatusChecker to report LDAP
        // in use.
        if (CollectionUtils.containsAny(permissions, asList(MANAGE_USERS_V2, MANAGE_ROLES_V2, MANAGE_LICENSES_V2, MANAGE_CONFIGURATION_V2))) {
            List<JsonNode> configure = new ArrayList<>();
            if (permissions.contains(MANAGE_USERS_V2)) {
                configure.add(menuItem("Web users", "Users", resolveUrl("/settings/users")));
            }
            if (permissions.contains(MANAGE_ROLES_V2)) {
                configure.add(menuItem("Permissions", "Roles & Permissions", resolveUrl("/permissions")));
            }
            if (permissions.contains(MANAGE_USERS_V2) && ldapConfig.isLdapInUse()) {
                configure.add(menuItem("LDAP", "LDAP", resolveUrl("/ldap")));
            }
            if (permissions.contains(MANAGE_CONFIGURATION_V2)) {
                configure.add(menuItem("Email Settings", "Email Settings", resolveUrl("/settings/smtp")));
                configure.add(menuItem("Email Domain Whitelist", "Email Domain Whitelist", resolveUrl("/settings/email-domain-whitelist")));
                configure.add(menuItem("IP Restrictions", "IP Restrictions", resolveUrl("/settings/ip-restrictions")));
                configure.add(menuItem("Miscellaneous Settings", "Miscellaneous Settings", resolveUrl("/settings/misc-settings")));
            }
            if (permissions.contains(MANAGE_LICENSES_V2)) {
                configure.add(menuItem("ZTLM Connection", "ZTLM Connection", resolveUrl("/cls-connection")));
            }
            menu.add(menuSection("Configure", configure));
        }
        // Administrative Tasks holds one entry and is shown only with the configuration
        // permission.
        if (permissions.contains(MANAGE_CONFIGURATION_V2)) {
            List<JsonNode> admin = new ArrayList<>();
            String backupLabel = "Backup & Export";
            admin.add(menuItem(backupLabel, backupLabel, resolveUrl("/settings/database")));
            menu.add(menuSection("Administrative Tasks", admin));
        }
        // My Account is added for every user. Its Logout item uses # as the URL, unlike the
        // others, which go through resolveUrl.
        List<JsonNode> myAccount = new ArrayList<>();
        myAccount.add(menuItem("User Profile", "My Profile", resolveUrl("/my-profile")));
        myAccount.add(menuItem("Logout", "Logout", "#"));
        menu.add(menuSection("My Account", myAccount));

        return menu;
    }

    private String resolveUrl(String url) {
        return linkService.withContextPath(url);
    }

    /**
     * Produces an object holding the title and an entries array of the given item objects, in the
     * order given.
     */
    private JsonNode menuSection(String title, List<JsonNode> items) {
        return jsonResponses.newObjectNode()
                .put("title", title)
                .set("entries", jsonResponses.newArrayNode().addAll(items));
    }

    /**
     * The first argument becomes sectionId and the second sectionName; callers often pass the same
     * text for both.
     */
    private JsonNode menuItem(String title, String heading, String url) {
        return jsonResponses.newObjectNode()
                .put("sectionId", title)
                .put("sectionName", heading)
                .put("url", url);
    }

    @SecurityAnnotations.AuthRequired
    @GetMapping("/state/lm-migration")
    public JsonNode getLmMigration(LicenseServerUser user) {
        ObjectNode node = jsonResponses.newObjectNode();
        node.put("isMigration", internalStorage.isLmMigrating());

        List<Permission> permissions = asList(MANAGE_CONFIGURATION_V2, MANAGE_USERS_V2, MANAGE_ROLES_V2);
        // hasPermissions is true only when the user holds all three listed permissions, not just
        // one of them.
        node.put("hasPermissions", user.getPermissions().containsAll(permissions));
        return node;
    }
}
