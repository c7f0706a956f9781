/*
 * Time window for a sampling run, or a marker telling the sampler to skip its next run. The public
 * constructor builds a window with skip false; skipNextSampling is the only way to get skip true,
 * and it leaves both dates null.
 */
package ls.entity;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class SamplerTimeWindowDto {

    public final boolean skip;
    public final Date start;
    public final Date end;

    private SamplerTimeWindowDto(boolean skip, Date start, Date end) {
        this.skip = skip;
        this.start = start;
        this.end = end;
    }

    public SamplerTimeWindowDto(Date start, Date end) {
        this(false, start, end);
    }

    public static SamplerTimeWindowDto skipNextSampling() {
        return new SamplerTimeWindowDto(true, null, null);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("skip", skip)
            .append("start", start)
            .append("end", end)
            .toString();
    }
}
