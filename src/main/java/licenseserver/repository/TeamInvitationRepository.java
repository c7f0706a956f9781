/*
 * Inserts one team_invitation row per call through a field-injected NamedParameterJdbcTemplate,
 * binding inviter, invitee, the group's id and creation time by name.
 */
package licenseserver.repository;

import com.google.common.collect.ImmutableMap;

import java.util.Date;

import ls.repository.model.AccessGroup;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class TeamInvitationRepository {

  @Autowired private NamedParameterJdbcTemplate jdbcTemplate;

  public void insertInvitation(String inviter, String invitee, AccessGroup group, Date createdAt) {
    // ImmutableMap.of rejects null values, so a null inviter, invitee or createdAt throws
    // NullPointerException before any SQL runs; group must be non-null.
    jdbcTemplate.update(
        "INSERT INTO team_invitation(inviter, invitee, group_id, created_at)"
            + "VALUES(:inviter, :invitee, :group_id, :created_at)",
        ImmutableMap.of(
            "inviter", inviter,
            "invitee", invitee,
            "group_id", group.getId(),
            "created_at", createdAt));
  }
}
