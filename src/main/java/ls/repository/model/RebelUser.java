/*
 * Persisted user record holding an email, an active flag, creation and deletion timestamps and a
 * RebelSuite flag, which RebelClient.findSeatPoolType checks when choosing a seat pool. As in
 * RebelClient, the public accessors go through _ebean_get_/_ebean_set_ methods that report each
 * access to the inherited _ebean_intercept by property index. The _ebean_getni_/_ebean_setni_
 * methods bypass it, and the index dispatchers at the end choose between the two families by
 * position in _ebean_props.
 */
package ls.repository.model;

import com.avaje.ebean.bean.EntityBean;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.PropertyChangeEvent;
import java.util.Date;

import javax.annotation.Nullable;
import javax.persistence.Column;
import javax.persistence.Entity;

import org.apache.commons.lang3.builder.ToStringBuilder;

@Entity
public class RebelUser extends BaseEntity implements EntityBean {

  private String email;

  /**
   * Named isActive in JSON and stored in column is_active; property index 2.
   */
  @JsonProperty("isActive")
  @Column(name = "is_active")
  private boolean active;

  private Date createdAt;
  private Date deletedAt;
  /**
   * When true, every client of this user is placed in the shared RebelSuite seat pool, whatever
   * the client's product.
   */
  private boolean usingRebelSuite;

  @Nullable
  public String getEmail() {
    return this._ebean_get_email();
  }

  public void setEmail(String email) {
    this._ebean_set_email(email);
  }

  public boolean isActive() {
    return this._ebean_get_active();
  }

  /**
   * The parameter is called isActive, but it still sets the active property, index 2.
   */
  public void setActive(boolean isActive) {
    this._ebean_set_active(isActive);
  }

  public Date getCreatedAt() {
    return this._ebean_get_createdAt();
  }

  public void setCreatedAt(Date createdAt) {
    this._ebean_set_createdAt(createdAt);
  }

  public Date getDeletedAt() {
    return this._ebean_get_deletedAt();
  }

  public void setDeletedAt(Date deletedAt) {
    this._ebean_set_deletedAt(deletedAt);
  }

  public boolean isUsingRebelSuite() {
    return this._ebean_get_usingRebelSuite();
  }

  public void setUsingRebelSuite(boolean usingRebelSuite) {
    this._ebean_set_usingRebelSuite(usingRebelSuite);
  }

  @Override
  public String toString() {
    // Only id is read through an accessor; the other values come straight from the fields, so no
    // intercept notifications are made for them, unlike the getters.
    return new ToStringBuilder(this)
      .append("id", getId())
      .append("email", email)
      .append("active", active)
      .append("createdAt", createdAt)
      .append("deletedAt", deletedAt)
      .append("usingRebelSuite", usingRebelSuite)
      .toString();
  }

  private static String _EBEAN_MARKER = "ls.repository.model.RebelUser";

  public String _ebean_getMarker(){
    return _EBEAN_MARKER;
  }

  /**
   * A property's position here is its index in the intercept calls and switches below: id is 0 and
   * usingRebelSuite is 5.
   */
  public static String[] _ebean_props = { "id", "email", "active", "createdAt", "deletedAt", "usingRebelSuite", };

  public String[] _ebean_getPropertyNames(){
    return _ebean_props;
  }

  public String _ebean_getPropertyName(int index){
    // An index outside 0..5 throws ArrayIndexOutOfBoundsException.
    return _ebean_props[index];
  }

  protected String _ebean_get_email(){
    this._ebean_intercept.preGetter(1);
    return email;
  }

