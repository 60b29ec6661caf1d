package lib.zte.homecare.entity.scene;

/**
 * One device command inside a scene.
 */
public class SceneMember {
    public String oid;
    public String method;
    public String params;
}
