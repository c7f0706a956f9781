/*
 * Immutable reply to a team validation, holding whether the user is new, the email and the team
 * name.
 */
package ls.entity.team;

public class TeamValidationResponseDto {
  public final boolean isNewUser;
  public final String email;
  public final String teamName;

  public TeamValidationResponseDto(boolean newUser, String email, String teamName) {
    isNewUser = newUser;
    this.email = email;
    this.teamName = teamName;
  }
}
