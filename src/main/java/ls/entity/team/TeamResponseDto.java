/*
 * Immutable result of a team operation: the team name taken from the AccessGroup, the email, and
 * the close, email-success and user-added flags as public final fields.
 */
package ls.entity.team;

import ls.repository.model.AccessGroup;

public class TeamResponseDto {
  public final String teamName;
  public final String email;
  public final boolean isCloseImmediately;
  public final boolean isEmailSuccess;
  public final boolean userAdded;

  public TeamResponseDto(
      AccessGroup accessGroup,
      String email,
      boolean isCloseImmediately,
      boolean isEmailSuccess,
      boolean userAdded) {
    teamName = accessGroup.getName();
    this.email = email;
    this.isCloseImmediately = isCloseImmediately;
    this.isEmailSuccess = isEmailSuccess;
    this.userAdded = userAdded;
  }
}
