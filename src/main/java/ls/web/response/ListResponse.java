package ls.web.response;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ListResponse<T> {

	private final List<T> list;

	public ListResponse(List<T> list) {
		this.list = list;
	}

	public List<T> getList() {
		return list;
	}
}
