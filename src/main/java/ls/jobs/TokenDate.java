/*
 * Immutable pair of a token id and a date, built for each row by TokenDateRowMapper.
 */
package ls.jobs;

import java.util.Date;

final class TokenDate {

	final long tokenId;

	final Date forDate;

	TokenDate(final long tokenId, final Date forDate) {
		this.tokenId = tokenId;
		this.forDate = forDate;
	}
}
