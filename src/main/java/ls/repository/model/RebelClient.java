/*
 * Persisted record of one client installation, tied by a required many-to-one link to a RebelUser,
 * holding its guid, network and version details, activity timestamps, block deadline and product.
 * Public accessors call _ebean_get_/_ebean_set_ pairs, which report each read and write to the
 * inherited _ebean_intercept by property index. The _ebean_getni_/_ebean_setni_ pairs touch the
 * field directly, and the index-based _ebean_getField/_ebean_setField dispatchers at the end
 * choose between the two families. Each index is a position in _ebean_props, so that array, every
 * intercept call and every switch must agree. isBlocked, hasUsedWithinLast30Days and
 * findSeatPoolType derive status from the stored dates, the linked user and the product.
 */
package ls.repository.model;

import com.avaje.ebean.bean.EntityBean;

import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import ls.util.CalendarUtils;
import ls.util.DateFormats;

import org.apache.commons.lang3.builder.ToStringBuilder;

@Entity
public class RebelClient extends BaseEntity implements EntityBean {

  /**
   * Property index 1; the public accessors expose it as getGuid/setGuid, not under the field name.
   */
  private String installationGuid;
  private String username;
  private String ip;
  private String version;
  private Date lastActiveAt;
  private Date lastActivationEmail;
  private Integer state;
  private Long lastTokenId;
  private Date lastUsed;
  /**
   * Null means no block is set; isBlocked treats null as not blocked.
   */
  private Date blockedUntil;

  /**
   * optional = false makes the user reference required for every client, and several clients may
   * point at the same user; property index 11.
   */
  @ManyToOne(optional = false)
  private RebelUser rebelUser;

  /**
   * Stored as the enum constant's name, so renaming a Product constant changes which stored rows
   * match it.
   */
  @Enumerated(EnumType.STRING)
  private Product product;

  /**
   * The intercept still tracks this value as installationGuid, index 1, even though the accessor
   * is named guid.
   */
  public String getGuid() {
    return this._ebean_get_installationGuid();
  }

  public void setGuid(String guid) {
    this._ebean_set_installationGuid(guid);
  }

  public String getVersion() {
    return this._ebean_get_version();
  }

  public void setVersion(String version) {
    this._ebean_set_version(version);
  }

  @Nonnull
  public Date getLastActiveAt() {
    return this._ebean_get_lastActiveAt();
  }

  public void setLastActiveAt(Date lastActiveAt) {
    this._ebean_set_lastActiveAt(lastActiveAt);
  }

  @Nullable
  public Date getLastActivationEmail() {
    return this._ebean_get_lastActivationEmail();
  }

  public void setLastActivationEmail(Date lastActivationEmail) {
    this._ebean_set_lastActivationEmail(lastActivationEmail);
  }

  public void setRebelUser(RebelUser user) {
    this._ebean_set_rebelUser(user);
  }

  @Nonnull
  public RebelUser getRebelUser() {
    return this._ebean_get_rebelUser();
  }

  public String getEmail() {
    return getRebelUser().getEmail();
  }

  public String getUsername() {
    return this._ebean_get_username();
  }

  public void setUsername(String username) {
    this._ebean_set_username(username);
  }

  public String getIp() {
    return this._ebean_get_ip();
  }

  public void setIp(String ip) {
    this._ebean_set_ip(ip);
  }

  public Integer getState() {
    return this._ebean_get_state();
  }

  public void setState(Integer state) {
    this._ebean_set_state(state);
  }

  public Long getLastTokenId() {
    return this._ebean_get_lastTokenId();
  }

  public void setLastTokenId(Long lastTokenId) {
    this._ebean_set_lastTokenId(lastTokenId);
  }

  public Product getProduct() {
    return this._ebean_get_product();
  }

  public void setProduct(Product product) {
    this._ebean_set_product(product);
  }

  public Date getLastUsed() {
    return this._ebean_get_lastUsed();
  }

