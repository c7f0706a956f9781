/*
 * Turns each result row's token_id and for_date columns into a TokenDate. Checked SQL exceptions
 * are rethrown unchanged through Lombok's sneakyThrow, so mapRow needs no throws clause; the
 * stored job reference is not read here.
 */
package ls.jobs;

import java.sql.Date;
import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class TokenDateRowMapper implements RowMapper<TokenDate> {

	final RedeploysSamplerJob job;

	TokenDateRowMapper(RedeploysSamplerJob job) {
		this.job = job;
	}

	@Override
	public TokenDate mapRow(final ResultSet resultSet, final int i) {
		try {
			final long tokenId = resultSet.getLong("token_id");
			final Date forDate = resultSet.getDate("for_date");
			return new TokenDate(tokenId, forDate);
		} catch (final Throwable $ex) {
			throw lombok.Lombok.sneakyThrow($ex);
		}
	}
}
