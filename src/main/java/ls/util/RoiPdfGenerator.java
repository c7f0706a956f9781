/*
 * Builds an ROI report by filling a PDF form template from the classpath. The constructor loads
 * the template and a Type 0 font into one document, then maps each form field to a ReportField.
 * Footer fields are skipped, and any unknown field name aborts the build. The company name field
 * is switched to the loaded font, and its size is kept for fitting text. Every mapped field is
 * then filled from the request parameters. The caller must then call flattenAndSave to write the
 * result, and close to release the document.
 */
package ls.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import ls.entity.JRebelPrice;
import ls.support.ActivationManager;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;

class RoiPdfGenerator {

  /**
   * The enum map iterates in ReportField declaration order, so fields are filled in that order
   * whatever order the template lists them in.
   */
  private final EnumMap<ReportField, PDField> fields = new EnumMap<>(ReportField.class);
  private final PDDocument document;
  private final PDFont font;
  private final PdfFieldSize fieldSize;
  private final ActivationManager activationManager;

  /**
   * The whole report is built here: the template must already be loaded before the font can be
   * embedded into it, and the field map must be complete before fillFields runs. A missing
   * resource, an unknown field or a missing parameter throws, so no half-built generator is
   * returned.
   */
  RoiPdfGenerator(Map<String, String> params, ActivationManager activationManager) {
    this.activationManager = activationManager;
    this.document = loadTemplate();
    PDDocumentCatalog catalog = document.getDocumentCatalog();
    PDAcroForm acroForm = catalog.getAcroForm();

    this.font = loadFont(document);

    List<PDField> acroFields = acroForm.getFields();
    List<String> unexpected = new ArrayList<>();
    PdfFieldSize nameSize = null;
    for (PDField field : acroFields) {
      String fieldName = field.getFullyQualifiedName();
      // Footer fields are left alone: they are neither filled nor counted as unexpected.
      if (PdfGenerator.footerTexts.contains(fieldName)) {
        continue;
      }
      // A null result means the template has a field this code does not know about.
      ReportField reportField = ReportField.fromPdfName(fieldName);
      if (reportField != null) {
        fields.put(reportField, field);
        if (reportField == ReportField.COMPANY_NAME) {
          // Assumes the company name field is a text field. Its size is needed later when
          // buildCompanyName checks whether the line fits.
          nameSize = prepareCompanyNameField(acroForm, (PDTextField) field);
        }
      }
      else {
        unexpected.add(fieldName);
      }
    }
    // Stays null if the template has no company name field. In that case buildCompanyName is never
    // called, because it is reached only through that field.
    fieldSize = nameSize;
    // Unknown fields are collected first and reported together in one exception, not one at a
    // time.
    if (!unexpected.isEmpty()) {
      throw new PdfGenerationException("Unexpected fields found in pdf:" + unexpected);
    }
    fillFields(params);
  }

  /**
   * Rewrites the field's default appearance to use the embedded font, and returns the field width
   * and the original font size.
   */
  private PdfFieldSize prepareCompanyNameField(PDAcroForm acroForm, PDTextField field) {
    PDAnnotationWidget widget = field.getWidgets().get(0);
    PDRectangle rectangle = widget.getRectangle();
    double fieldWidth = rectangle.getWidth();
    String currentAppearance = field.getDefaultAppearance();
    // A default appearance string has the form "/Helv 12 Tf 0 g". The first token is the font
    // resource name with a leading slash, and the second is the font size.
    String[] split = currentAppearance.split(" ");
    // The slash is stripped before the token becomes a PDF name. For "/Helv" that gives Helv.
    COSName name = COSName.getPDFName(split[0].substring(1));
    double fontHeight = Double.parseDouble(split[1]);
    PDResources resources = acroForm.getDefaultResources();
    // Adding the font to the form's default resources returns the resource name it was registered
    // under. The appearance string is then pointed at that name.
    COSName added = resources.add(font);
    acroForm.setDefaultResources(resources);
    // set new font
    String newAppearance = currentAppearance.replace(name.getName(), added.getName());
    field.setDefaultAppearance(newAppearance);
    return new PdfFieldSize(fieldWidth, fontHeight);
  }

  @SneakyThrows
  private PDDocument loadTemplate() {
    ClassLoader loader = PdfGenerator.class.getClassLoader();
    // The template is read through PdfGenerator's class loader, so the path is relative to the
    // classpath root.
    InputStream stream = loader.getResourceAsStream(PdfGenerator.templatePath);
    if (stream == null) {
      throw new PdfGenerationException("Template pdf could not be found in expected path: " + PdfGenerator.templatePath);
    }
    try {
      return PDDocument.load(stream);
    }
    finally {
      // The stream is closed even when parsing fails. An IOException from load escapes unchecked
      // because of SneakyThrows.
      IOUtils.closeQuietly(stream);
    }
  }