  public void setLastUsed(Date lastUsed) {
    this._ebean_set_lastUsed(lastUsed);
  }

  public Date getBlockedUntil() {
    return this._ebean_get_blockedUntil();
  }

  public void setBlockedUntil(Date blockedUntil) {
    this._ebean_set_blockedUntil(blockedUntil);
  }

  /**
   * True only while the current time is strictly before blockedUntil. For a deadline of 10:00, a
   * check at 9:59 gives true, and a check at exactly 10:00 gives false. A null deadline
   * short-circuits to false before the comparison is reached.
   */
  public boolean isBlocked() {
    return this._ebean_get_blockedUntil() != null && DateFormats.now().before(this._ebean_get_blockedUntil());
  }

  public boolean hasUsedWithinLast30Days() {
    // Adds 30 days to lastUsed and checks whether that limit still lies ahead of now. Last use 29
    // days ago puts the limit 1 day ahead, so the result is true; 31 days ago puts it 1 day
    // behind, so false. Calendar.add carries across month ends, so the span is always 30 days, not
    // one month.
    Calendar calendar = CalendarUtils.toCalendar(getLastUsed());
    calendar.add(Calendar.DAY_OF_MONTH, 30);
    return DateFormats.now().before(calendar.getTime());
  }

  @Override
  public String toString() {
    // Every value is read through the intercepted getters and includes the linked user's own
    // toString output; lastActivationEmail and lastTokenId are left out.
    return new ToStringBuilder(this)
      .append("id", getId())
      .append("installationGuid", getGuid())
      .append("username", getUsername())
      .append("ip", getIp())
      .append("version", getVersion())
      .append("lastActiveAt", getLastActiveAt())
      .append("state", getState())
      .append("product", getProduct())
      .append("rebelUser", getRebelUser())
      .append("blockedUntil", getBlockedUntil())
      .append("lastUsed", getLastUsed())
      .toString();
  }

  // RebelSuite users share the suite pool; everyone else gets the standalone pool of the client's product
  @Nonnull
  public SeatPoolType findSeatPoolType() {
    // The user's suite flag takes precedence over the product; only when it is false does the
    // product, read through the intercepted getter, decide the pool.
    if (getRebelUser().isUsingRebelSuite())
      return SeatPoolType.RebelSuite;
    else
    return SeatPoolType.getStandalonePool(this._ebean_get_product());
  }

  /**
   * Fully qualified class name, handed back by _ebean_getMarker.
   */
  private static String _EBEAN_MARKER = "ls.repository.model.RebelClient";

  public String _ebean_getMarker(){
    return _EBEAN_MARKER;
  }

  /**
   * A property's position here is its index in all intercept calls and switches below: id is 0 and
   * product is 12. Reordering or inserting a name shifts every later index.
   */
  public static String[] _ebean_props = { "id", "installationGuid", "username", "ip", "version", "lastActiveAt", "lastActivationEmail", "state", "lastTokenId", "lastUsed", "blockedUntil", "rebelUser", "product", };

  public String[] _ebean_getPropertyNames(){
    return _ebean_props;
  }

  public String _ebean_getPropertyName(int index){
    // An index outside 0..12 throws ArrayIndexOutOfBoundsException from the array access.
    return _ebean_props[index];
  }

  protected String _ebean_get_installationGuid(){
    // Tells the intercept that property 1 is being read before returning the field;
    // _ebean_getni_installationGuid returns the same field without this call.
    this._ebean_intercept.preGetter(1);
    return installationGuid;
  }

