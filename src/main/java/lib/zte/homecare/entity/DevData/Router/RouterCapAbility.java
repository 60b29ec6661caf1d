package lib.zte.homecare.entity.DevData.Router;

import java.io.Serializable;
import java.util.List;

/**
 * Functions a router model offers, from /api/ability/{org}/{aspect}/5.
 */
public class RouterCapAbility implements Serializable {
    public String type;
    public List<String> abilities;
}
