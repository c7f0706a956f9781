package ls.service.chart;

class CsvCell {
  final String value;
  final String tokenId;
  final String row;

  CsvCell(final String value, final String tokenId, final String row) {
    this.value = value;
    this.tokenId = tokenId;
    this.row = row;
  }
}
