package ls.entity;

public class RoiCalculatorDto$Builder {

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
    private double annualDevSalary;

    public RoiCalculatorDto build() {
        return new RoiCalculatorDto(this);
    }

    public RoiCalculatorDto$Builder setJrebelSeatCount(int jrebelSeatCount) {
        this.jrebelSeatCount = jrebelSeatCount;
        return this;
    }

    public RoiCalculatorDto$Builder setJrebelPrice(double jrebelPrice) {
        this.jrebelPrice = jrebelPrice;
        return this;
    }

    public RoiCalculatorDto$Builder setTimeSavedWeek(double timeSavedWeek) {
        this.timeSavedWeek = timeSavedWeek;
        return this;
    }

    public RoiCalculatorDto$Builder setTimeSavedMonth(double timeSavedMonth) {
        this.timeSavedMonth = timeSavedMonth;
        return this;
    }

    public RoiCalculatorDto$Builder setTimeSavedYear(double timeSavedYear) {
        this.timeSavedYear = timeSavedYear;
        return this;
    }

    public RoiCalculatorDto$Builder setTimeSavedAll(double timeSavedAll) {
        this.timeSavedAll = timeSavedAll;
        return this;
    }

    public RoiCalculatorDto$Builder setAverageDevsWeek(double averageDevsWeek) {
        this.averageDevsWeek = averageDevsWeek;
        return this;
    }

    public RoiCalculatorDto$Builder setAverageDevsMonth(double averageDevsMonth) {
        this.averageDevsMonth = averageDevsMonth;
        return this;
    }

    public RoiCalculatorDto$Builder setAverageDevsYear(double averageDevsYear) {
        this.averageDevsYear = averageDevsYear;
        return this;
    }

    public RoiCalculatorDto$Builder setAverageDevsAll(double averageDevsAll) {
        this.averageDevsAll = averageDevsAll;
        return this;
    }

    public RoiCalculatorDto$Builder setUptimeInDays(long uptimeInDays) {
        this.uptimeInDays = uptimeInDays;
        return this;
    }

    public RoiCalculatorDto$Builder setAnnualDevSalary(double annualDevSalary) {
        this.annualDevSalary = annualDevSalary;
        return this;
    }

    final double getTimeSavedDailyPerDev() {
        double timeSavedDaily = (timeSavedAll * RoiCalculatorDto.DAYS_PER_YEAR) / (uptimeInDays * averageDevsAll * RoiCalculatorDto.WORKDAYS_PER_YEAR);
        return Math.min(timeSavedDaily, RoiCalculatorDto.HOURS_PER_WORKDAY - 0.01);
    }

    final double getExtraDevsNeeded(double timeSavedDailyPerDev) {
        return timeSavedDailyPerDev / (RoiCalculatorDto.HOURS_PER_WORKDAY - timeSavedDailyPerDev);
    }

    final double getPaysForItselfDays(double extraDevsNeeded) {
        return (jrebelPrice * RoiCalculatorDto.DAYS_PER_YEAR) / (extraDevsNeeded * annualDevSalary);
    }

    final RoiCalculatorDto$UIMode getUIMode(double paysForItselfDays) {
        if (uptimeInDays < 7) {
            return RoiCalculatorDto$UIMode.NO_DATA;
        } else if (paysForItselfDays < 100) {
            return RoiCalculatorDto$UIMode.FULL;
        } else if (paysForItselfDays < 365) {
            return RoiCalculatorDto$UIMode.LIMITED;
        } else {
            return RoiCalculatorDto$UIMode.BAD_DATA;
        }
    }
}
