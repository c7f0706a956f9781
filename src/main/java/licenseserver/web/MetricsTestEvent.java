/*
 * A tracking event named "metrics-test" that adds the caller's event id to the base properties.
 * DevelopmentController schedules it through the report dispatcher.
 */
package licenseserver.web;

import java.util.Map;

import javax.annotation.Nonnull;

import ls.entity.reporting.AbstractTrackEvent;

class MetricsTestEvent extends AbstractTrackEvent {

    private final String eventId;

    MetricsTestEvent(@Nonnull String eventId) {
        this.eventId = eventId;
    }

    @Override
    public String getName() {
        return "metrics-test";
    }

    @Override
    protected Map<String, Object> calculateProperties() {
        Map<String, Object> properties = super.calculateProperties();
        properties.put("event-id", eventId);
        return properties;
    }

}
