/*
 * Builds Retrofit calls for linkage operations and wraps each one in a CloudCall. The operations
 * are add, update, delete, fetch one, list with exclusions, and query records for a set of lock
 * MACs. Each operation lazily creates its own service interface from the shared Retrofit instance
 * and caches it in a field for reuse. Headers come from CloudRpcBuilder.createHeader() on every
 * request.
 */
package lib.zte.homecare.net.cloud.locklink;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.List;

import lib.zte.homecare.entity.cloud.CloudQuery;
import lib.zte.homecare.entity.linkage.Linkage;
import lib.zte.homecare.net.cloud.CloudCall;
import lib.zte.homecare.net.cloud.CloudCallImpl;
import lib.zte.homecare.net.cloud.CloudRpcBuilder;

import retrofit2.Call;
import retrofit2.Retrofit;

public class CloudRpcLinkageImpl implements CloudRpcLinkage {
    public static final String TAG = "CloudRpcLinkage";

    public Retrofit retrofit;
    public AddLinkageService addService;
    public QueryRecordService queryRecordService;
    public DeleteLinkageService deleteService;
    public SetLinkageService setService;
    public QueryLinkagesService queryService;
    public GetLinkageService getService;

    /**
     * Services are not created here, so building this object does no Retrofit work until an
     * operation is called.
     */
    public CloudRpcLinkageImpl(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    @Override
    public CloudCall add(@NonNull Linkage linkage) {
        if(addService == null) addService = retrofit.create(AddLinkageService.class);
        Call<JsonObject> call = addService.addLinkage(CloudRpcBuilder.createHeader().toMap(), linkage);
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall del(@NonNull String id) {
        if(deleteService == null) deleteService = retrofit.create(DeleteLinkageService.class);
        Call<JsonObject> call = deleteService.makeCall(id, CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall set(@NonNull String id, @NonNull Linkage linkage) {
        // The id and the Linkage body travel separately: the id is setLinkage's first argument and
        // the Linkage is serialized as the body.
        if(setService == null) setService = retrofit.create(SetLinkageService.class);
        Call<JsonObject> call = setService.setLinkage(id, CloudRpcBuilder.createHeader().toMap(), linkage);
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall query(String... excludes) {
        if(queryService == null) queryService = retrofit.create(QueryLinkagesService.class);
        // The excludes varargs go to CloudQuery, and its getParams() result supplies the query
        // parameters; calling query() with no arguments passes an empty array.
        Call<JsonObject> call = queryService.queryLinkages(CloudRpcBuilder.createHeader().toMap(),
                new CloudQuery(excludes).getParams());
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall get(@Nullable String id) {
        if(getService == null) getService = retrofit.create(GetLinkageService.class);
        // The id is marked Nullable and is passed to the service unchanged, with no check made
        // here.
        Call<JsonObject> call = getService.makeCall(id,CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall queryRecord(@NonNull List<String> linkageLockMacs) {
        if (queryRecordService == null) queryRecordService = retrofit.create(QueryRecordService.class);
        // Joins the MACs with commas and then trims the trailing comma; for example, ["A1", "B2"]
        // builds "A1,B2," and then becomes "A1,B2".
        String keys = "";
        for(String lockMac : linkageLockMacs){
            keys += (lockMac + ",");
        }
        // The length check stops substring from running on an empty string, where length - 1 would
        // be -1 and throw; an empty list therefore sends an empty keys value.
        if(keys.length() > 0) keys = keys.substring(0, keys.length() - 1);
        Call<JsonObject> call = queryRecordService.queryRecord(CloudRpcBuilder.createHeader().toMap(), keys);
        return new CloudCallImpl(call);
    }
}
