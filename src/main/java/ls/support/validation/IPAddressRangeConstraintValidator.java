/*
 * Checks that a string parses as an IPv4 CIDR range, by trying to build a Commons Net subnet from
 * it.
 */
package ls.support.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;

public class IPAddressRangeConstraintValidator implements ConstraintValidator<IPAddressRange, String> {

  public static final String IP_RANGE_MESSAGE = "Incorrect IP range format. Required: \"0-255.0-255.0-255.0-255/1-32\" .";

  @Override
  public void initialize(IPAddressRange annotation) {
    configure(annotation);
  }

  public void configure(IPAddressRange annotation) { }

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    return isValidIpRange(value, context);
  }

  public boolean isValidIpRange(String value, ConstraintValidatorContext context) {
    // Blank or null values count as valid, so an empty field is allowed and only filled values are
    // checked.
    if (StringUtils.isBlank(value)) {
      return true;
    }
    try {
      new SubnetUtils(value);
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }
}
