/*
 * Maps an access group to an Ebean entity: a named group with an auth token, an optional subnet
 * mask, active/deleted/total flags and two owned child lists of product tokens and managers.
 * Public accessors route reads and writes of persistent properties through _ebean_get_/_ebean_set_
 * methods that notify _ebean_intercept with the property's position, while the
 * _ebean_getni_/_ebean_setni_ variants touch the field directly. Positions are shared state across
 * _ebean_props, the interceptor calls and the four switch methods, so all of them must agree.
 * Helpers add chart naming, token lookup by product and the edit-permission check.
 */
package ls.repository.model;

import com.avaje.ebean.annotation.PrivateOwned;
import com.avaje.ebean.bean.EntityBean;
import com.avaje.ebean.common.BeanList;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.PropertyChangeEvent;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.hibernate.validator.constraints.NotBlank;

@Entity
public class AccessGroup extends BaseEntity implements EntityBean  {

    @NotBlank
    private String name;

    private String authToken;
    private String subnetMask;

    @JsonProperty("isActive")
    @Column(name = "is_active")
    private boolean active;

    @JsonProperty("isDeleted")
    @Column(name = "is_deleted")
    private boolean deleted;

    @JsonProperty("isTotalToken")
    @Column(name = "is_total_token")
    private boolean totalToken;