  protected void _ebean_set_installationGuid(String installationGuid){
    // The old value is fetched through the intercepted getter before the assignment, so the event
    // carries the previous value. Assigning first would make old and new the same.
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 1, this._ebean_get_installationGuid(), installationGuid);
    this.installationGuid = installationGuid;
    this._ebean_intercept.postSetter(event);
  }

  protected String _ebean_getni_installationGuid(){
    return installationGuid;
  }

  protected void _ebean_setni_installationGuid(String installationGuid){
    // Assigns without creating a change event and only marks property 1 as loaded; _ebean_setField
    // uses this path.
    this.installationGuid = installationGuid;
    this._ebean_intercept.setLoadedProperty(1);
  }

  protected String _ebean_get_username(){
    this._ebean_intercept.preGetter(2);
    return username;
  }

  protected void _ebean_set_username(String username){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 2, this._ebean_get_username(), username);
    this.username = username;
    this._ebean_intercept.postSetter(event);
  }

  protected String _ebean_getni_username(){
    return username;
  }

  protected void _ebean_setni_username(String username){
    this.username = username;
    this._ebean_intercept.setLoadedProperty(2);
  }

  protected String _ebean_get_ip(){
    this._ebean_intercept.preGetter(3);
    return ip;
  }

  protected void _ebean_set_ip(String ip){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 3, this._ebean_get_ip(), ip);
    this.ip = ip;
    this._ebean_intercept.postSetter(event);
  }

  protected String _ebean_getni_ip(){
    return ip;
  }

  protected void _ebean_setni_ip(String ip){
    this.ip = ip;
    this._ebean_intercept.setLoadedProperty(3);
  }

  protected String _ebean_get_version(){
    this._ebean_intercept.preGetter(4);
    return version;
  }

  protected void _ebean_set_version(String version){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 4, this._ebean_get_version(), version);
    this.version = version;
    this._ebean_intercept.postSetter(event);
  }

  protected String _ebean_getni_version(){
    return version;
  }

  protected void _ebean_setni_version(String version){
    this.version = version;
    this._ebean_intercept.setLoadedProperty(4);
  }

  protected Date _ebean_get_lastActiveAt(){
    this._ebean_intercept.preGetter(5);
    return lastActiveAt;
  }

  protected void _ebean_set_lastActiveAt(Date lastActiveAt){
    // Same three-step order as every intercepted setter: capture the event with the old value,
    // assign, then hand the event to postSetter.
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 5, this._ebean_get_lastActiveAt(), lastActiveAt);
    this.lastActiveAt = lastActiveAt;
    this._ebean_intercept.postSetter(event);
  }

  protected Date _ebean_getni_lastActiveAt(){
    return lastActiveAt;
  }

  protected void _ebean_setni_lastActiveAt(Date lastActiveAt){
    this.lastActiveAt = lastActiveAt;
    this._ebean_intercept.setLoadedProperty(5);
  }

  protected Date _ebean_get_lastActivationEmail(){
    this._ebean_intercept.preGetter(6);
    return lastActivationEmail;
  }

  protected void _ebean_set_lastActivationEmail(Date lastActivationEmail){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 6, this._ebean_get_lastActivationEmail(), lastActivationEmail);
    this.lastActivationEmail = lastActivationEmail;
    this._ebean_intercept.postSetter(event);
  }

  protected Date _ebean_getni_lastActivationEmail(){
    return lastActivationEmail;
  }

  protected void _ebean_setni_lastActivationEmail(Date lastActivationEmail){
    this.lastActivationEmail = lastActivationEmail;
    this._ebean_intercept.setLoadedProperty(6);
  }

  protected Integer _ebean_get_state(){
    this._ebean_intercept.preGetter(7);
    return state;
  }

  protected void _ebean_set_state(Integer state){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 7, this._ebean_get_state(), state);
    this.state = state;
    this._ebean_intercept.postSetter(event);
  }

  protected Integer _ebean_getni_state(){
    return state;
  }

  protected void _ebean_setni_state(Integer state){
    this.state = state;
    this._ebean_intercept.setLoadedProperty(7);
  }

  protected Long _ebean_get_lastTokenId(){
    this._ebean_intercept.preGetter(8);
    return lastTokenId;
  }

  protected void _ebean_set_lastTokenId(Long lastTokenId){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 8, this._ebean_get_lastTokenId(), lastTokenId);
    this.lastTokenId = lastTokenId;
    this._ebean_intercept.postSetter(event);
  }

  protected Long _ebean_getni_lastTokenId(){
    return lastTokenId;
  }

  protected void _ebean_setni_lastTokenId(Long lastTokenId){
    this.lastTokenId = lastTokenId;
    this._ebean_intercept.setLoadedProperty(8);
  }

  protected Date _ebean_get_lastUsed(){
    this._ebean_intercept.preGetter(9);
    return lastUsed;
  }

  protected void _ebean_set_lastUsed(Date lastUsed){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 9, this._ebean_get_lastUsed(), lastUsed);
    this.lastUsed = lastUsed;
    this._ebean_intercept.postSetter(event);
  }

  protected Date _ebean_getni_lastUsed(){
    return lastUsed;
  }

  protected void _ebean_setni_lastUsed(Date lastUsed){
    this.lastUsed = lastUsed;
    this._ebean_intercept.setLoadedProperty(9);
  }

  protected Date _ebean_get_blockedUntil(){
    this._ebean_intercept.preGetter(10);
    return blockedUntil;
  }

  protected void _ebean_set_blockedUntil(Date blockedUntil){
    // Clearing the block by passing null also goes through this event path, like any other change.
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 10, this._ebean_get_blockedUntil(), blockedUntil);
    this.blockedUntil = blockedUntil;
    this._ebean_intercept.postSetter(event);
  }

  protected Date _ebean_getni_blockedUntil(){
    return blockedUntil;
  }

  protected void _ebean_setni_blockedUntil(Date blockedUntil){
    this.blockedUntil = blockedUntil;
    this._ebean_intercept.setLoadedProperty(10);
  }

  protected RebelUser _ebean_get_rebelUser(){
    this._ebean_intercept.preGetter(11);
    return rebelUser;
  }

  protected void _ebean_set_rebelUser(RebelUser rebelUser){
    // Replacing the linked user is reported to the intercept as a change of property 11.
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 11, this._ebean_get_rebelUser(), rebelUser);
    this.rebelUser = rebelUser;
    this._ebean_intercept.postSetter(event);
  }

  protected RebelUser _ebean_getni_rebelUser(){
    return rebelUser;
  }

  protected void _ebean_setni_rebelUser(RebelUser rebelUser){
    this.rebelUser = rebelUser;
    this._ebean_intercept.setLoadedProperty(11);
  }

  protected Product _ebean_get_product(){
    this._ebean_intercept.preGetter(12);
    return product;
  }

  protected void _ebean_set_product(Product product){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 12, this._ebean_get_product(), product);
    this.product = product;
    this._ebean_intercept.postSetter(event);
  }

  protected Product _ebean_getni_product(){
    return product;
  }

  protected void _ebean_setni_product(Product product){
    this.product = product;
    this._ebean_intercept.setLoadedProperty(12);
  }

  public Object _ebean_getField(int index){
    // Reads raw field values by index with no intercept notification. Index 0 goes to the id
    // accessor declared outside this class.
    switch(index){
      case 0 : return _ebean_getni_id();
      case 1 : return _ebean_getni_installationGuid();
      case 2 : return _ebean_getni_username();
      case 3 : return _ebean_getni_ip();
      case 4 : return _ebean_getni_version();
      case 5 : return _ebean_getni_lastActiveAt();
      case 6 : return _ebean_getni_lastActivationEmail();
      case 7 : return _ebean_getni_state();
      case 8 : return _ebean_getni_lastTokenId();
      case 9 : return _ebean_getni_lastUsed();
      case 10 : return _ebean_getni_blockedUntil();
      case 11 : return _ebean_getni_rebelUser();
      case 12 : return _ebean_getni_product();
      // Any index beyond 12, or a negative one, fails with a RuntimeException naming the index.
      default : throw new RuntimeException(new StringBuilder().append("Invalid index ").append(index).toString());
    }
  }

  /**
   * Same index mapping as _ebean_getField, but each read goes through the notifying getters.
   */
  public Object _ebean_getFieldIntercept(int index){
    switch(index){
      case 0 : return _ebean_get_id();
      case 1 : return _ebean_get_installationGuid();
      case 2 : return _ebean_get_username();
      case 3 : return _ebean_get_ip();
      case 4 : return _ebean_get_version();
      case 5 : return _ebean_get_lastActiveAt();
      case 6 : return _ebean_get_lastActivationEmail();
      case 7 : return _ebean_get_state();
      case 8 : return _ebean_get_lastTokenId();
      case 9 : return _ebean_get_lastUsed();
      case 10 : return _ebean_get_blockedUntil();
      case 11 : return _ebean_get_rebelUser();
      case 12 : return _ebean_get_product();
      default : throw new RuntimeException(new StringBuilder().append("Invalid index ").append(index).toString());
    }
  }

  /**
   * Writes raw values and marks them loaded without change events. A value of the wrong runtime
   * type fails the cast with ClassCastException.
   */
  public void _ebean_setField(int index, Object value){
    switch(index){
      case 0 : this._ebean_setni_id((Long) value);
        return;
      case 1 : this._ebean_setni_installationGuid((String) value);
        return;
      case 2 : this._ebean_setni_username((String) value);
        return;
      case 3 : this._ebean_setni_ip((String) value);
        return;
      case 4 : this._ebean_setni_version((String) value);
        return;
      case 5 : this._ebean_setni_lastActiveAt((Date) value);
        return;
      case 6 : this._ebean_setni_lastActivationEmail((Date) value);
        return;
      case 7 : this._ebean_setni_state((Integer) value);
        return;
      case 8 : this._ebean_setni_lastTokenId((Long) value);
        return;
      case 9 : this._ebean_setni_lastUsed((Date) value);
        return;
      case 10 : this._ebean_setni_blockedUntil((Date) value);
        return;
      case 11 : this._ebean_setni_rebelUser((RebelUser) value);
        return;
      case 12 : this._ebean_setni_product((Product) value);
        return;
      default : throw new RuntimeException(new StringBuilder().append("Invalid index ").append(index).toString());
    }
  }

  /**
   * Writes through the intercepted setters, so each call produces a change event, unlike
   * _ebean_setField.
   */
  public void _ebean_setFieldIntercept(int index, Object value){
    switch(index){
      case 0 : this._ebean_set_id((Long) value);
        return;
      case 1 : this._ebean_set_installationGuid((String) value);
        return;
      case 2 : this._ebean_set_username((String) value);
        return;
      case 3 : this._ebean_set_ip((String) value);
        return;
      case 4 : this._ebean_set_version((String) value);
        return;
      case 5 : this._ebean_set_lastActiveAt((Date) value);
        return;
      case 6 : this._ebean_set_lastActivationEmail((Date) value);
        return;
      case 7 : this._ebean_set_state((Integer) value);
        return;
      case 8 : this._ebean_set_lastTokenId((Long) value);
        return;
      case 9 : this._ebean_set_lastUsed((Date) value);
        return;
      case 10 : this._ebean_set_blockedUntil((Date) value);
        return;
      case 11 : this._ebean_set_rebelUser((RebelUser) value);
        return;
      case 12 : this._ebean_set_product((Product) value);
        return;
      default : throw new RuntimeException(new StringBuilder().append("Invalid index ").append(index).toString());
    }
  }

  /**
   * No field of this class is embedded, so there is nothing to mark.
   */
  public void _ebean_setEmbeddedLoaded(){

  }

  /**
   * Always false, because no field of this class is embedded.
   */
  public boolean _ebean_isEmbeddedNewOrDirty(){
    return false;
  }

  /**
   * Returns a blank instance made by the no-argument constructor, with every field at its default.
   */
  public Object _ebean_newInstance(){
    return new RebelClient();
  }
}
