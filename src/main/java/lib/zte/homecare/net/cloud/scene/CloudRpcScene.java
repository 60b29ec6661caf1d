package lib.zte.homecare.net.cloud.scene;

import java.util.List;

import lib.zte.homecare.entity.scene.SceneMember;
import lib.zte.homecare.net.cloud.CloudCall;

/**
 * Scenes: add, delete, run, list, read one with or without its members, and change.
 */
public interface CloudRpcScene {
    CloudCall add(String name, List<SceneMember> members);

    CloudCall del(String id);

    CloudCall execute(String id);

    CloudCall query();

    CloudCall queryMembers(String sceneId);

    CloudCall set(String id, String name, List<SceneMember> members);

    CloudCall query(String id);
}
