/*
 * Response wrapping CLS statistics that may be absent; the JSON gets a "send" flag that is true
 * only when statistics were given.
 */
package ls.web.response;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import ls.entity.ClsStatistics;

@ParametersAreNonnullByDefault
public class ClsStatisticsResponse {

	private ClsStatistics statistics;

	public ClsStatisticsResponse(@Nullable ClsStatistics statistics) {
		this.statistics = statistics;
	}

	public boolean isSend() {
		return statistics != null;
	}

	public ClsStatistics getStatistics() {
		return statistics;
	}

}
