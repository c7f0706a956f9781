/*
 * Implements the EmailDomain constraint: a value must be a non-blank, well-formed domain name.
 * Unlike the email validator, blank or null input fails.
 */
package ls.support.validation;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.DomainValidator;

public class EmailDomainConstraintValidator implements ConstraintValidator<EmailDomain, String> {

  static final String INVALID_DOMAIN_MESSAGE = "Invalid email domain";

  @Override
  public void initialize(EmailDomain annotation) {
    configure(annotation);
  }

  public void configure(EmailDomain annotation) { }

  @Override
  public boolean isValid(@Nullable String value, ConstraintValidatorContext context) {
    return isValidEmailDomain(value, context);
  }

  public boolean isValidEmailDomain(@Nullable String value, ConstraintValidatorContext context) {
    // Null, empty or whitespace-only values are rejected, so the annotated field is effectively
    // required.
    if (StringUtils.isBlank(value)) {
      return false;
    }

    // The true argument makes the validator also accept local domain names as well as public
    // top-level domains.
    return DomainValidator.getInstance(true).isValid(value);
  }
}
