/*
 * Spring bean, exposed to Thymeleaf templates by name, that formats dates and event data for
 * views. It also builds URLs and history links for those views. Date formats come from
 * DateFormats, the ZTLM host comes from the environment, which for "ztlm-host" includes the
 * staging source, and token URLs come from ServerUrlBuilder. The eventYesterday through
 * eventLastYear checks compare two neighbouring events with a time boundary measured back from
 * now.
 */
package ls.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.repository.model.AccessGroup;
import ls.repository.model.Event;
import ls.repository.model.SeatPoolType;
import ls.service.ServerUrlBuilder;

import org.apache.commons.lang3.time.DateUtils;
import org.ocpsoft.prettytime.PrettyTime;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Service;

@Service("thymeleafHelper")
public class ThymeleafHelper {

  private final ServerUrlBuilder serverUrlBuilder;
  private final PropertyResolver propertyResolver;

  public ThymeleafHelper(ServerUrlBuilder serverUrlBuilder, PropertyResolver propertyResolver) {
    this.serverUrlBuilder = serverUrlBuilder;
    this.propertyResolver = propertyResolver;
  }

  public String prettyTime(Date date) {
    // Produces relative text in US English, such as "3 days ago", measured from the moment of the
    // call.
    return new PrettyTime(Locale.US).format(date);
  }

  public String format(Date date) {
    return DateFormats.formatLongDate(date);
  }

  public String formatDateTime(Date date) {
    return DateFormats.formatLongDateTime(date);
  }

  public String formatShort(Date date) {
    return DateFormats.formatShortDate(date);
  }

  public String formatShortFromEvent(Event event, String key) {
    // path returns a missing node instead of null when the key is absent, so the lookup itself
    // never throws a NullPointerException.
    Date parsed = DateFormats.parseJsonMillis(event.getDescription().path(key));
    return formatShort(parsed);
  }

  public String getZtlmUrl() {
    // Throws IllegalStateException if no source resolves the property.
    return propertyResolver.getRequiredProperty("ztlm-host");
  }

  public String getGroupUrl(AccessGroup group) {
    return serverUrlBuilder.buildTokenUrl(group);
  }

  public boolean eventYesterday(Event currentEvent, Event previousEvent) {
    // True when the one-day-ago boundary falls between the two events: the current event is older
    // than 24 hours, and the previous one is newer. A null previous event gives false. Each call
    // to new Date() is evaluated separately.
    return currentEvent.getCreatedAt().before(DateUtils.addDays(new Date(), -1)) && (previousEvent != null && previousEvent.getCreatedAt().after(DateUtils.addDays(new Date(), -1)));
  }

  public boolean eventLastWeek(Event currentEvent, Event previousEvent) {
    // True when the current event is between one month and one week old and the previous event is
    // newer than one week. A null previous event gives false.
    return (currentEvent.getCreatedAt().before(DateUtils.addWeeks(new Date(), -1)) && currentEvent.getCreatedAt().after(DateUtils.addMonths(new Date(), -1)) &&
            (previousEvent != null && previousEvent.getCreatedAt().after(DateUtils.addWeeks(new Date(), -1))));
  }

  public boolean eventLastMonth(Event currentEvent, Event previousEvent) {
    // True when the current event is between one year and one month old and the previous event is
    // newer than one month.
    return (currentEvent.getCreatedAt().before(DateUtils.addMonths(new Date(), -1)) && currentEvent.getCreatedAt().after(DateUtils.addYears(new Date(), -1)) &&
            (previousEvent != null && previousEvent.getCreatedAt().after(DateUtils.addMonths(new Date(), -1))));
  }

  public boolean eventLastYear(Event currentEvent, Event previousEvent) {
    // True when the current event is older than one year and the previous event is newer than one
    // year.
    return currentEvent.getCreatedAt().before(DateUtils.addYears(new Date(), -1)) && (previousEvent != null && previousEvent.getCreatedAt().after(DateUtils.addYears(new Date(), -1)));
  }

  public String decodeLicense(Event event) {
    JsonNode description = event.getDescription();
    StringBuilder builder = new StringBuilder();

    // The seat pool type takes priority over the product text. Without either field the JRebel
    // description is used. An unknown seatPoolType name makes valueOf throw.
    if (description.get("seatPoolType") != null) {
      builder.append(SeatPoolType.valueOf(description.get("seatPoolType").asText()).getDescription());
    }
    else if (description.get("product") != null) {
      builder.append(description.get("product").asText());
    }
    else {
      builder.append(SeatPoolType.JRebel.getDescription());
    }

    // A missing evaluation flag reads as false, because path returns a missing node and its
    // asBoolean gives false.
    if (description.path("evaluation").asBoolean()) {
      builder.append(" evaluation");
    }

    return builder.toString();
  }

  /**
   * Link to specific page and sort order in event history
   * with correct toggled sort order link for thymeleaf
   * @param page page number
   * @param column field name to sort by
   */
  public String eventsHistoryLink(int page,
                                  @Nullable String column,
                                  @Nonnull String defaultColumn,
                                  @Nonnull String defaultOrder) {
    // With no column given, the default column and the default order are kept.
    String order = defaultOrder;
    if (column != null) {
      // Clicking the default column flips the default order, and any other column sorts ascending.
      // For example, page 2, column "date", default column "date" and default order "asc" give
      // "/history?p=2&s=date&o=desc".
      if (defaultColumn.equals(column)) {
        order = defaultOrder.equals("asc") ? "desc" : "asc";
      }
      else {
        order = "asc";
      }
    }
    if (column == null) column = defaultColumn;

    return String.format("/history?p=%d&s=%s&o=%s", page, column, order);
  }
}
