/*
 * Base for track events, defaulting to the track-only reporting type; subclasses may override it.
 */
package ls.entity.reporting;

public abstract class AbstractTrackEvent extends ReportMessage {

	@Override
	public ReportingType getReportingType() {
		return ReportingType.TRACK_ONLY;
	}
}
