/*
 * Turns an error message into a response suited to the caller. JSON clients get a 400 with the
 * message in a JSON body. Browsers are redirected back to the previous page with the message in
 * flash attributes. It also builds the bare JSON error body and clears cookies.
 */
package ls.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ls.web.request.JsonResourceView;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.FlashMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.servlet.view.RedirectView;

@Service
public class ErrorResponseHelper {

    private final JsonService jsonService;

    public ErrorResponseHelper(JsonService jsonService) {
        this.jsonService = jsonService;
    }

    public ModelAndView errorResponse(String error, HttpServletRequest req) {
        if (acceptsJson(req)) {
            return jsonErrorView(error);
        } else {
            // Flash attributes survive the redirect, so the next rendered page can read the
            // message under the key error.
            FlashMap flashMap = RequestContextUtils.getOutputFlashMap(req);
            flashMap.put("error", error);
            return new ModelAndView(new RedirectView(refererOrRoot(req)));
        }
    }

    public ModelAndView jsonErrorView(String error) {
        ObjectNode rootObject = jsonService.newObjectNode();
        // Wraps the message in a one-element array inside a new object; jsonError builds the same
        // shape without a view.
        ArrayNode errorArray = rootObject.putArray("");
        errorArray.add(error);
        ModelAndView view = new ModelAndView(new JsonResourceView(rootObject, jsonService));
        view.setStatus(HttpStatus.BAD_REQUEST);
        return view;
    }

    public JsonNode jsonError(String error) {
        ObjectNode rootObject = jsonService.newObjectNode();
        ArrayNode errorArray = rootObject.putArray("");
        errorArray.add(error);
        return rootObject;
    }

    public boolean acceptsJson(HttpServletRequest req) {
        // Plain substring check: any Accept header mentioning json, such as application/json,
        // counts, and a missing header gives false.
        return StringUtils.contains(req.getHeader("Accept"), "json");
    }

    private String refererOrRoot(HttpServletRequest req) {
        return StringUtils.defaultString(req.getHeader("Referer"), "/");
    }

    public void deleteCookie(String cookieName, HttpServletRequest req, HttpServletResponse resp) {
        Cookie cookie = new Cookie(cookieName, "");
        // Max age 0 tells the browser to drop the cookie, and the path must match the context path
        // the cookie was set with.
        cookie.setPath(req.getContextPath());
        cookie.setMaxAge(0);
        resp.addCookie(cookie);
    }
}
