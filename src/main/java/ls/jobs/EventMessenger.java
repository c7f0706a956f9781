package ls.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import licenseserver.repository.SystemSettingsRepository;
import ls.entity.reporting.ReportMessage;
import ls.service.ActivationService;
import ls.support.ActivationManager;
import ls.util.HttpUtils;
import ls.util.JsonService;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;

/**
 * Posts usage reports to the vendor's event endpoint ({@code ${octopush-url}}) when usage reporting is allowed.
 * The body is a JSON array with one entry per reporting method of the message.
 */
@Component
public class EventMessenger {

    private static final Logger log = LoggerFactory.getLogger(EventMessenger.class);

    private final HttpClient httpClient;
    private final JsonService jsonService;
    private final PropertyResolver properties;
    private final ActivationManager activationManager;
    private final ActivationService activationService;
    private final SystemSettingsRepository internalStorage;

    public EventMessenger(HttpClient httpClient, JsonService jsonService, PropertyResolver properties,
                          ActivationManager activationManager, ActivationService activationService,
                          SystemSettingsRepository internalStorage) {
        this.httpClient = httpClient;
        this.jsonService = jsonService;
        this.properties = properties;
        this.activationManager = activationManager;
        this.activationService = activationService;
        this.internalStorage = internalStorage;
    }

    public void transmitIfEnabled(ReportMessage message) {
        JsonNode payload = payloadIfEnabled(message);
        if (payload != null) {
            transmit(message.getName(), payload);
        }
    }

    /**
     * The payload of the message, or {@code null} when usage reporting is not allowed.
     */
    public JsonNode payloadIfEnabled(ReportMessage message) {
        if (!activationService.isReportingAllowed()) {
            log.debug("Usage reporting is disabled, not sending '{}'", message.getName());
            return null;
        }
        return previewPayload(message);
    }

    public JsonNode previewPayload(ReportMessage message) {
        JsonNode props = jsonService.toJsonNode(message.getProperties(activationManager));
        String time = ReportMessage.toMixpanelTimestamp(System.currentTimeMillis());
        ArrayNode payload = jsonService.newArrayNode();
        for (ReportMessage.Method method : message.getReportingType().getMethods()) {
            payload.addObject()
                    .put("method", method.getMethod())
                    .put("event", message.getName())
                    .put("distinctId", internalStorage.getOrCreateGuid())
                    .put("time", time)
                    .set("properties", props);
        }
        return payload;
    }

    public void transmit(String name, JsonNode payload) {
        HttpPost post = new HttpPost(properties.resolveRequiredPlaceholders("${octopush-url}"));
        post.setEntity(new StringEntity(payload.toString(), ContentType.APPLICATION_JSON));
        post.setConfig(HttpUtils.buildRequestConfig(30, TimeUnit.SECONDS));

        HttpResponse res = null;
        try {
            res = httpClient.execute(post);
            int code = res.getStatusLine().getStatusCode();
            if (code / 100 == 2) {
                log.debug("Sent '{}' report", name);
            } else {
                log.warn("Event endpoint responded with {} to the '{}' report", code, name);
            }
        } catch (IOException e) {
            log.warn("Could not send the '{}' report: {}", name, e.toString());
        } finally {
            HttpUtils.consumeQuietly(res);
        }
    }
}