  @SneakyThrows
  private PDType0Font loadFont(PDDocument document) {
    ClassLoader loader = PdfGenerator.class.getClassLoader();
    InputStream stream = loader.getResourceAsStream(PdfGenerator.fontPath);
    if (stream == null) {
      throw new PdfGenerationException("Fonts file for pdf could not be found in expected path: " + PdfGenerator.fontPath);
    }
    try {
      // The false argument embeds the whole font instead of a subset.
      return PDType0Font.load(document, stream, false);
    }
    finally {
      IOUtils.closeQuietly(stream);
    }
  }

  @SneakyThrows
  private void fillFields(Map<String, String> params) {
    // Each mapped field is treated as variable text. Setting its value also regenerates its
    // appearance with the field's current default appearance, which for the company name is the
    // replaced font.
    for (Map.Entry<ReportField, PDField> entry : fields.entrySet()) {
      PDVariableText text = (PDVariableText) entry.getValue();
      String value = formatValue(entry.getKey(), params);
      text.setValue(value);
    }
  }

  @Nonnull
  private String formatValue(ReportField field, Map<String, String> params) {
    // Each case reads its value under the field's paramName, except the company name, which comes
    // from activation data, and the currency, which comes from the "currency" parameter.
    switch (field) {
      case COMPANY_NAME:
        return buildCompanyName();
      case NUMBER_OF_DEVELOPERS_WITHOUT_JREBEL:
      case NUMBER_OF_EXTRA_DEVELOPERS_WITHOUT_JREBEL:
        String devs = requireValue(field.paramName, params);
        // Only the exact string "1" is singular. For example "1" gives "1 developer", and "12" or
        // "1.0" gives "12 developers" or "1.0 developers".
        if ("1".equals(devs)) {
          return devs + " developer";
        }
        return devs + " developers";
      case EFFICIENCY:
        // For example "35" becomes "35%".
        return requireValue(field.paramName, params) + '%';
      case COST_OF_EXTRA_DEVELOPERS_WITHOUT_JREBEL:
      case JREBEL_TEAM_PRICE:
      case ANNUAL_DEVELOPER_SALARY:
        // The currency parameter must be a JRebelPrice constant name. An unknown name makes
        // valueOf throw IllegalArgumentException, and a missing one throws PdfGenerationException.
        JRebelPrice currency = JRebelPrice.valueOf(requireValue("currency", params));
        String value = requireValue(field.paramName, params);
        return currency.currencySign() + value;
      case SAVED_PER_YEAR:
        JRebelPrice currency2 = JRebelPrice.valueOf(requireValue("currency", params));
        String value2 = requireValue(field.paramName, params);
        // The same as the price fields, with " per year" appended to the signed amount.
        return currency2.currencySign() + value2 + " per year";
      case REDEPLOY_MINUTES:
        return requireValue(field.paramName, params) + " minutes";
      case JREBEL_INVESTEMENT_PAY_OFF_DAYS:
        // The same singular rule as developers: "1" gives "1 day", and any other value gives the
        // plural form.
        String days = requireValue(field.paramName, params);
        if ("1".equals(days)) {
          return days + " day";
        }
        return days + " days";
      default:
        // Any other field is printed exactly as given.
        return requireValue(field.paramName, params);
    }
  }

  @Nonnull
  private String requireValue(String key, Map<String, String> params) {
    String value = params.get(key);
    // Both a missing key and an empty value stop the whole report. Whitespace-only values pass.
    if (StringUtils.isEmpty(value)) {
      throw new PdfGenerationException("No value was found for the required field: " + key);
    }
    return value;
  }

  /**
   * Returns a company line only if the name can be encoded by the font and fits the field on one
   * line. Otherwise it returns an empty string, so the field is left blank instead of failing the
   * report.
   */
  @Nonnull
  private String buildCompanyName() {
    String companyName = activationManager.getActivationData().getCompany();
    if (StringUtils.isBlank(companyName)) {
      PdfGenerator.log.warn("Company name is empty: '{}'", companyName);
      return "";
    }
    try {
      //Will throw IllegalArgumentException if company name contains invalid characters
      font.encode(companyName);
      String completeCompanyLine = "Customized for developers at " + companyName;
      // Font widths are in thousandths of an em, so dividing by 1000 and multiplying by the font
      // size gives the width in PDF points. For example, a string 20000 units wide at size 12 is
      // 240 points.
      double size = font.getStringWidth(completeCompanyLine) / 1000.0 * fieldSize.height;
      // The line is used only if it is narrower than the field. With a 300-point field, the
      // 240-point line above fits.
      if (size < fieldSize.width) {
        return completeCompanyLine;
      }
      return "";
    }
    catch (Exception e) {
      PdfGenerator.log.warn("Can not print company name '{}' to pdf, skip", companyName, e);
      return "";
    }
  }

  @SneakyThrows
  void flattenAndSave(OutputStream outputStream) {
    PDDocumentCatalog catalog = document.getDocumentCatalog();
    PDAcroForm acroForm = catalog.getAcroForm();
    // Flattening turns the filled fields into fixed page content, so the values can no longer be
    // edited in the saved PDF.
    acroForm.flatten();
    document.save(outputStream);
  }

  public void close() {
    // Releases the loaded document. Call it after saving, even when saving fails.
    IOUtils.closeQuietly(document);
  }
}
