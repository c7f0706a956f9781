/*
 * Implements the Email constraint check, using the Commons Validator email routine for any
 * non-null string.
 */
package ls.support.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.validator.routines.EmailValidator;

public class EmailConstraintValidator implements ConstraintValidator<Email, String> {

  public static final String INVALID_EMAIL_MESSAGE = "This is not a valid email";

  @Override
  public void initialize(Email annotation) {
    configure(annotation);
  }

  /**
   * Does nothing, so the annotation's attributes have no effect on validation.
   */
  public void configure(Email annotation) { }

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    return isValidEmail(value, context);
  }

  public boolean isValidEmail(String value, ConstraintValidatorContext context) {
    if (value == null) {
      return true; // only testing emails, not whether they are set
    }

    // An empty string fails this check, while null passes above, so an empty form field is
    // reported as invalid.
    return EmailValidator.getInstance().isValid(value);
  }
}
