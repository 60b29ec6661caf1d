package lib.zte.homecare.entity.emc;

import java.util.List;

/**
 * A page of event messages from the message centre.
 */
public class EventListMessages {
    public int total;
    public List<EventMessage> list;

    public static class EventMessage {
        public String emid;
        public String oid;
        public int cate;
        public int action;
        public long ctime;
        public boolean read;
        public String title;
        public String content;
    }
}
