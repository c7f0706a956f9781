package ls.repository.model;

import com.avaje.ebean.bean.EntityBean;
import com.avaje.ebean.bean.EntityBeanIntercept;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Superclass of all entities with a generated numeric id, in the form the Ebean enhancer gives a mapped superclass
 * (the id is property 0 of every subclass).
 */
@MappedSuperclass
public class BaseEntity implements EntityBean, Identifiable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;


	private static String _EBEAN_MARKER = "ls.repository.model.BaseEntity";
	public static String[] _ebean_props = {"id"};

	protected EntityBeanIntercept _ebean_intercept;
	protected transient Object _ebean_identity;


	public BaseEntity() {
		this._ebean_intercept = new EntityBeanIntercept(this);
	}

	@Override
	public Long getId() { return _ebean_get_id(); }

	public void setId(Long id) { _ebean_set_id(id); }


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

	@Override
	public EntityBeanIntercept _ebean_getIntercept() {
		return _ebean_intercept;
	}

	@Override
	public EntityBeanIntercept _ebean_intercept() {
		if (_ebean_intercept == null) {
			_ebean_intercept = new EntityBeanIntercept(this);
		}
		return _ebean_intercept;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		_ebean_intercept.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		_ebean_intercept.addPropertyChangeListener(name, listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		_ebean_intercept.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		_ebean_intercept.removePropertyChangeListener(name, listener);
	}


	protected Long _ebean_get_id() {
		_ebean_intercept.preGetId();
		return this.id;
	}
	protected void _ebean_set_id(Long id) {
		PropertyChangeEvent _ebean_intercept_0 = _ebean_intercept.preSetter(false, 0, this.id, id);
		this.id = id;
		_ebean_intercept.postSetter(_ebean_intercept_0);
	}
	protected Long _ebean_getni_id() { return this.id;}
	protected void _ebean_setni_id(Long id) {
		this.id = id;
		_ebean_intercept.setLoadedProperty(0);
	}


	@Override
	public Object _ebean_getField(int pos) {
		switch(pos) {
			case 0:
				return this.id;
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}
	@Override
	public Object _ebean_getFieldIntercept(int pos) {
		switch(pos) {
			case 0:
				return _ebean_get_id();
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}
	@Override
	public void _ebean_setField(int pos, Object arg){
		switch(pos) {
			case 0:
				_ebean_setni_id((Long)arg);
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
			default:
				throw new RuntimeException("Invalid index " + pos);
		}
	}

	private Object _ebean_getIdentity() {
		synchronized (this) {
			if (_ebean_identity != null) {
				return _ebean_identity;
			}
			if (this.id != null) {
				_ebean_identity = this.id;
			} else {
				_ebean_identity = new Object();
			}
			return _ebean_identity;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!getClass().equals(obj.getClass())) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		return _ebean_getIdentity().equals(((BaseEntity) obj)._ebean_getIdentity());
	}

	@Override
	public int hashCode() {
		return _ebean_getIdentity().hashCode();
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
		return new BaseEntity();
	}

}