  protected void _ebean_set_email(String email){
    // The old email is captured through the intercepted getter before the assignment, so the event
    // holds the prior value.
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 1, this._ebean_get_email(), email);
    this.email = email;
    this._ebean_intercept.postSetter(event);
  }

  protected String _ebean_getni_email(){
    return email;
  }

  protected void _ebean_setni_email(String email){
    // Assigns the field without a change event and marks property 1 as loaded, for use by
    // _ebean_setField.
    this.email = email;
    this._ebean_intercept.setLoadedProperty(1);
  }

  protected boolean _ebean_get_active(){
    this._ebean_intercept.preGetter(2);
    return active;
  }

  protected void _ebean_set_active(boolean active){
    // The boolean old and new values go into the same preSetter call that the object-typed
    // properties use.
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 2, this._ebean_get_active(), active);
    this.active = active;
    this._ebean_intercept.postSetter(event);
  }

  protected boolean _ebean_getni_active(){
    return active;
  }

  protected void _ebean_setni_active(boolean active){
    this.active = active;
    this._ebean_intercept.setLoadedProperty(2);
  }

  protected Date _ebean_get_createdAt(){
    this._ebean_intercept.preGetter(3);
    return createdAt;
  }

  protected void _ebean_set_createdAt(Date createdAt){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 3, this._ebean_get_createdAt(), createdAt);
    this.createdAt = createdAt;
    this._ebean_intercept.postSetter(event);
  }

  protected Date _ebean_getni_createdAt(){
    return createdAt;
  }

  protected void _ebean_setni_createdAt(Date createdAt){
    this.createdAt = createdAt;
    this._ebean_intercept.setLoadedProperty(3);
  }

  protected Date _ebean_get_deletedAt(){
    this._ebean_intercept.preGetter(4);
    return deletedAt;
  }

  protected void _ebean_set_deletedAt(Date deletedAt){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 4, this._ebean_get_deletedAt(), deletedAt);
    this.deletedAt = deletedAt;
    this._ebean_intercept.postSetter(event);
  }

  protected Date _ebean_getni_deletedAt(){
    return deletedAt;
  }

  protected void _ebean_setni_deletedAt(Date deletedAt){
    this.deletedAt = deletedAt;
    this._ebean_intercept.setLoadedProperty(4);
  }

  protected boolean _ebean_get_usingRebelSuite(){
    this._ebean_intercept.preGetter(5);
    return usingRebelSuite;
  }

  protected void _ebean_set_usingRebelSuite(boolean usingRebelSuite){
    PropertyChangeEvent event = this._ebean_intercept.preSetter(true, 5, this._ebean_get_usingRebelSuite(), usingRebelSuite);
    this.usingRebelSuite = usingRebelSuite;
    this._ebean_intercept.postSetter(event);
  }

  protected boolean _ebean_getni_usingRebelSuite(){
    return usingRebelSuite;
  }

  protected void _ebean_setni_usingRebelSuite(boolean usingRebelSuite){
    this.usingRebelSuite = usingRebelSuite;
    this._ebean_intercept.setLoadedProperty(5);
  }

  /**
   * Reads raw fields by index; the primitive booleans at indexes 2 and 5 are boxed to Boolean for
   * the Object return.
   */
  public Object _ebean_getField(int index){
    switch(index){
      case 0 : return _ebean_getni_id();
      case 1 : return _ebean_getni_email();
      case 2 : return _ebean_getni_active();
      case 3 : return _ebean_getni_createdAt();
      case 4 : return _ebean_getni_deletedAt();
      case 5 : return _ebean_getni_usingRebelSuite();
      // An index outside 0..5 fails with a RuntimeException naming the index.
      default : throw new RuntimeException(new StringBuilder().append("Invalid index ").append(index).toString());
    }
  }

  public Object _ebean_getFieldIntercept(int index){
    switch(index){
      case 0 : return _ebean_get_id();
      case 1 : return _ebean_get_email();
      case 2 : return _ebean_get_active();
      case 3 : return _ebean_get_createdAt();
      case 4 : return _ebean_get_deletedAt();
      case 5 : return _ebean_get_usingRebelSuite();
      default : throw new RuntimeException(new StringBuilder().append("Invalid index ").append(index).toString());
    }
  }

  /**
   * Raw writes that mark the property loaded without change events. At indexes 2 and 5 the value
   * is cast to Boolean and unboxed, so a null value throws NullPointerException.
   */
  public void _ebean_setField(int index, Object value){
    switch(index){
      case 0 : this._ebean_setni_id((Long) value);
        return;
      case 1 : this._ebean_setni_email((String) value);
        return;
      case 2 : this._ebean_setni_active((Boolean) value);
        return;
      case 3 : this._ebean_setni_createdAt((Date) value);
        return;
      case 4 : this._ebean_setni_deletedAt((Date) value);
        return;
      case 5 : this._ebean_setni_usingRebelSuite((Boolean) value);
        return;
      default : throw new RuntimeException(new StringBuilder().append("Invalid index ").append(index).toString());
    }
  }

  /**
   * Same index mapping as _ebean_setField, but through the intercepted setters, so each write
   * produces a change event. The same Boolean unboxing rule applies to indexes 2 and 5.
   */
  public void _ebean_setFieldIntercept(int index, Object value){
    switch(index){
      case 0 : this._ebean_set_id((Long) value);
        return;
      case 1 : this._ebean_set_email((String) value);
        return;
      case 2 : this._ebean_set_active((Boolean) value);
        return;
      case 3 : this._ebean_set_createdAt((Date) value);
        return;
      case 4 : this._ebean_set_deletedAt((Date) value);
        return;
      case 5 : this._ebean_set_usingRebelSuite((Boolean) value);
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
   * Returns a blank user: both booleans are false and the other fields are null.
   */
  public Object _ebean_newInstance(){
    return new RebelUser();
  }
}
