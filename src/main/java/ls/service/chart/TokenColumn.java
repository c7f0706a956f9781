/*
 * Describes one CSV column for a token. It is labelled with the token name, or "Total" for a total
 * token. Columns are ordered by id string, with the total column after all others.
 */
package ls.service.chart;

import javax.annotation.Nonnull;

class TokenColumn implements Comparable {
  final String tokenId;
  final String label;
  final boolean total;

  TokenColumn(final String tokenId, final String name, final boolean total) {
    this.tokenId = tokenId;
    this.label = total ? "Total" : name;
    this.total = total;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final TokenColumn that = (TokenColumn) o;
    // Equality looks at the token id alone, so two columns with the same id count as one in the
    // column set.
    return tokenId.equals(that.tokenId);
  }

  @Override
  public int hashCode() {
    int result = tokenId.hashCode();
    result = 31 * result + label.hashCode();
    result = 31 * result + (total ? 1 : 0);
    return result;
  }

  public int compareColumns(@Nonnull final TokenColumn o) {
    // A regular column "12" sorts before a total column "3". Two regular columns compare as
    // strings, so "10" comes before "9".
    if (total == o.total) { // columns are ordered by id, but the total column is always last
      return tokenId.compareTo(o.tokenId);
    }
    else {
      return o.total ? -1 : 1;
    }
  }

  @Override
  public int compareTo(@Nonnull final Object o) {
    return compareColumns((TokenColumn) o);
  }
}
