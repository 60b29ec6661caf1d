package lib.zte.homecare.entity.cloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Query parameters of a list call: the fields the caller wants left out of each item.
 */
public class CloudQuery {
    public final String[] excludes;

    public CloudQuery(String... excludes) {
        this.excludes = excludes;
    }

    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        if (excludes != null && excludes.length > 0) {
            params.put("excludes", String.join(",", excludes));
        }
        return params;
    }
}
