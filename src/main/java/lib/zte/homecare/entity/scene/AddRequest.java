package lib.zte.homecare.entity.scene;

import java.util.List;

/**
 * Body of a scene add or update: the scene name and its members.
 */
public class AddRequest {
    public String name;
    public List<SceneMember> sceneMembers;

    public void setName(String name) {
        this.name = name;
    }

    public void setSceneMembers(List<SceneMember> sceneMembers) {
        this.sceneMembers = sceneMembers;
    }
}
