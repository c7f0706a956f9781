/*
 * Web endpoints for listing licenses, uploading them and deleting one, all inside a class-level
 * transaction. Uploads arrive either as JSON holding Base64 strings, which Base64Decoder turns
 * into bytes, or as a multipart file, and both end in LicenseUploadService.uploadLicenses with the
 * acting user. Deletion records a removal event, deletes the license and then calls the report
 * dispatcher. Each redirecting action reports its outcome through flash attributes, which are read
 * after the redirect to /licenses.
 */
package licenseserver.web;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;

import licenseserver.repository.LicenseRepository;
import licenseserver.repository.EventRepository;
import ls.repository.model.EventType;
import ls.repository.model.License;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.web.request.LicenseUploadRequest;
import ls.web.response.ErrorResponse;
import ls.jobs.ReportDispatcher;
import ls.service.LicenseUploadService;
import ls.util.Lists;

import org.springframework.http.MediaType;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller for administration of individual licenses.
 */
@RestController
@SecurityAnnotations.AuthRequired
@Transactional
public class LicenseController extends BaseWebController {

    @Resource
    private LicenseUploadService licenseUploadService;

    @Resource
    private LicenseRepository licenseRepository;

    @Resource
    private EventRepository eventRepository;

    @Resource
    private ReportDispatcher reportDispatcher;

    @GetMapping("/licenses")
    public ModelAndView listLicenses(
            @RequestParam(name = "message", required = false) String message,
            RedirectAttributes attributes) {
        // With message=import the flash message is set and the browser is sent back to /licenses
        // without the parameter, so the success text shows once and a refresh simply lists
        // licenses.
        if ("import".equals(message)) {
            attributes.addFlashAttribute("success", "Licenses imported successfully.");
            return redirectToLicenses();
        } else {
            List<License> licenses = licenseRepository.findAllLicenses();
            return new ModelAndView("licenses/index")
                    .addObject("licenses", licenses);
        }
    }

    @SecurityAnnotations.RequiresPermission(Permission.MANAGE_LICENSES_V2)
    @PostMapping(value = "/api/licenses", consumes = MediaType.APPLICATION_JSON_VALUE)
    public void uploadJson(@RequestBody @Valid LicenseUploadRequest request, LicenseServerUser user) {
        // Each Base64 string in the request list is passed with the decoder to Lists.map, so the
        // service receives raw bytes rather than text.
        List<byte[]> rawLicenses = Lists.map(request.getList(), Base64Decoder.getInstance());
        // The service's return value is discarded here, and this JSON variant answers with an
        // empty body.
        licenseUploadService.uploadLicenses(rawLicenses, user);
    }

    @SecurityAnnotations.RequiresPermission(Permission.MANAGE_LICENSES_V2)
    @PostMapping(value = "/api/licenses", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ErrorResponse uploadFile(@RequestPart(name = "file", required = false) MultipartFile file, LicenseServerUser user) throws IOException {
        // The part is optional at binding time, so a missing file becomes a readable error object
        // instead of a request failure.
        if (file == null) {
            return new ErrorResponse("License file is required.");
        } else {
            // The single file becomes a one-element list of bytes, and whatever the service
            // returns is wrapped as the response's error text.
            return new ErrorResponse(licenseUploadService.uploadLicenses(Collections.singletonList(file.getBytes()), user));
        }
    }

    @SecurityAnnotations.RequiresPermission(Permission.MANAGE_LICENSES_V2)
    @PostMapping(value = "/api/licenses", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ModelAndView uploadFileRedirect(@RequestPart(name = "file", required = false) MultipartFile file, LicenseServerUser user,
                                           RedirectAttributes attributes) throws IOException {

        // Reuses uploadFile so both multipart paths upload the same way, then hands its error text
        // to the page as a flash attribute.
        ErrorResponse response = uploadFile(file, user);
        attributes.addFlashAttribute("error", response.getError());

        return redirectToLicenses();
    }

    private ModelAndView redirectToLicenses() {
        return redirect("/licenses");
    }

    @SecurityAnnotations.RequiresPermission(Permission.MANAGE_LICENSES_V2)
    @PostMapping("/license/{id}/delete")
    public ModelAndView deleteLicense(@PathVariable("id") long id, LicenseServerUser user,
                                      RedirectAttributes attributes) {

        License license = licenseRepository.findLicense(id);

        // An unknown id only flashes an error; no event is recorded and nothing is dispatched.
        if (license == null) {
            attributes.addFlashAttribute("error", "License does not exist.");
        } else {
            // The event is recorded while the license still exists, and sendIdentify runs only
            // after the deletion.
            eventRepository.recordEvent(EventType.LICENSE_REMOVAL, user, license);
            licenseRepository.deleteLicense(license);
            reportDispatcher.sendIdentify();
            attributes.addFlashAttribute("success", "License removed.");
        }

        return redirectToLicenses();
    }
}
