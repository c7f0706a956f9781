/*
 * Supplies the figures for a JRebel return-on-investment view. It gives a seat total across two
 * pool types, a calculator pre-filled with default inputs, and a result object built from
 * repository statistics. createCalculator supplies the starting values. calculateRoi combines the
 * caller's seat count, price and salary with JRebel time-saved rates and average developer counts
 * for the last week, month and year and all time, plus uptime in days. No state is kept beyond the
 * injected repositories.
 */
package ls.service;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ls.entity.JRebelPrice;
import ls.entity.RoiCalculatorDto;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.RedeployRepository;
import licenseserver.repository.SeatsSampleRepository;
import licenseserver.repository.SettingsManager;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.Product;
import ls.repository.model.RoiCalculator;
import ls.repository.model.SeatPoolType;

import org.springframework.stereotype.Service;

@Service
public class RoiCalculatorService {

	private final LicenseRepository seatPoolRepository;
	private final SettingsManager configRepository;
	private final RedeployRepository timeSavedRepository;
	private final SeatsSampleRepository averageDevsRepository;
	private final SystemSettingsRepository installRepository;

	public RoiCalculatorService(LicenseRepository seatPoolRepository,
								SettingsManager configRepository,
								RedeployRepository timeSavedRepository,
								SeatsSampleRepository averageDevsRepository,
								SystemSettingsRepository installRepository) {
		this.seatPoolRepository = seatPoolRepository;
		this.configRepository = configRepository;
		this.timeSavedRepository = timeSavedRepository;
		this.averageDevsRepository = averageDevsRepository;
		this.installRepository = installRepository;
	}

	/**
	 * Only the JRebel and RebelSuite pools are added; seats in any other pool type are not part of
	 * this total.
	 */
	public int totalSeatCount() {
		int jrPoolSeats = seatPoolRepository.countActiveSeats(SeatPoolType.JRebel);
		int rsPoolSeats = seatPoolRepository.countActiveSeats(SeatPoolType.RebelSuite);
		return jrPoolSeats + rsPoolSeats;
	}

	@Nonnull
	public RoiCalculator createCalculator(int activeUsersCount) {
		RoiCalculator calculator = new RoiCalculator();
		// The fixed defaults are a 40,000 USD salary and 4 redeploys per hour; only the redeploy
		// time comes from stored settings.
		calculator.setAnnualDevSalary(40_000);
		calculator.setCurrency(JRebelPrice.USD.name());
		// A zero or negative active user count falls back to 10 developers, so 0 gives 10 and 25
		// gives 25.
		if (activeUsersCount > 0) {
			calculator.setDevCount(activeUsersCount);
		} else {
			calculator.setDevCount(10);
		}
		calculator.setRedeployTimeInSec(configRepository.getAverageRedeployTime());
		calculator.setRedeploysPerHour(4);
		return calculator;
	}

	public RoiCalculatorDto calculateRoi(int seatCount, double jrebelPrice, double annualDevSalary) {
		return new RoiCalculatorDto.Builder()
				.setJrebelSeatCount(seatCount)
				.setJrebelPrice(jrebelPrice)
				.setTimeSavedWeek(timeSavedRepository.getRateLast7Days(Product.JRebel))
				.setTimeSavedMonth(timeSavedRepository.getRateLast30Days(Product.JRebel))
				.setTimeSavedYear(timeSavedRepository.getRateLastYear(Product.JRebel))
				.setTimeSavedAll(timeSavedRepository.getRateAllTime(Product.JRebel))
				.setAverageDevsWeek(averageDevsRepository.averageLastWeek())
				.setAverageDevsMonth(averageDevsRepository.averageLastMonth())
				.setAverageDevsYear(averageDevsRepository.averageLastYear())
				.setAverageDevsAll(averageDevsRepository.averageSinceRangeStart())
				.setUptimeInDays(uptimeInDays())
				.setAnnualDevSalary(annualDevSalary)
				.build();
	}

	/**
	 * Whole days since the earliest license upload, never less than 1. With no upload recorded the
	 * install time is now, so the difference is about 0 ms and the result is 1. An upload 36 hours
	 * ago gives 1, because toDays truncates, and one 72 hours ago gives 3. The floor also covers a
	 * stored time later than the clock.
	 */
	private long uptimeInDays() {
		Date installTime = installRepository.getEarliestLicenseUploadTime();
		if (installTime == null) {
			installTime = new Date();
		}
		long millisSinceInstall = System.currentTimeMillis() - installTime.getTime();
		return Math.max(1, TimeUnit.MILLISECONDS.toDays(millisSinceInstall));
	}

}
