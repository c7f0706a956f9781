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

    public final RoiCalculatorDto$UIMode uiMode;

    public final double priceUsd;
    public final double priceEur;

    RoiCalculatorDto(RoiCalculatorDto$Builder builder) {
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
}
