/*
 * Return-on-investment figures derived from seat count, time-saved totals, average developer
 * counts, uptime, price and salary. Callers set inputs on Builder and call build; the constructor
 * copies them, then computes daily time saved per developer, extra developers needed, days until
 * the price pays off and a UI mode, each step feeding the next. The year and workday constants are
 * also exposed as instance fields.
 */
package ls.entity;

import ls.util.PriceConverter;

public class RoiCalculatorDto {

    public static final int WORKDAYS_PER_YEAR = 261;
    public static final int DAYS_PER_YEAR = 365;
    public static final int HOURS_PER_WORKDAY = 5;

    public final int workdaysPerYear;
    public final int daysPerYear;
    public final int hoursPerWorkday;

    public final int jrebelSeatCount;

    public final double timeSavedWeek;
    public final double timeSavedMonth;
    public final double timeSavedYear;
    public final double timeSavedAll;

    public final double averageDevsWeek;
    public final double averageDevsMonth;
    public final double averageDevsYear;
    public final double averageDevsAll;

    public final long uptimeInDays;

    public final double timeSavedDailyPerDev;
    public final double extraDevsNeeded;
    public final double paysForItselfDays;

    public final UIMode uiMode;

    public final double priceUsd;
    public final double priceEur;

    RoiCalculatorDto(Builder builder) {
        this.jrebelSeatCount = builder.jrebelSeatCount;

        this.timeSavedWeek = builder.timeSavedWeek;
        this.timeSavedMonth = builder.timeSavedMonth;
        this.timeSavedYear = builder.timeSavedYear;
        this.timeSavedAll = builder.timeSavedAll;

        this.averageDevsWeek = builder.averageDevsWeek;
        this.averageDevsMonth = builder.averageDevsMonth;
        this.averageDevsYear = builder.averageDevsYear;
        this.averageDevsAll = builder.averageDevsAll;

        this.uptimeInDays = builder.uptimeInDays;

        // Order matters: each derived value takes the previous one as input, and the UI mode reads
        // paysForItselfDays.
        this.timeSavedDailyPerDev = builder.getTimeSavedDailyPerDev();
        this.extraDevsNeeded = builder.getExtraDevsNeeded(timeSavedDailyPerDev);
        this.paysForItselfDays = builder.getPaysForItselfDays(extraDevsNeeded);
        this.uiMode = builder.getUIMode(paysForItselfDays);

        this.workdaysPerYear = RoiCalculatorDto.WORKDAYS_PER_YEAR;
        this.daysPerYear = RoiCalculatorDto.DAYS_PER_YEAR;
        this.hoursPerWorkday = RoiCalculatorDto.HOURS_PER_WORKDAY;

        this.priceUsd = builder.jrebelPrice;
        this.priceEur = PriceConverter.toUsd(builder.jrebelPrice);
    }

    public static class Builder {

        int jrebelSeatCount;
        double jrebelPrice;
        double timeSavedWeek;
        double timeSavedMonth;
        double timeSavedYear;
        double timeSavedAll;
        double averageDevsWeek;
        double averageDevsMonth;
        double averageDevsYear;
        double averageDevsAll;
        long uptimeInDays;
        /**
         * Unlike the other inputs this is private and is not copied into the result. It is used
         * only in getPaysForItselfDays and stays 0 if never set.
         */
        private double annualDevSalary;

        public RoiCalculatorDto build() {
            return new RoiCalculatorDto(this);
        }

        public Builder setJrebelSeatCount(int jrebelSeatCount) {
            this.jrebelSeatCount = jrebelSeatCount;
            return this;
        }

        public Builder setJrebelPrice(double jrebelPrice) {
            this.jrebelPrice = jrebelPrice;
            return this;
        }

        public Builder setTimeSavedWeek(double timeSavedWeek) {
            this.timeSavedWeek = timeSavedWeek;
            return this;
        }

        public Builder setTimeSavedMonth(double timeSavedMonth) {
            this.timeSavedMonth = timeSavedMonth;
            return this;
        }

        public Builder setTimeSavedYear(double timeSavedYear) {
            this.timeSavedYear = timeSavedYear;
            return this;
        }

        public Builder setTimeSavedAll(double timeSavedAll) {
            this.timeSavedAll = timeSavedAll;
            return this;
        }

        public Builder setAverageDevsWeek(double averageDevsWeek) {
            this.averageDevsWeek = averageDevsWeek;
            return this;
        }

        public Builder setAverageDevsMonth(double averageDevsMonth) {
            this.averageDevsMonth = averageDevsMonth;
            return this;
        }

        public Builder setAverageDevsYear(double averageDevsYear) {
            this.averageDevsYear = averageDevsYear;
            return this;
        }

        public Builder setAverageDevsAll(double averageDevsAll) {
            this.averageDevsAll = averageDevsAll;
            return this;
        }

        public Builder setUptimeInDays(long uptimeInDays) {
            this.uptimeInDays = uptimeInDays;
            return this;
        }

        public Builder setAnnualDevSalary(double annualDevSalary) {
            this.annualDevSalary = annualDevSalary;
            return this;
        }

        final double getTimeSavedDailyPerDev() {
            // Scales all saved time to a yearly rate over the uptime, then spreads it over
            // developers and workdays. Example: timeSavedAll 261, uptime 365 and averageDevsAll 1
            // give 261*365/(365*1*261) = 1.0. Zero uptime or zero developers makes this
            // floating-point division give Infinity or NaN instead of throwing.
            double timeSavedDaily = (timeSavedAll * RoiCalculatorDto.DAYS_PER_YEAR) / (uptimeInDays * averageDevsAll * RoiCalculatorDto.WORKDAYS_PER_YEAR);
            // Capping just below HOURS_PER_WORKDAY keeps the divisor in getExtraDevsNeeded at 0.01
            // or more for any finite input, so it stays positive.
            return Math.min(timeSavedDaily, RoiCalculatorDto.HOURS_PER_WORKDAY - 0.01);
        }

        final double getExtraDevsNeeded(double timeSavedDailyPerDev) {
            // Divides the hours saved by the hours still worked: 1.0 saved of 5 gives 1/4 = 0.25.
            return timeSavedDailyPerDev / (RoiCalculatorDto.HOURS_PER_WORKDAY - timeSavedDailyPerDev);
        }

        final double getPaysForItselfDays(double extraDevsNeeded) {
            // Example: price 500, salary 73000 and 0.25 extra developers give 500*365/(0.25*73000)
            // = 10 days. A salary of 0 gives Infinity, or NaN when the price is also 0.
            return (jrebelPrice * RoiCalculatorDto.DAYS_PER_YEAR) / (extraDevsNeeded * annualDevSalary);
        }

        final UIMode getUIMode(double paysForItselfDays) {
            // Under a week of uptime yields NO_DATA whatever the other numbers are. Otherwise
            // under 100 days is FULL, under 365 is LIMITED, and anything else, including Infinity
            // and NaN, which fail both comparisons, is BAD_DATA.
            if (uptimeInDays < 7) {
                return UIMode.NO_DATA;
            } else if (paysForItselfDays < 100) {
                return UIMode.FULL;
            } else if (paysForItselfDays < 365) {
                return UIMode.LIMITED;
            } else {
                return UIMode.BAD_DATA;
            }
        }
    }

    public enum UIMode {
        FULL,
        LIMITED,
        NO_DATA,
        BAD_DATA
    }
}
