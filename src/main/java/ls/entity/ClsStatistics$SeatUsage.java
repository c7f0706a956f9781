package ls.entity;

public class ClsStatistics$SeatUsage {
    private final String licenseType;
    private final long total;
    private final long reserved;

    public ClsStatistics$SeatUsage(String licenseType, long total, long reserved) {
        this.licenseType = licenseType;
        this.total = total;
        this.reserved = reserved;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public long getTotal() {
        return total;
    }

    public long getReserved() {
        return reserved;
    }
}
