package ls.web.form;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the form that is used to configure the SMTP server.
 */
public class SmtpSettingsForm {
	@NotBlank
	private String host;

	private String user;

	/**
	 * The password; empty means "keep the saved one".
	 */
	private String password;

	@Min(1L)
	@Max(65535L)
	private Integer port;

	private Boolean ssl;

	private Boolean tls;

	/**
	 * The sender address.
	 */
	private String from;

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).setExcludeFieldNames("password").toString();
	}

	/**
	 * @return {@link #host}.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host {@link #host}.
	 */
	public void setHost(String host) {
		this.host = StringUtils.trimToNull(host);
	}

	/**
	 * @return {@link #user}.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user {@link #user}.
	 */
	public void setUser(String user) {
		this.user = StringUtils.trimToNull(user);
	}

	/**
	 * @return {@link #password}.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password {@link #password}.
	 */
	public void setPassword(String password) {
		this.password = StringUtils.trimToNull(password);
	}

	/**
	 * @return {@link #port}.
	 */
	public Integer getPort() {
		return port;
	}

	/**
	 * @param port {@link #port}.
	 */
	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * @return {@link #ssl}.
	 */
	public Boolean getSsl() {
		return ssl;
	}

	/**
	 * @param ssl {@link #ssl}.
	 */
	public void setSsl(Boolean ssl) {
		this.ssl = ssl;
	}

	/**
	 * @return {@link #tls}.
	 */
	public Boolean getTls() {
		return tls;
	}

	/**
	 * @param tls {@link #tls}.
	 */
	public void setTls(Boolean tls) {
		this.tls = tls;
	}

	/**
	 * @return {@link #from}.
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * @param from {@link #from}.
	 */
	public void setFrom(String from) {
		this.from = StringUtils.trimToNull(from);
	}

}
