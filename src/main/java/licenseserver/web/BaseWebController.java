/*
 * Shared base for the web controllers. Subclasses get an injected JSON node factory and three
 * helpers. One serves a file only after checking it can be read. One builds a redirect. One turns
 * Spring validation errors into a JSON object keyed by field name.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import ls.web.request.FileResourceView;
import ls.web.request.FileResponse;

import ls.util.JsonService;
import ls.util.MissingFileException;

import org.apache.http.entity.ContentType;
import org.springframework.context.MessageSource;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public abstract class BaseWebController {
    static final ContentType zipContentType = ContentType.parse("application/zip");
    static final String contentDispositionHeader = "Content-Disposition";
    public static final String plainTextContentType = "text/plain;charset=UTF-8";


    @Resource
    protected JsonService jsonResponses;

    /**
     * Wraps the file in a download view under the given name and content type. A path that is a
     * directory, does not exist or cannot be read raises MissingFileException instead.
     */
    protected ModelAndView serveFile(File file, String fileName, ContentType contentType) {
        if (file.isFile() && file.canRead()) {
            return new ModelAndView(new FileResourceView(new FileResponse(file, fileName, contentType)));
        }
        throw new MissingFileException(file);
    }

    protected ModelAndView redirect(String url) {
        // The true flag resolves a leading slash against the servlet context path, so
        // "/my-profile" stays inside the deployed application.
        return new ModelAndView(new RedirectView(url, true));
    }

    /**
     * Messages are resolved in English whatever the request locale. Each key holds an array, so
     * two errors on one field both appear, e.g. {"email": ["first", "second"]}.
     */
    protected JsonNode errorsToJson(Errors errors, MessageSource messageSource) {
        ObjectNode errorsJson = jsonResponses.newObjectNode();
        // global errors are collected under the empty key
        for (ObjectError objectError : errors.getGlobalErrors()) {
            String message = messageSource.getMessage(objectError, Locale.ENGLISH);
            errorsJson.withArray("").add(errorsJson.textNode(message));
        }
        for (FieldError fieldError : errors.getFieldErrors()) {
            String message = messageSource.getMessage(fieldError, Locale.ENGLISH);
            errorsJson.withArray(fieldError.getField()).add(errorsJson.textNode(message));
        }
        return errorsJson;
    }

}
