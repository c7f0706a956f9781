package ls.repository.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import ls.entity.JRebelPrice;

/**
 * The figures a user entered into the JRebel ROI calculator; also the form the calculator posts.
 */
@Entity
public class RoiCalculator extends BaseEntity {

    @NotNull
    @Min(1)
    private Integer devCount;

    @NotNull
    @Min(0)
    private Integer annualDevSalary;

    @Min(0)
    private Integer hourlyDevSalary;

    /** Name of a {@link JRebelPrice}. */
    @NotNull
    private String currency;

    @NotNull
    @Min(0)
    private Integer redeployTimeInSec;

    @NotNull
    @Min(0)
    private Integer redeploysPerHour;

    public Integer getDevCount() {
        return devCount;
    }

    public void setDevCount(Integer devCount) {
        this.devCount = devCount;
    }

    public Integer getAnnualDevSalary() {
        return annualDevSalary;
    }

    public void setAnnualDevSalary(Integer annualDevSalary) {
        this.annualDevSalary = annualDevSalary;
    }

    public Integer getHourlyDevSalary() {
        return hourlyDevSalary;
    }

    public void setHourlyDevSalary(Integer hourlyDevSalary) {
        this.hourlyDevSalary = hourlyDevSalary;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @JsonIgnore
    public JRebelPrice getCurrencyValue() {
        return JRebelPrice.valueOf(getCurrency());
    }

    public Integer getRedeployTimeInSec() {
        return redeployTimeInSec;
    }

    public void setRedeployTimeInSec(Integer redeployTimeInSec) {
        this.redeployTimeInSec = redeployTimeInSec;
    }

    public Integer getRedeploysPerHour() {
        return redeploysPerHour;
    }

    public void setRedeploysPerHour(Integer redeploysPerHour) {
        this.redeploysPerHour = redeploysPerHour;
    }
}
