/*
 * One redeploy sample: when it was taken, the seconds saved and a reference to its token.
 */
package ls.entity.json.db.export;

import java.util.Date;

public class ExportRedeploys {
	public Date sampleTime;
	public long timeSavedSeconds;
	public ExportRef token;
}
