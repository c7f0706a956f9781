package ls.support;

import java.util.ArrayList;
import java.util.List;

import licenseserver.repository.AccessGroupRepository;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessToken;
import ls.repository.model.License;
import ls.repository.model.Product;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Prepares the teams for a newly uploaded license.
 */
@Component
public class LicenseInitializer {

  private static final Logger log = LoggerFactory.getLogger(LicenseInitializer.class);

  private final AccessGroupRepository groupRepository;

  public LicenseInitializer(AccessGroupRepository groupRepository) {
    this.groupRepository = groupRepository;
  }

  /**
   * Makes sure that the total group and every team that is not deleted have an access token
   * for each product of the license.
   */
  public void ensureAccessTokens(License license) {
    List<AccessGroup> groups = new ArrayList<>();
    groups.add(groupRepository.findTotalGroup());
    for (AccessGroup group : groupRepository.findNonTotalGroups()) {
      if (!group.isDeleted()) {
        groups.add(group);
      }
    }

    for (AccessGroup group : groups) {
      boolean added = false;
      for (Product product : license.getSeatPoolType().getProducts()) {
        if (group.getToken(product) == null) {
          AccessToken token = new AccessToken();
          token.setGroup(group);
          token.setProduct(product);
          group.getTokens().add(token);
          log.info("Added {} token to group {}", product, group.getName());
          added = true;
        }
      }
      if (added) {
        groupRepository.save(group);
      }
    }
  }
}
