package ls.entity;

import java.util.Date;

import ls.repository.model.Product;
import ls.util.DateFormats;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class RebelUserDto$LeaseInfo {
    public Long groupId;
    public String group;
    public Product product;
    public boolean isExpired;
    public Date lastActiveAt;
    public boolean isOffline;
    public Date expireTime;

    public boolean isOfflineForCharts() {
        return isOffline && !isExpired;
    }

    public String getGroupForCharts() {
        return StringUtils.abbreviate(group, 40);
    }

    public String getOfflineUntil() {
        return DateFormats.formatLongDate(expireTime);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("group", group)
                .append("product", product)
                .append("isExpired", isExpired)
                .append("lastActiveAt", lastActiveAt)
                .append("isOffline", isOffline)
                .append("expireTime", expireTime)
                .toString();
    }
}
