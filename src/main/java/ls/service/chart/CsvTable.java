/*
 * Collects cells keyed by row label and token id and renders them as CSV text. The header is the
 * first-column title plus one column per token, followed by rows sorted by label. Columns come
 * from the tokens, not the cells, so a cell for an unknown token is never written and a token with
 * no cells still gets a column.
 */
package ls.service.chart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ls.repository.model.AccessToken;

import org.apache.commons.lang3.StringEscapeUtils;

class CsvTable {
  private final List<CsvCell> cells = new ArrayList<CsvCell>();
  private final String firstColumnTitle;
  private final Collection<AccessToken> tokens;
  private final String suffix;

  CsvTable(String firstColumnTitle, Collection<AccessToken> tokens, String suffix) {
    this.firstColumnTitle = firstColumnTitle;
    this.tokens = tokens;
    this.suffix = suffix;
  }

  /**
   * A later cell with the same row and token replaces the earlier one when rows are grouped.
   */
  public void addCell(String value, String tokenId, String row) {
    cells.add(new CsvCell(value, tokenId, row));
  }

  public String toCsv() {
    return buildCsv();
  }

  private String buildCsv() {
    Map<String, Map<String, String>> rows = groupCells();
    List<String> sortedRowKeys = sortedRowKeys(rows);
    List<TokenColumn> columns = columns();

    StringBuilder sb = new StringBuilder();
    sb.append(firstColumnTitle);
    for (TokenColumn column : columns) {
      // Only header labels are CSV-escaped; row labels and values are written as they are.
      sb.append(",").append(StringEscapeUtils.escapeCsv(column.label + suffix));
    }
    sb.append('\n');
    for (String row : sortedRowKeys) {
      sb.append(row);
      for (TokenColumn column : columns) {
        String value = rows.get(row).get(column.tokenId);
        // Missing cells print as 0.00, even in tables whose values are whole numbers.
        if (value == null) value = "0.00";
        sb.append(",").append(value);
      }
      sb.append('\n');
    }

    return sb.toString();
  }

  private List<String> sortedRowKeys(Map<String, Map<String, String>> rows) {
    ArrayList<String> keys = new ArrayList<String>(rows.keySet());
    // Row labels sort as strings, which matches time order for the zero-padded date formats
    // produced by the base class.
    Collections.sort(keys);
    return keys;
  }

  private List<TokenColumn> columns() {
    // The set drops tokens with equal ids. Sorting then orders regular columns by id string and
    // puts the total column last, so ids 10 and 9 with total 3 give 10, 9, Total.
    Set<TokenColumn> columns = new HashSet<TokenColumn>();
    for (AccessToken token : tokens) {
      columns.add(new TokenColumn(String.valueOf(token.getId()), token.getName(), token.getGroup().isTotalToken()));
    }
    ArrayList<TokenColumn> columnList = new ArrayList<TokenColumn>(columns);
    Collections.sort(columnList);
    return columnList;
  }

  private Map<String, Map<String, String>> groupCells() {
    Map<String, Map<String, String>> rows = new HashMap<String, Map<String, String>>();
    for (CsvCell cell : cells) {
      Map<String, String> columns = rows.get(cell.row);
      if (columns == null) {
        columns = new HashMap<String, String>();
        rows.put(cell.row, columns);
      }
      columns.put(cell.tokenId, cell.value);
    }
    return rows;
  }
}
