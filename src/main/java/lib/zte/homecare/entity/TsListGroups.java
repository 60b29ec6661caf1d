package lib.zte.homecare.entity;

import java.util.List;

/**
 * Cloud-recording segments of a camera: groups of transport-stream pieces with their time spans.
 */
public class TsListGroups {
    public int total;
    public List<TsGroup> tsgroups;

    public static class TsGroup {
        public String stream;
        public long startts;
        public long endts;
        public String url;
    }
}
