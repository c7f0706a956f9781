/*
 * Checks that the old password entered in a password-change form matches the given user. On
 * failure it adds one field error to oldPassword.
 */
package ls.support.validation;

import ls.repository.model.LicenseServerUser;
import ls.web.form.PasswordChangeForm;

import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;

@Service
public class PasswordChangeValidator {
  /**
   * Validates that the old password is correct
   */
  public void validateOldPassword(PasswordChangeForm passwordChangeForm, Errors errors, LicenseServerUser user) {
    // An existing error on oldPassword, such as a missing value, is kept, and no second message is
    // added.
    if (errors.hasFieldErrors("oldPassword")) {
      return;
    }
    // A null user is treated as a failed match, so the field is rejected.
    if (user != null && user.isValidPassword(passwordChangeForm.getOldPassword())) {
      return;
    }

    String incorrectTypoMsg = "Old password is invalid.";
    errors.rejectValue("oldPassword", "invalidPassword", incorrectTypoMsg);
  }
}
