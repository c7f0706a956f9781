/*
 * Maps each query row to a pair of its "email" and "role" columns, in that order, with mapRow
 * delegating to toPair, which reads both columns by label.
 */
package ls;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.RowMapper;

class EmailRoleRowMapper implements RowMapper<Pair<String, String>>
{
  final PasswordResetter pr;

  EmailRoleRowMapper(PasswordResetter pr)
  {
    this.pr = pr;
  }

  public Pair<String, String> toPair(ResultSet rs, int rowNum) throws SQLException
  {
    return Pair.of(rs.getString("email"), rs.getString("role"));
  }

  @Override
  public Pair<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException
  {
    return toPair(rs, rowNum);
  }
}
