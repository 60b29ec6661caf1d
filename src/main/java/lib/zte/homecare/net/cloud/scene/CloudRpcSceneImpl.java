/*
 * Builds Retrofit calls for scene operations and wraps each one in a CloudCall. The operations are
 * create, update, delete, execute, list all, fetch one, and list a scene's members. Each of the
 * seven operations lazily creates its own service interface from the shared Retrofit instance and
 * caches it in a field. Create and update both send an AddRequest holding the name and the member
 * list; update additionally passes the scene id as a separate argument. Headers come from
 * CloudRpcBuilder.createHeader() on every request.
 */
package lib.zte.homecare.net.cloud.scene;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

import lib.zte.homecare.entity.scene.AddRequest;
import lib.zte.homecare.entity.scene.SceneMember;
import lib.zte.homecare.net.cloud.CloudCall;
import lib.zte.homecare.net.cloud.CloudCallImpl;
import lib.zte.homecare.net.cloud.CloudRpcBuilder;

import retrofit2.Call;
import retrofit2.Retrofit;

public class CloudRpcSceneImpl implements CloudRpcScene {
    public static final String TAG = "CloudRpcScene";

    public Retrofit retrofit;
    public AddService addService;
    public UpdateSceneService updateService;
    public QueryMembersService queryMembersService;
    public QueryScenesService queryScenesService;
    public DeleteSceneService deleteService;
    public QuerySceneService querySceneService;
    public ExecuteService executeService;

    /**
     * Only stores the Retrofit instance; no service is created until its operation is first
     * called.
     */
    public CloudRpcSceneImpl(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    @Override
    public CloudCall add(@NonNull String name, @NonNull List<SceneMember> members) {
        if (addService == null) addService = retrofit.create(AddService.class);
        // A new AddRequest is built for each call, so no request state is shared between calls.
        AddRequest request = new AddRequest();
        request.setName(name);
        request.setSceneMembers(members);
        Call<JsonObject> call = addService.makeCall(CloudRpcBuilder.createHeader().toMap(), request);
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall del(@NonNull String id) {
        if (deleteService == null) deleteService = retrofit.create(DeleteSceneService.class);
        Call<JsonObject> call = deleteService.makeCall(id, CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall execute(@NonNull String id) {
        // Executing a scene goes through its own service rather than the update path; only the id
        // and the headers are sent.
        if (executeService == null) executeService = retrofit.create(ExecuteService.class);
        Call<JsonObject> call = executeService.makeCall(id, CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }

    /**
     * query() with no argument lists all scenes, while query(id) fetches one scene through a
     * separate service and field.
     */
    @Override
    public CloudCall query() {
        if (queryScenesService == null) queryScenesService = retrofit.create(QueryScenesService.class);
        Call<JsonObject> call = queryScenesService.queryScenes(CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall queryMembers(@NonNull String sceneId) {
        // Member listing is keyed by sceneId alone and has no request body.
        if (queryMembersService == null) queryMembersService = retrofit.create(QueryMembersService.class);
        Call<JsonObject> call = queryMembersService.makeCall(sceneId, CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall set(@NonNull String id, @NonNull String name, @NonNull List<SceneMember> members) {
        if (updateService == null) updateService = retrofit.create(UpdateSceneService.class);
        // Builds the same AddRequest shape as add; the scene id is passed to updateScene
        // separately, as its first argument.
        AddRequest request = new AddRequest();
        request.setName(name);
        request.setSceneMembers(members);
        Call<JsonObject> call = updateService.updateScene(id, CloudRpcBuilder.createHeader().toMap(), request);
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall query(@NonNull String id) {
        if (querySceneService == null) querySceneService = retrofit.create(QuerySceneService.class);
        Call<JsonObject> call = querySceneService.makeCall(id, CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }
}
