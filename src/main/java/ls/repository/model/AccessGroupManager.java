/*
 * Maps one user's manager role in an access group to a row of access_group_manager. The user is
 * stored only as a numeric userId, copied from a LicenseServerUser at construction, and the owning
 * AccessGroup is a required many-to-one link. Property access follows the same position scheme as
 * AccessGroup, with id at 0, group at 1, userId at 2 and createdAt at 3. The intercepted
 * accessors, the raw accessors and the switch methods all rely on those numbers.
 */
package ls.repository.model;

import com.avaje.ebean.bean.EntityBean;
import com.fasterxml.jackson.annotation.JsonBackReference;

import java.beans.PropertyChangeEvent;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.builder.ToStringBuilder;

@Entity
@Table(name = "access_group_manager")
public class AccessGroupManager extends BaseEntity implements EntityBean {

    /**
     * Jackson leaves this back-reference out when serializing. optional = false makes a group
     * required on every manager row.
     */
    @JsonBackReference
    @ManyToOne(optional = false)
    private AccessGroup group;

    @Nonnull
    private Long userId;


    /**
     * The column is left out of both INSERT and UPDATE, so its value is whatever the database
     * holds, and no public setter is offered.
     */
    @Column(insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;


	private static String _EBEAN_MARKER = "ls.repository.model.AccessGroupManager";
	public static String[] _ebean_props = {"id", "group", "userId", "createdAt"};
	

	/**
	 * Reads user.getId() at once, so a null user throws NullPointerException. The group is left
	 * unset and has to be assigned with setGroup before saving, because the relation is not
	 * optional.
	 */
	public AccessGroupManager(LicenseServerUser user) {
		_ebean_set_userId(user.getId());
	}

	public AccessGroup getGroup() { return _ebean_get_group(); }

	public void setGroup(AccessGroup group) { _ebean_set_group(group); }

	public Long getUserId() { return _ebean_get_userId(); }

	/**
	 * Takes a primitive long, so null cannot be set through this method. The value is boxed into
	 * the Long field by the intercepted setter.
	 */
	public void setUserId(long userId) { _ebean_set_userId(userId); }

	public Date getCreatedAt() { return _ebean_get_createdAt(); }

	/**
	 * Leaves out group, so printing a manager does not call AccessGroup.toString, which prints its
	 * managers and would otherwise recurse.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("id", getId())
			.append("userId", userId)
			.append("createdAt", createdAt)
			.toString();
	}


	/**
	 * This is the no-argument constructor that _ebean_newInstance calls. It sets nothing, so
	 * userId and group start null.
	 */
	public AccessGroupManager() { }


	@Override
	public String _ebean_getMarker() {
		return _EBEAN_MARKER;
	}

	@Override
	public String[] _ebean_getPropertyNames() {
		return _ebean_props;
	}

	@Override
	public String _ebean_getPropertyName(int pos) {
		return _ebean_props[pos];
	}


	protected AccessGroup _ebean_get_group() {
		_ebean_intercept.preGetter(1);
		return this.group;
	}
	protected void _ebean_set_group(AccessGroup group) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(true, 1, _ebean_get_group(), group);
		this.group = group;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected AccessGroup _ebean_getni_group() { return this.group;}
	protected void _ebean_setni_group(AccessGroup group) {
		this.group = group;
		_ebean_intercept.setLoadedProperty(1);
	}
	protected Long _ebean_get_userId() {
		_ebean_intercept.preGetter(2);
		return this.userId;
	}
	protected void _ebean_set_userId(Long userId) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(true, 2, _ebean_get_userId(), userId);
		this.userId = userId;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected Long _ebean_getni_userId() { return this.userId;}
	protected void _ebean_setni_userId(Long userId) {
		this.userId = userId;
		_ebean_intercept.setLoadedProperty(2);
	}
	protected Date _ebean_get_createdAt() {
		_ebean_intercept.preGetter(3);
		return this.createdAt;
	}
	protected void _ebean_set_createdAt(Date createdAt) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(true, 3, _ebean_get_createdAt(), createdAt);
		this.createdAt = createdAt;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected Date _ebean_getni_createdAt() { return this.createdAt;}
	protected void _ebean_setni_createdAt(Date createdAt) {
		this.createdAt = createdAt;
		_ebean_intercept.setLoadedProperty(3);
	}


	/**
	 * This is a raw positional read with no preGetter call. Positions other than 0 to 3 throw
	 * RuntimeException.
	 */
	@Override
	public Object _ebean_getField(int pos) {
		switch(pos) {
			case 0:
				return _ebean_getni_id();
			case 1:
				return this.group;
			case 2:
				return this.userId;
			case 3:
				return this.createdAt;
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}
	@Override
	public Object _ebean_getFieldIntercept(int pos) {
		switch(pos) {
			case 0:
				return _ebean_get_id();
			case 1:
				return _ebean_get_group();
			case 2:
				return _ebean_get_userId();
			case 3:
				return _ebean_get_createdAt();
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}
	/**
	 * Position-based writes cast arg to the property's type, so a mismatched value throws
	 * ClassCastException. The setni path marks the property loaded without a change event, while
	 * _ebean_setFieldIntercept below goes through the tracked setters instead.
	 */
	@Override
	public void _ebean_setField(int pos, Object arg){
		switch(pos) {
			case 0:
				_ebean_setni_id((Long)arg);
				break;
			case 1:
				_ebean_setni_group((AccessGroup)arg);
				break;
			case 2:
				_ebean_setni_userId((Long)arg);
				break;
			case 3:
				_ebean_setni_createdAt((Date)arg);
				break;
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}
	@Override
	public void _ebean_setFieldIntercept(int pos, Object arg){
		switch(pos) {
			case 0:
				_ebean_set_id((Long)arg);
				break;
			case 1:
				_ebean_set_group((AccessGroup)arg);
				break;
			case 2:
				_ebean_set_userId((Long)arg);
				break;
			case 3:
				_ebean_set_createdAt((Date)arg);
				break;
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}
	@Override
	public void _ebean_setEmbeddedLoaded() {
	
	}

	@Override
	public boolean _ebean_isEmbeddedNewOrDirty() {
		return false;
	}

	@Override
	public Object _ebean_newInstance() {
		return new AccessGroupManager();
	}

}
