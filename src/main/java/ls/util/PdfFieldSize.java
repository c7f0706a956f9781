/*
 * Holds a form field's width and font size for text-fit calculations.
 */
package ls.util;

class PdfFieldSize {

  final double width;
  final double height;

  PdfFieldSize(double width, double height) {
    this.width = width;
    this.height = height;
  }
}
