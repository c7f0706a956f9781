package ls.web.support;

import ls.entity.json.SimpleJsonResponse;
import ls.util.JsonService;
import ls.web.request.JsonResourceView;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ModelAndViewDefiningException;

/**
 * Ends the request with the JSON response, e.g. from an interceptor; the dispatcher renders the view as is.
 */
public class JsonResponseException extends ModelAndViewDefiningException {

    public JsonResponseException(SimpleJsonResponse response, JsonService json) {
        super(new ModelAndView(new JsonResourceView(response, json)));
    }
}
