package ls.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Lists {

  /**
   * Creates a new List with the same number of elements as collection, transformed by function.
   *
   * @param collection to transform
   * @param function used to transform
   * @return transformed list with same number of elements
   */
  public static <IN, OUT> List<OUT> map(Collection<IN> collection, Transformer<IN, OUT> function) {
    // The result is always a new mutable list in the collection's iteration order. An empty input
    // gives an empty list, and nulls returned by the function are kept.
    List<OUT> results = new ArrayList<>();
    for (IN element : collection) {
      results.add(function.apply(element));
    }
    return results;
  }
}
