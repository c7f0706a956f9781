/*
 * Immutable holder for one chart area: an id, the total time saved, an interval and its series
 * data.
 */
package ls.entity.chart;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.List;

public class ChartAreaInfo {

    public final String id;
    public final long totalTimeSaved;
    public final int interval;
    public final List<ObjectNode> seriesData;

    public ChartAreaInfo(String id, long totalTimeSaved, int interval, ObjectNode node) {
        this.id = id;
        this.totalTimeSaved = totalTimeSaved;
        this.interval = interval;
        // singletonList is fixed-size, so seriesData holds just the given node and rejects add or
        // remove.
        this.seriesData = Collections.singletonList(node);
    }

}
