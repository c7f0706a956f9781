/*
 * Track event sent when a user opens the savings calculator. It reports the administrator flag and
 * 30-day figures derived from the DTO and from the stored salary and currency.
 */
package ls.entity.reporting;

import java.util.Locale;
import java.util.Map;

import ls.entity.RoiCalculatorDto;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.RoiCalculator;
import ls.util.PriceConverter;

public class OpenedJRebelROIEvent extends AbstractUserTriggeredEvent {
	private final boolean isAdmin;
	private final RoiCalculator data;
	private final RoiCalculatorDto dto;

	public OpenedJRebelROIEvent(LicenseServerUser user, RoiCalculator data, RoiCalculatorDto dto) {
		super(user);
		isAdmin = user.isAdmin();
		this.dto = dto;
		this.data = data;
	}

	@Override
	public String getName() {
		return "ROI JRebel Opened";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		map.put("Administrator", isAdmin);
		map.put("Actual.30-Days.Hours-Saved", dto.timeSavedMonth);
		map.put("Actual.30-Days.Dollars-Saved", getDollarsSavedMonth());
		map.put("Actual.30-Days.Minutes-Saved-Per-Devday", getMinutesSavedMonth());
		map.put("Actual.30-Days.Hours-Saved-Yearly", getHoursSavedYearlyMonth());
		map.put("Actual.30-Days.Dollars-Saved-Yearly", getAbsoluteDollarsSavedMonth());
		map.put("Actual.30-Days.JRebel-Pays-In-Days", getPaysForItselfMonth());
		map.put("Actual.UI-Mode", getUiMode());
		return map;
	}

	double getDollarsSavedMonth() {
		// Yearly salary times average developers times extra developers needed, scaled to 30 days
		// by multiplying by 30 and dividing by DAYS_PER_YEAR.
		return getYearlySalaryInDollars() * dto.averageDevsMonth * dto.extraDevsNeeded * 30 / RoiCalculatorDto.DAYS_PER_YEAR;
	}

	double getMinutesSavedMonth() {
		// Turns the daily hours saved per developer into minutes; 0.5 becomes 30.
		return dto.timeSavedDailyPerDev * 60;
	}

	double getHoursSavedYearlyMonth() {
		// Annualizes the daily saving over WORKDAYS_PER_YEAR, using the month's average developer
		// count.
		return dto.timeSavedDailyPerDev * RoiCalculatorDto.WORKDAYS_PER_YEAR * dto.averageDevsMonth;
	}

	double getAbsoluteDollarsSavedMonth() {
		// The gross saving is salary times developers times saved hours divided by the hours left
		// in the workday. The cost of all seats at priceUsd is then subtracted, so the result can
		// be negative.
		return getYearlySalaryInDollars() * dto.averageDevsMonth * dto.timeSavedDailyPerDev / (RoiCalculatorDto.HOURS_PER_WORKDAY - dto.timeSavedDailyPerDev) - dto.jrebelSeatCount * dto.priceUsd;
	}

	double getPaysForItselfMonth() {
		return dto.paysForItselfDays;
	}

	String getUiMode() {
		// Locale.ENGLISH keeps the lower-casing independent of the default locale, which could
		// otherwise change how "I" is lower-cased.
		return dto.uiMode.name().toLowerCase(Locale.ENGLISH);
	}

	double getYearlySalaryInDollars() {
		// Converts the stored annual salary into dollars, using the stored currency.
		return PriceConverter.convertForPrice(data.getCurrencyValue(), data.getAnnualDevSalary());
	}
}
