/*
 * Validates a new password form. It adds a field error when the confirmation differs from the
 * password, and another when the password is shorter than 10 characters.
 */
package ls.support.validation;

import ls.web.form.PasswordForm;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Service
public class PasswordValidator implements Validator {

  @Override
  public boolean supports(Class<?> type) {
    return PasswordForm.class.isAssignableFrom(type);
  }

  @Override
  public void validate(Object object, Errors errors) {
    PasswordForm passwordForm = (PasswordForm) object;
    String password = passwordForm.getPassword();
    // StringUtils.equals is null-safe: two nulls count as matching, and one null against a value
    // counts as a mismatch.
    if (!StringUtils.equals(password, passwordForm.getConfirmPassword())) {
      String incorrectTypoMsg = "Passwords do not match.";
      // Each error is added only if that field has none yet, so errors from earlier checks keep
      // priority.
      if (!errors.hasFieldErrors("confirmPassword")) {
        errors.rejectValue("confirmPassword", "fieldsMismatch", incorrectTypoMsg);
      }
    }
    // A null password skips the length check. For example "abcdefghi" (9 characters) is rejected
    // and "abcdefghij" (10) passes.
    if (password != null && password.length() < 10) {
      String tooShortMsg = "Please choose a password with at least 10 characters.";
      if (!errors.hasFieldErrors("password")) {
        errors.rejectValue("password", "invalidPassword", tooShortMsg);
      }
    }

  }
}
