/*
 * Applies across controllers as advice. It attaches a password validator to password forms,
 * exposes the signed-in user as the currentUser model attribute, and turns exceptions into
 * responses. Spring picks the handler whose parameter type is closest to the thrown exception.
 * Client errors, missing files, explicit HTTP statuses, bad arguments and access denials therefore
 * get their own handling, and everything else falls through to the generic server-error handler.
 * Access-denied and server-error handling choose between JSON and an HTML view or redirect through
 * ErrorResponseHelper.acceptsJson.
 */
package licenseserver.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ls.repository.model.LicenseServerUser;
import ls.support.validation.PasswordValidator;
import ls.util.ErrorResponseHelper;
import ls.util.MissingFileException;
import ls.web.filter.ClientErrorException;
import ls.web.exception.HttpStatusException;
import ls.web.form.PasswordForm;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.view.RedirectView;

@ControllerAdvice
@Component
public class GlobalExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    private final PasswordValidator passwordValidator;
    private final ErrorResponseHelper errorRenderer;

    public GlobalExceptionHandler(PasswordValidator passwordValidator, ErrorResponseHelper errorRenderer) {
        this.passwordValidator = passwordValidator;
        this.errorRenderer = errorRenderer;
    }

    @InitBinder
    public void initBinder(WebDataBinder binder) {
        // The validator is added only for PasswordForm targets, so other forms bound in any
        // controller are not run through it.
        if (binder.getTarget() instanceof PasswordForm) {
            binder.addValidators(passwordValidator);
        }
    }

    @ModelAttribute("currentUser")
    public LicenseServerUser currentUser(Authentication authentication) {
        // Anonymous or unauthenticated requests get a null currentUser. Otherwise the principal is
        // cast, so it must be a LicenseServerUser.
        if (authentication == null || !authentication.isAuthenticated()) {
            return null;
        }
        return (LicenseServerUser) authentication.getPrincipal();
    }

    @ExceptionHandler
    public ModelAndView handleClientError(ClientErrorException e, HttpServletRequest request) {
        return errorRenderer.errorResponse(e.getMessage(), request);
    }

    @ExceptionHandler
    @ResponseBody
    public String handleNotFound(MissingFileException e, HttpServletResponse response) {
        // Answers with the exception message as a plain-text 404 body instead of an error view.
        response.setContentType("text/plain");
        response.setStatus(HttpStatus.NOT_FOUND.value());
        return e.getMessage();
    }

    @ExceptionHandler
    @ResponseBody
    public String handleHttpStatus(HttpStatusException e, HttpServletResponse response) {
        response.setContentType("text/plain");
        // The status comes from the exception itself, so the code that throws it decides the HTTP
        // code, while the body stays the plain-text message.
        response.setStatus(e.getStatus().value());
        return e.getMessage();
    }

    @ExceptionHandler
    public ModelAndView handleBadRequest(IllegalArgumentException e, HttpServletRequest request) {
        // Logged at warn with the method, the URI and the exception text, but without a stack
        // trace, because e.toString() fills a placeholder instead of being passed as the
        // throwable.
        logger.warn("Bad client request: {} {}, error: {}", request.getMethod(), request.getRequestURI(), e.toString());
        return errorRenderer.errorResponse(e.getMessage(), request);
    }

    @ExceptionHandler
    @ResponseBody
    public Object handleAccessDenied(AccessDeniedException e, HttpServletRequest request, HttpServletResponse response, Authentication authentication, RedirectAttributes redirectAttributes) {
        logger.warn("Auth failure: {} {}, '{}', user: {}", request.getMethod(), request.getRequestURI(), e.getMessage(), authentication);
        // An authenticated user lacks a permission. JSON clients get an error object; browsers are
        // redirected to the context-relative root with the message as a flash attribute.
        if (authentication != null && authentication.isAuthenticated()) {
            String message = "Authentication failure, missing permission";
            if (errorRenderer.acceptsJson(request)) {
                return errorRenderer.jsonError(message);
            } else {
                redirectAttributes.addFlashAttribute("error", message);
                return new ModelAndView(new RedirectView("/", true));
            }
        }

        // Without authentication, JSON clients get a 401 with a JSON content type and no body, and
        // browsers are sent to the context-relative login page.
        if (errorRenderer.acceptsJson(request)) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            response.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
            return null;
        } else {
            return new ModelAndView(new RedirectView("/login", true));
        }
    }

    @ExceptionHandler
    public ModelAndView handleServerError(Exception e, HttpServletRequest request) {
        // The exception is passed as an extra argument beyond the three placeholders, so SLF4J
        // logs its stack trace.
        logger.warn("Server error for request: {} {}, {}", request.getMethod(), request.getRequestURI(), e.getMessage(), e);

        if (errorRenderer.acceptsJson(request)) {
            return errorRenderer.jsonErrorView(e.getMessage());
        } else {
            // HTML requests get the error view with status 500, and the model holds only the
            // request URI, not the exception message.
            return new ModelAndView("error", HttpStatus.INTERNAL_SERVER_ERROR)
                    .addObject("errorMessage", "Request: " + request.getRequestURI());
        }
    }
}
