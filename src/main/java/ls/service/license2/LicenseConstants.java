/*
 * Holds the attribute keys and values found in a license attribute map; fields of an interface are
 * implicitly public, static and final, so each one is a constant.
 */
package ls.service.license2;

public abstract interface LicenseConstants
{
  /**
   * License2 reads this key with a literal and compares its value against the evaluation and
   * managed values below.
   */
  public String TYPE_KEY = "Type";
  public String LIMITED_VALUE = "limited";
  public String ENTERPRISE_VALUE = "enterprise";
  public String COMMERCIAL_VALUE = "commercial";
  public String EVALUATION_VALUE = "evaluation";
  public String MANAGED_VALUE = "managed";
  public String DEDICATED_VALUE = "dedicated";
  public String PRODUCT_KEY = "Product";
  public String VALID_FROM_KEY = "validFrom";
  public String VALID_UNTIL_KEY = "validUntil";
  public String NAME_KEY = "Name";
  public String EMAIL_KEY = "Email";
  public String UID_KEY = "uid";
  public String ORGANIZATION_KEY = "Organization";
  public String SEATS_KEY = "Seats";
  public String LIMITED_UNTIL_KEY = "limitedUntil";
  public String LIMITED_FROM_KEY = "limitedFrom";
  public String VALID_DAYS_KEY = "validDays";
  public String ORDER_ID_KEY = "OrderId";
  public String ZERO_ID_KEY = "ZeroId";
  public String ACCOUNT_ID_KEY = "AccountId";
}
