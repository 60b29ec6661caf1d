/*
 * Stand-in for the router's NAS service (the router is the NAS box, a device that can't run here):
 * the FttrAgent commands that the app's NAS transfers send to the router stand-in. For each file to
 * upload it hands out an id, a folder on the NAS's share (made in the share's own directory), the
 * Samba address and login, and whether the NAS already holds the file (same name and size in that
 * folder); it records the uploads the app reports as done.
 */
package standin.nas;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.router.RouterStandIn;

public class RouterNasAgent {
    public static final String MEDIA_FOLDER = "Media";
    public static final String THUMBNAIL_FOLDER = "Media/.thumbnails";
    public static final String FILE_FOLDER = "Files";

    public final String nasIp;
    public final String account;
    public final String password;
    public final File shareDir;
    /** Id -> the upload it was given to (FileRealName, folder, and "reported" once the app reports it done). */
    public final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public RouterNasAgent(String nasIp, String account, String password, File shareDir) {
        this.nasIp = nasIp;
        this.account = account;
        this.password = password;
        this.shareDir = shareDir;
    }

    public RouterNasAgent install(RouterStandIn router) {
        router.agents.put("SET_MEDIA_UPLOAD", p -> place(p, "MediaUploadList", "MediaPathInfoList", true));
        router.agents.put("SET_FILE_UPLOAD", p -> place(p, "FileUploadList", "FilePathInfoList", false));
        router.agents.put("SET_UPLOAD_NOTIFY", this::reported);
        return this;
    }

    private JSONObject place(JSONObject parameter, String listName, String replyName, boolean media) throws Exception {
        JSONArray list = parameter.optJSONArray(listName);
        JSONArray out = new JSONArray();
        String folder = media ? MEDIA_FOLDER : FILE_FOLDER;
        new File(shareDir, folder).mkdirs();
        if (media) {
            new File(shareDir, THUMBNAIL_FOLDER).mkdirs();
        }
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String name = item.getString("FileRealName");
            File target = new File(new File(shareDir, folder), name);
            boolean held = target.isFile() && String.valueOf(target.length()).equals(item.optString("FileSize"));
            String id = (media ? "M" : "F") + nextId.getAndIncrement();
            uploads.put(id, new JSONObject().put("FileRealName", name).put("Folder", folder).put("reported", false));
            JSONObject info = new JSONObject();
            info.put("Index", item.getString("Index"));
            info.put(media ? "MediaID" : "FileID", id);
            info.put("NASIP", nasIp);
            info.put("SambaAccount", account);
            info.put("SambaPassword", password);
            info.put(media ? "OriginMediaPath" : "FilePath", folder);
            if (media) {
                info.put("ThumbnailPath", THUMBNAIL_FOLDER);
            }
            info.put("Result", held ? "1" : "0");
            out.put(info);
        }
        return new JSONObject().put(replyName, out);
    }

    private JSONObject reported(JSONObject parameter) throws Exception {
        JSONArray list = parameter.optJSONArray("MediaUploadList");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject upload = uploads.get(list.getJSONObject(i).optString("ID"));
            if (upload != null) {
                upload.put("reported", true);
            }
        }
        return new JSONObject();
    }
}