    /**
     * insertable = false leaves this column out of INSERT statements, so a new row's value is
     * whatever the database supplies, not this field.
     */
    @Column(insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @OneToMany(mappedBy = "group", cascade = CascadeType.ALL)
    @PrivateOwned
    @OrderBy("product")
    @Valid
    private List<AccessToken> tokens;

    /**
     * Managers are owned the same way: saved and deleted with the group, and deleted when removed
     * from the list.
     */
    @OneToMany(mappedBy = "group", cascade = CascadeType.ALL)
    @PrivateOwned
    private List<AccessGroupManager> managers;


	private static String _EBEAN_MARKER = "ls.repository.model.AccessGroup";
	/**
	 * Array order is the position contract: id is 0, name 1, through managers 9. Each index must
	 * match the number passed to _ebean_intercept and the cases of the four switch methods, so
	 * adding or reordering a property means changing all of them together.
	 */
	public static String[] _ebean_props = {"id", "name", "authToken", "subnetMask", "active", "deleted", "totalToken", "createdAt", "tokens", "managers"};
	

	/**
	 * Uses the intercepted setter, so the default of true is passed through _ebean_intercept.
	 * _ebean_newInstance calls this constructor, so every instance starts active.
	 */
	public AccessGroup() {
		_ebean_set_active(true);
	}

	public String getName() { return _ebean_get_name(); }

	public void setName(String name) { _ebean_set_name(name); }

	public String getAuthToken() { return _ebean_get_authToken(); }

	public void setAuthToken(String authToken) { _ebean_set_authToken(authToken); }

	/**
	 * isNotEmpty is false for null and the empty string but true for whitespace such as a single
	 * space.
	 */
	public boolean hasSubnetMask() {
        return StringUtils.isNotEmpty(_ebean_get_subnetMask());
    }

    /**
     * Overwrites any existing token with a new random UUID string, for example 36 characters in
     * 8-4-4-4-12 hex groups, through the tracked setter.
     */
    public void generateAuthToken() {
        setAuthToken(UUID.randomUUID().toString());
    }

    /**
     * Total-token groups always show "Total" whatever their name. Other names longer than 30
     * characters are cut by StringUtils.abbreviate to 27 characters plus "...", so a 40-character
     * name yields 30 characters, while shorter names pass unchanged.
     */
    @Nonnull
    public String getNameForCharts() {
        if (isTotalToken()) {
            return "Total";
        }
        return StringUtils.abbreviate(getName(), 30);
    }

    /**
     * Scans tokens in list order and returns the first whose product is the same reference (==) as
     * the argument. getTokens never returns null, so a group without tokens simply yields null.
     */
    @Nullable
    public AccessToken getToken(Product product) {
        for (AccessToken token : getTokens()) {
            if (token.getProduct() == product) {
                return token;
            }
        }
        return null;
    }

    /**
     * The permission is checked first, so the manager list is walked only when the user lacks
     * MANAGE_GROUPS_V2.
     */
    public boolean isEditableBy(LicenseServerUser user) {
        return user.hasPermission(Permission.MANAGE_GROUPS_V2) ||
                isTeamManager(user);
    }

    /**
     * Matches on user id with equals, so an empty manager list gives false.
     */
    private boolean isTeamManager(LicenseServerUser user) {
        for (AccessGroupManager manager : getManagers()) {
            if (manager.getUserId().equals(user.getId())) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Reads fields directly rather than through getters, so printing makes no preGetter call.
	 * Managers print without their group, so the output does not loop back here.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("id", getId())
			.append("name", name)
			.append("authToken", authToken)
			.append("subnetMask", subnetMask)
			.append("active", active)
			.append("deleted", deleted)
			.append("totalToken", totalToken)
			.append("createdAt", createdAt)
			.append("tokens", tokens)
			.append("managers", managers)
			.toString();
	}

	public String getSubnetMask() { return _ebean_get_subnetMask(); }

	public void setSubnetMask(String subnetMask) { _ebean_set_subnetMask(subnetMask); }

	public void setActive(boolean active) { _ebean_set_active(active); }

	public boolean isActive() { return _ebean_get_active(); }

	public void setDeleted(boolean deleted) { _ebean_set_deleted(deleted); }

	public boolean isDeleted() { return _ebean_get_deleted(); }

	public boolean isTotalToken() { return _ebean_get_totalToken(); }

	public Date getCreatedAt() { return _ebean_get_createdAt(); }

	public void setCreatedAt(Date createdAt) { _ebean_set_createdAt(createdAt); }

	public List<AccessToken> getTokens() { return _ebean_get_tokens(); }

	public void setTokens(List<AccessToken> tokens) { _ebean_set_tokens(tokens); }

	public List<AccessGroupManager> getManagers() { return _ebean_get_managers(); }

	public void setManagers(List<AccessGroupManager> managers) { _ebean_set_managers(managers); }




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


	/**
	 * Each property has this accessor pattern. The get method calls preGetter with the position
	 * before returning the field. The set method reads the old value through the intercepted
	 * getter and passes it, with the new value, to preSetter before assigning, since assigning
	 * first would pass the new value twice, and then hands the event to postSetter. getni returns
	 * the raw field, and setni assigns and marks the position loaded without a change event.
	 */
	protected String _ebean_get_name() {
		_ebean_intercept.preGetter(1);
		return this.name;
	}
	protected void _ebean_set_name(String name) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(true, 1, _ebean_get_name(), name);
		this.name = name;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected String _ebean_getni_name() { return this.name;}
	protected void _ebean_setni_name(String name) {
		this.name = name;
		_ebean_intercept.setLoadedProperty(1);
	}
	protected String _ebean_get_authToken() {
		_ebean_intercept.preGetter(2);
		return this.authToken;
	}
	protected void _ebean_set_authToken(String authToken) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(true, 2, _ebean_get_authToken(), authToken);
		this.authToken = authToken;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected String _ebean_getni_authToken() { return this.authToken;}
	protected void _ebean_setni_authToken(String authToken) {
		this.authToken = authToken;
		_ebean_intercept.setLoadedProperty(2);
	}
	protected String _ebean_get_subnetMask() {
		_ebean_intercept.preGetter(3);
		return this.subnetMask;
	}
	protected void _ebean_set_subnetMask(String subnetMask) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(true, 3, _ebean_get_subnetMask(), subnetMask);
		this.subnetMask = subnetMask;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected String _ebean_getni_subnetMask() { return this.subnetMask;}
	protected void _ebean_setni_subnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
		_ebean_intercept.setLoadedProperty(3);
	}
	protected boolean _ebean_get_active() {
		_ebean_intercept.preGetter(4);
		return this.active;
	}
	protected void _ebean_set_active(boolean active) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(true, 4, _ebean_get_active(), active);
		this.active = active;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected boolean _ebean_getni_active() { return this.active;}
	protected void _ebean_setni_active(boolean active) {
		this.active = active;
		_ebean_intercept.setLoadedProperty(4);
	}
	protected boolean _ebean_get_deleted() {
		_ebean_intercept.preGetter(5);
		return this.deleted;
	}
	protected void _ebean_set_deleted(boolean deleted) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(true, 5, _ebean_get_deleted(), deleted);
		this.deleted = deleted;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected boolean _ebean_getni_deleted() { return this.deleted;}
	protected void _ebean_setni_deleted(boolean deleted) {
		this.deleted = deleted;
		_ebean_intercept.setLoadedProperty(5);
	}
	protected boolean _ebean_get_totalToken() {
		_ebean_intercept.preGetter(6);
		return this.totalToken;
	}
	protected void _ebean_set_totalToken(boolean totalToken) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(true, 6, _ebean_get_totalToken(), totalToken);
		this.totalToken = totalToken;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected boolean _ebean_getni_totalToken() { return this.totalToken;}
	protected void _ebean_setni_totalToken(boolean totalToken) {
		this.totalToken = totalToken;
		_ebean_intercept.setLoadedProperty(6);
	}
	protected Date _ebean_get_createdAt() {
		_ebean_intercept.preGetter(7);
		return this.createdAt;
	}
	protected void _ebean_set_createdAt(Date createdAt) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(true, 7, _ebean_get_createdAt(), createdAt);
		this.createdAt = createdAt;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected Date _ebean_getni_createdAt() { return this.createdAt;}
	protected void _ebean_setni_createdAt(Date createdAt) {
		this.createdAt = createdAt;
		_ebean_intercept.setLoadedProperty(7);
	}
	/**
	 * Never returns null: a missing list is replaced by an empty BeanList and position 8 is
	 * reported as initialised, which lets getToken loop without a null check.
	 */
	protected List _ebean_get_tokens() {
		_ebean_intercept.preGetter(8);
		if ((this.tokens == null)) {
			tokens = new BeanList();
			_ebean_intercept.initialisedMany(8);
		}
		return this.tokens;
	}
	protected void _ebean_set_tokens(List tokens) {
		// Reading the old list through _ebean_get_tokens may first create an empty BeanList, so
		// preSetterMany never receives a null old value. Unlike the scalar setters, this one
		// passes false as the first argument.
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetterMany(false, 8, _ebean_get_tokens(), tokens);
		this.tokens = tokens;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected List _ebean_getni_tokens() { return this.tokens;}
	protected void _ebean_setni_tokens(List tokens) {
		this.tokens = tokens;
		_ebean_intercept.setLoadedProperty(8);
	}
	protected List _ebean_get_managers() {
		_ebean_intercept.preGetter(9);
		if ((this.managers == null)) {
			managers = new BeanList();
			_ebean_intercept.initialisedMany(9);
		}
		return this.managers;
	}
	protected void _ebean_set_managers(List managers) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetterMany(false, 9, _ebean_get_managers(), managers);
		this.managers = managers;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected List _ebean_getni_managers() { return this.managers;}
	protected void _ebean_setni_managers(List managers) {
		this.managers = managers;
		_ebean_intercept.setLoadedProperty(9);
	}


	/**
	 * This is a raw positional read with no preGetter call. id comes through the base class's
	 * _ebean_getni_id, and booleans are returned boxed. A position outside 0 to 9 throws
	 * RuntimeException.
	 */
	@Override
	public Object _ebean_getField(int pos) {
		switch(pos) {
			case 0:
				return _ebean_getni_id();
			case 1:
				return this.name;
			case 2:
				return this.authToken;
			case 3:
				return this.subnetMask;
			case 4:
				return this.active;
			case 5:
				return this.deleted;
			case 6:
				return this.totalToken;
			case 7:
				return this.createdAt;
			case 8:
				return this.tokens;
			case 9:
				return this.managers;
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}
	/**
	 * Uses the same mapping as _ebean_getField, but each case goes through the intercepted getter,
	 * so positions 8 and 9 can create empty lists.
	 */
	@Override
	public Object _ebean_getFieldIntercept(int pos) {
		switch(pos) {
			case 0:
				return _ebean_get_id();
			case 1:
				return _ebean_get_name();
			case 2:
				return _ebean_get_authToken();
			case 3:
				return _ebean_get_subnetMask();
			case 4:
				return _ebean_get_active();
			case 5:
				return _ebean_get_deleted();
			case 6:
				return _ebean_get_totalToken();
			case 7:
				return _ebean_get_createdAt();
			case 8:
				return _ebean_get_tokens();
			case 9:
				return _ebean_get_managers();
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}
	/**
	 * Casts arg to the property's type, so a mismatched value throws ClassCastException, and null
	 * at positions 4 to 6 throws NullPointerException when the Boolean is unboxed. Each case uses
	 * the setni variant, which marks the property loaded instead of raising a change event.
	 */
	@Override
	public void _ebean_setField(int pos, Object arg){
		switch(pos) {
			case 0:
				_ebean_setni_id((Long)arg);
				break;
			case 1:
				_ebean_setni_name((String)arg);
				break;
			case 2:
				_ebean_setni_authToken((String)arg);
				break;
			case 3:
				_ebean_setni_subnetMask((String)arg);
				break;
			case 4:
				_ebean_setni_active((Boolean)arg);
				break;
			case 5:
				_ebean_setni_deleted((Boolean)arg);
				break;
			case 6:
				_ebean_setni_totalToken((Boolean)arg);
				break;
			case 7:
				_ebean_setni_createdAt((Date)arg);
				break;
			case 8:
				_ebean_setni_tokens((List)arg);
				break;
			case 9:
				_ebean_setni_managers((List)arg);
				break;
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}
	/**
	 * Uses the same casts, but assigns through the intercepted setters, so each write produces
	 * preSetter and postSetter calls as a public setter would.
	 */
	@Override
	public void _ebean_setFieldIntercept(int pos, Object arg){
		switch(pos) {
			case 0:
				_ebean_set_id((Long)arg);
				break;
			case 1:
				_ebean_set_name((String)arg);
				break;
			case 2:
				_ebean_set_authToken((String)arg);
				break;
			case 3:
				_ebean_set_subnetMask((String)arg);
				break;
			case 4:
				_ebean_set_active((Boolean)arg);
				break;
			case 5:
				_ebean_set_deleted((Boolean)arg);
				break;
			case 6:
				_ebean_set_totalToken((Boolean)arg);
				break;
			case 7:
				_ebean_set_createdAt((Date)arg);
				break;
			case 8:
				_ebean_set_tokens((List)arg);
				break;
			case 9:
				_ebean_set_managers((List)arg);
				break;
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}
	/**
	 * No field here is marked embedded, so there is nothing to mark, and the check below always
	 * reports false.
	 */
	@Override
	public void _ebean_setEmbeddedLoaded() {
	
	}

	@Override
	public boolean _ebean_isEmbeddedNewOrDirty() {
		return false;
	}

	/**
	 * Goes through the public constructor, so a fresh instance already has active set to true.
	 */
	@Override
	public Object _ebean_newInstance() {
		return new AccessGroup();
	}

}
