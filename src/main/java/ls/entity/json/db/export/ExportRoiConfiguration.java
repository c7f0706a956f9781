/*
 * Cost settings for a web user; the Integer fields are boxed, so unset values can stay null.
 */
package ls.entity.json.db.export;

public class ExportRoiConfiguration {
	public Integer numberOfDevelopers;
	public Integer hourlyWage;
	public Integer redeployTime;
	public Integer redeploysPerHour;
	public String currency;
}
