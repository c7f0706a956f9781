/*
 * Produces a PDF report as a byte array by passing the request parameters and the
 * ActivationManager to RoiPdfGenerator and flattening its output into memory.
 */
package ls.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ls.support.ActivationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PdfGenerator {

    static final Logger log = LoggerFactory.getLogger(PdfGenerator.class);

    static final String templatePath = "templates/JR_ROI_template_v12.pdf";
    static final String fontPath = "templates/fonts/OpenSans-Light.ttf";
    private final ActivationManager activationManager;

    static final List<String> footerTexts = Arrays.asList(
            "or email us at"
            , "Customized for developers at"
    );

    public PdfGenerator(ActivationManager activationManager) {
        this.activationManager = activationManager;
    }

    public byte[] generate(Map<String, String> parameters) {
        try {
            // Declared outside the inner try so the finally block can close it; it stays null if
            // construction fails, leaving nothing to close.
            RoiPdfGenerator pdf = null;
            try {
                pdf = new RoiPdfGenerator(parameters, activationManager);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                pdf.flattenAndSave(baos);
                return baos.toByteArray();
            } finally {
                if (pdf != null) {
                    pdf.close();
                }
            }
        } catch (Exception e) {
            // Any failure, whether in construction, saving or closing, surfaces as
            // PdfGenerationException with the cause attached.
            throw new PdfGenerationException("Exception occur while pdf generation", e);
        }
    }
}
