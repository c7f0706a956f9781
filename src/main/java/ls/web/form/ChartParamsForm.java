package ls.web.form;

import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * Represents the query parameters of the chart series and CSV requests.
 */
public class ChartParamsForm {

	/**
	 * Comma separated access token ids.
	 */
	private String ids;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
	private Date from;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
	private Date to;

	/**
	 * "day", "month" or "year" (or the matching Calendar field number).
	 */
	private String interval;

	/**
	 * @return {@link #ids}.
	 */
	public String getIds() {
		return ids;
	}

	/**
	 * @param ids {@link #ids}.
	 */
	public void setIds(String ids) {
		this.ids = ids;
	}

	/**
	 * @return {@link #from}.
	 */
	public Date getFrom() {
		return from;
	}

	/**
	 * @param from {@link #from}.
	 */
	public void setFrom(Date from) {
		this.from = from;
	}

	/**
	 * @return {@link #to}.
	 */
	public Date getTo() {
		return to;
	}

	/**
	 * @param to {@link #to}.
	 */
	public void setTo(Date to) {
		this.to = to;
	}

	/**
	 * @return {@link #interval}.
	 */
	public String getInterval() {
		return interval;
	}

	/**
	 * @param interval {@link #interval}.
	 */
	public void setInterval(String interval) {
		this.interval = interval;
	}

}
