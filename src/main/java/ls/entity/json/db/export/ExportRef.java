/*
 * Jackson writes this as an object with a single "$ref" key, whose text comes from formatting
 * pattern with id; "t-%d" and 7 give "t-7".
 */
package ls.entity.json.db.export;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ExportRef {
	@JsonProperty("$ref")
	public final String ref;

	public ExportRef(String pattern, long id) {
		ref = String.format(pattern, id);
	}
}
