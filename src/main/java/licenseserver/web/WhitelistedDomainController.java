/*
 * REST endpoints under api/whitelisted-domains, for listing, adding and removing domains and for
 * reading and setting whether the whitelist is enabled. The class-level annotations apply to every
 * endpoint: each call runs in a transaction and requires the MANAGE_CONFIGURATION_V2 permission.
 * Every operation is delegated to DomainVerificationService.
 */
package licenseserver.web;

import javax.validation.Valid;

import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.service.DomainVerificationService;
import ls.util.MapBuilder;
import ls.web.request.EnableWhitelistedDomainsRequest;
import ls.web.request.WhitelistedDomainRequest;
import ls.web.response.ListResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Transactional
@RestController
@SecurityAnnotations.RequiresPermission(value = Permission.MANAGE_CONFIGURATION_V2)
@RequestMapping("api/whitelisted-domains")
public class WhitelistedDomainController {

  @Autowired
  private DomainVerificationService domainService;

  @GetMapping
  public Object listDomains() {
    // The domain list is wrapped in ListResponse rather than returned as a bare list.
    return new ListResponse<>(domainService.getDomains());
  }

  @PostMapping
  public void addDomain(LicenseServerUser currentUser, @Valid @RequestBody WhitelistedDomainRequest request) {
    // The current user's email is passed along with the domain being added.
    domainService.addDomain(request.getDomain(), currentUser.getEmail());
  }

  /**
   * Removal takes the domain from a JSON request body on a DELETE request, not from the path.
   */
  @DeleteMapping
  public void removeDomain(@Valid @RequestBody WhitelistedDomainRequest request) {
    domainService.removeDomain(request.getDomain());
  }

  @GetMapping("enabled")
  public Object getEnabled() {
    // Returns a single-entry object such as {"enabled": true}.
    return MapBuilder.of("enabled", domainService.isEnabled());
  }

  @PostMapping("enabled")
  public void setEnabled(@Valid @RequestBody EnableWhitelistedDomainsRequest request) {
    domainService.setEnabled(request.isEnabled());
  }

}
