/*
 * Exposes one SMB disk share to React Native JavaScript: connecting, listing, creating, renaming
 * and deleting entries, and copying files between the share and local storage. connectSmb builds
 * the chain connection, session, share and stores each link in a field; most other operations read
 * the share field, and closeConnect tears the chain down from the inside out. Most calls queue a
 * task on a three-thread pool that initialize creates and onCatalystInstanceDestroy shuts down, so
 * initialize must run before them; downloads and uploads start their own threads instead. Results
 * reach JavaScript through the Promise argument, usually false on failure, and transfers also emit
 * throttled "download" and "upload" progress events.
 */
package cn.com.talletia.rn.bridge.rnmodel;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.StandardCharsets;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;
import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.util.FileOpen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one open share at a time: connectSmb closes whatever chain is stored before
 * building a new one, and every operation works on whichever share is stored when its task runs.
 */
public class SmbUtilsModule extends ReactContextBaseJavaModule {
    private static final String TAG = "SmbUtilsModule";
    /**
     * connection, session and share are set in that order by connectSmb, each derived from the one
     * before, and are written and read from pool threads and transfer threads alike.
     */
    private Connection connection;
    private Session session;
    private DiskShare share;
    /**
     * Name of the share opened by the last connectSmb that got past getShare; closeConnect leaves
     * it in place, so isFolderConnectedSmb also checks isConnected before comparing it.
     */
    private String smbShareFileName;
    private ExecutorService executorService;
    /**
     * Pool size: up to three queued operations run at once and the rest wait in the pool's queue;
     * the transfer methods do not use this pool.
     */
    private static final int SAMBA_THREAD = 3;
    /**
     * Same context handed to the superclass, kept for emitting progress events and for the content
     * resolver in uploadFileSmbWithUri.
     */
    private ReactContext mContext;
    /**
     * Wall-clock millis of the last emitted progress event, shared by all transfers, so concurrent
     * downloads and uploads throttle each other. It starts at 0, so the first event always passes
     * the 500 ms check.
     */
    private long currented;

    @NonNull
    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "SmbUtilsModule";
    }

    public SmbUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }


    /**
     * Builds a new SMBClient on every call, with 120 s read, write and transact timeouts and a 180
     * s socket timeout; only the Connection is kept. The checked IOException is wrapped in
     * RuntimeException, whose message is the cause's toString, and connectSmb's catch turns it
     * into a rejection.
     */
    public Connection connectionSmb(String hostname) {

        SmbConfig config = SmbConfig.builder()
                .withTimeout(120, TimeUnit.SECONDS) // Read, write and transact timeout
                .withSoTimeout(180, TimeUnit.SECONDS) // Socket timeout
                .build();
        SMBClient client = new SMBClient(config);
        try {
            return client.connect(hostname);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * The domain is passed as null; a null password throws NullPointerException at toCharArray,
     * and a refused login surfaces as an exception from authenticate, both caught by connectSmb.
     */
    public Session getSession(Connection connection, String username, String password) {
        AuthenticationContext ac = new AuthenticationContext(username, password.toCharArray(), null);
        return connection.authenticate(ac);
    }

    /**
     * The cast assumes a disk share; any other kind of share makes it throw ClassCastException,
     * which connectSmb's catch also reports.
     */
    public DiskShare getShare(Session session, String shareName) {
        return (DiskShare) session.connectShare(shareName);
    }

    /**
     * True only when both the transport connection and the share's tree connect are live; the
     * session is not checked on its own.
     */
    private boolean isConnected() {
        if (connection != null && connection.isConnected()) {
            if (share != null && share.isConnected()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Walks the tree depth first: each folder entry gets a children array filled by the recursive
     * call before the entry is appended, so the result nests like the share. Example: path "docs"
     * with "a.txt" and folder "img" holding "x.png" yields a.txt (type document, path docs/a.txt)
     * and img (type folder) whose children hold x.png (type picture, path docs/img/x.png). An
     * empty path gives paths with a leading separator, such as "/a.txt".
     */
    public void listAll(DiskShare share, String path, JSONArray listsJSONArray)  throws JSONException
    {
        Log.d(TAG,"listAll");

        for (FileIdBothDirectoryInformation f : share.list(path)) {
            String fileName = f.getFileName();
            // Skipping these is required: recursing into "." would list the same folder again
            // without end, and ".." would climb back up.
            if (".".equals(fileName) || "..".equals(fileName)) {
                continue;
            }
            JSONObject fileEntry = new JSONObject();
            fileEntry.put("name",fileName);
            fileEntry.put("path",path + File.separator + fileName);
            fileEntry.put("size",f.getEndOfFile());
            // FileTime values are converted to milliseconds since the Unix epoch, the unit
            // JavaScript Date uses.
            fileEntry.put("createTime",f.getCreationTime().toEpochMillis());
            fileEntry.put("updateTime",f.getLastWriteTime().toEpochMillis());
            // The directory attribute bit alone decides between a folder with recursed children
            // and a file classified by its name's suffix.
            if (EnumWithValue.EnumUtils.isSet(f.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                JSONArray children = new JSONArray();
                fileEntry.put("type","folder");
                listAll(share, path + File.separator + fileName, children);
                fileEntry.put("children",children);
            } else {
                String fileType = classifyFile(fileName);
                fileEntry.put("type",fileType);
            }

            listsJSONArray.put(fileEntry);
        }
    }

    /**
     * Resolves with the whole tree as one JSON string, not a native array. It resolves false when
     * not connected or when listing or JSON building fails.
     */
    @ReactMethod
    public void listAllDescendants(String path, Promise promise) {
        // Runs on the pool; the whole tree is built in memory and logged in full before resolving.
        executorService.execute(() -> {
            Log.d(TAG, "listAllDescendants: path = " + path + "; " + share);
            if (!isConnected()) {
                Log.e(TAG, "listAllDescendants not isConnected");
                promise.resolve(false);
                return;
            }
            try {
                JSONArray descendants = new JSONArray();
                listAll(share, path, descendants);
                String jsonString = descendants.toString();
                Log.d(TAG, "All descendants: " + jsonString);
                promise.resolve(jsonString);
            } catch (JSONException | SMBRuntimeException e) {
                Log.e(TAG, "Error converting descendants to JSON" + e);
                promise.resolve(false);
            }
        });
    }

    @ReactMethod
    public void closeSmb(Promise promise) {
        // Runs on the pool like other operations, so it may overlap with up to two others already
        // running against the same fields.
        executorService.execute(() -> {
            boolean res = closeConnect();
            Log.d(TAG, "closeSmb: " + res);
            promise.resolve(res);
        });
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Closes the chain on the calling thread, then shutdown lets queued tasks still run but
        // accepts no new ones; tasks that run afterwards find the share field null.
        super.onCatalystInstanceDestroy();
        closeConnect();
        executorService.shutdown();
    }

    @Override
    public void initialize() {
        super.initialize();
        // The pool is created here, not in the constructor, and is recreated on each initialize.
        executorService = Executors.newFixedThreadPool(SAMBA_THREAD);
    }

    @ReactMethod
    public void connectSmb(String smbServer, String smbUser, String smbPwd, String shareName, Promise promise) {
        // Logged on the calling thread so its id can be compared with the pool thread id logged
        // inside the task.
        Log.d(TAG, "connectSmb threadId=" + Thread.currentThread().getId() + ", main threadId:" +Thread.currentThread().toString());
        executorService.execute(() -> {
            Log.d(TAG, "connectSmb: " + smbServer + ";SMB_USER:" + smbUser + "; SMB_SHARE_NAME:" +shareName);
            Log.d(TAG, "connectSmb executorService threadId=" + Thread.currentThread().getId());
            try {
                // The close result is ignored; any field whose close failed is overwritten by the
                // steps that follow.
                closeConnect();
                connection = connectionSmb(smbServer);
                session = getSession(connection, smbUser, smbPwd);
                share = getShare(session, shareName);
                // Recorded only after getShare returns, so a failed share open keeps the previous
                // name.
                smbShareFileName = shareName;
                // List the content of the share root, re-decoding names as UTF-8
                List<String> fileListStr = new ArrayList<>();
                for (FileIdBothDirectoryInformation f : share.list("")) {
                    // Takes each character as one ISO-8859-1 byte and decodes the bytes as UTF-8.
                    // Example: the two characters U+00C3 U+00A9 become bytes C3 A9, which decode
                    // to "é"; characters above U+00FF are replaced by '?' in getBytes. The "." and
                    // ".." entries are kept, and only this method re-decodes names.
                    String Utf8String = new String(f.getFileName().getBytes("ISO-8859-1"), "UTF-8");
                    fileListStr.add(Utf8String);
                }
                Log.d(TAG, "connectSmb: FileName list = " + fileListStr);
                promise.resolve(Arguments.makeNativeArray(fileListStr));

            } catch (Exception e) {
                Log.d(TAG, "connectSmb: Exception = " + e);
                // For errors from connectionSmb the message is the wrapped cause's toString, such
                // as "java.net.ConnectException: ...".
                promise.reject(e.getMessage());
            }


        });
    }

    @ReactMethod
    public void infoListSmb(String folder, Promise promise) {
        executorService.execute(() -> {
            Log.d(TAG, "infoListSmb: " + folder + "; " + share);
            // Resolves false when either the connection or the share is down, before touching the
            // share.
            boolean connectedSmb = isConnected();
            if (!connectedSmb) {
                Log.e(TAG, "infoListSmb not isConnected");
                promise.resolve(false);
                return;
            }
            List<String> jsonArray = new ArrayList<>();
            List<FileIdBothDirectoryInformation> fileList;
            try {
                // A listing failure, such as a missing folder, resolves false rather than
                // rejecting.
                fileList = share.list(folder);
            } catch (SMBRuntimeException e) {
                Log.e(TAG, "infoListSmb: Exception = " + e);
                promise.resolve(false);
                return;
            }
            for (FileIdBothDirectoryInformation f : fileList) {
                String fileName = f.getFileName();
                // Example: folder "docs" and entry "a.mp3" give path "docs/a.mp3", type "audio";
                // folder "" gives "/a.mp3".
                if (!TextUtils.isEmpty(fileName) && !fileName.equals(".") && !fileName.equals("..")) {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        if (EnumWithValue.EnumUtils.isSet(f.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                            jsonObj.put("type", "folder");
                        } else {
                            String fileType = classifyFile(f.getFileName());
                            jsonObj.put("type", fileType);
                        }
                        jsonObj.put("name", f.getFileName());
                        jsonObj.put("path", folder + File.separator + f.getFileName());
                        jsonObj.put("size", f.getEndOfFile());
                        jsonObj.put("createTime", f.getCreationTime().toEpochMillis());
                        jsonObj.put("updateTime", f.getLastWriteTime().toEpochMillis());
                        String jsonString = jsonObj.toString();
                        Log.d(TAG, "jsonString : " + jsonString);
                        jsonArray.add(jsonString);
                    } catch (JSONException e) {
                        Log.d(TAG, "infoListSmb: Exception = " + e);
                        e.printStackTrace();
                    }
                }

            }
            promise.resolve(Arguments.makeNativeArray(jsonArray));
        });
    }

    @ReactMethod
    public void listSmb(String folder, Promise promise) {

        executorService.execute(() -> {
            Log.d(TAG, "listSmb: "  + "path = " +  folder  + share );
            // Checks only the share, not the transport connection as isConnected does.
            if (share != null && share.isConnected()) {
                List<String> fileList = new ArrayList<>();
                if (TextUtils.isEmpty(folder)) {
                    for (FileIdBothDirectoryInformation f : share.list("")) {
                        fileList.add(f.getFileName());
                    }
                } else {
                    for (FileIdBothDirectoryInformation f : share.list(folder)) {
                        fileList.add(f.getFileName());
                    }
                }
                Log.d(TAG, "listSmb: " + fileList);
                promise.resolve(Arguments.makeNativeArray(fileList));
            } else {
                Log.e(TAG, "listSmb not connected");
                promise.resolve(false);
            }
        });
    }

    @ReactMethod
    public void isConnectedSmb(Promise promise) {

        executorService.execute(() -> {
            boolean isConnected = false;
            if (connection != null) {
                isConnected = connection.isConnected();
            }
            Log.d(TAG, "isConnectedSmb: " + isConnected);
            promise.resolve(isConnected);
        });
    }

    /**
     * Closes from the inside out: share, then session, then connection. Each field is nulled only
     * after its own close succeeds; the first IOException returns false and leaves that field and
     * the later ones set, so a later call retries from there.
     */
    private boolean closeConnect() {
        Log.d(TAG, "closeConnect");
        if (share != null) {
            try {
                share.close();
                share = null;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        if (session != null) {
            try {
                session.close();
                session = null;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    @ReactMethod
    public void isFolderConnectedSmb(String smbFolder, Promise promise) {
        boolean connected = isConnected();
        Log.d(TAG, "isConnectedSmb: " + connected);
        promise.resolve(connected && smbFolder != null && smbFolder.equals(smbShareFileName));
    }

    @ReactMethod
    public void createFolderSmb(String folderPath, Promise promise) {

        executorService.execute(() -> {
            Log.d(TAG, "createFolderSmb: folderPath = " + folderPath + "; " + share);
            if (share == null) {
                promise.resolve(false);
            }
            try {
                share.mkdir(folderPath);
                promise.resolve(true);
            } catch (Exception e) {
                Log.d(TAG, "createFolderSmb: Exception = " + e);
                promise.resolve(false);
            }

        });
    }

    @ReactMethod
    public void openDirectoryAndListSmb(String folderPath, Promise promise) {

        executorService.execute(() -> {
            Log.d(TAG, "openDirectoryAndListSmb: path = " + folderPath + "; " + share);
            if (share == null) {
                promise.resolve(false);
                return;
            }
            List<String> fileList = new ArrayList<>();

            // try-with-resources closes the handle before resolving, and an exception while
            // opening or listing resolves false.
            try (Directory dir = share.openDirectory(folderPath,
                    EnumSet.of(AccessMask.FILE_LIST_DIRECTORY),
                    null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
                for (FileIdBothDirectoryInformation f : dir.list()) {
                    fileList.add(f.getFileName());
                }
            } catch (Exception e) {
                Log.d(TAG, "openDirectoryAndListSmb: Exception = " + e);
                promise.resolve(false);
                return;
            }

            Log.d(TAG, "openDirectoryAndListSmb: " + fileList);
            promise.resolve(Arguments.makeNativeArray(fileList));
        });
    }

    @ReactMethod
    public void downloadFileSmbAbsolute(String remoteFilePath, String localFileName, Promise promise) {

        downloadFileSmb(remoteFilePath, localFileName, true, promise);
    }

    @ReactMethod
    public void downloadFileSmb(String remoteFilePath, String localFileName,Promise promise) {

        downloadFileSmb(remoteFilePath, localFileName, false, promise);
    }

    /**
     * Not exposed to JavaScript itself; both wrappers pass the mode flag. The share check happens
     * on the calling thread, and the copy runs on a new thread, so downloads never occupy the
     * three pool threads.
     */
    public void downloadFileSmb(String remoteFilePath, String localFileName, boolean isAbsolutePath, Promise promise) {

        Log.d(TAG, "downloadFileSmb: " + "remoteFilePath = " + remoteFilePath + "; localFileName = " + localFileName + "; " +share );
        if (share == null) {
            Log.d(TAG, "downloadFileSmb: share == null promise");
            promise.resolve(false);
            return;
        }
        new Thread(new Runnable() {
            com.hierynomus.smbj.share.File remoteFile = null;
            InputStream is = null;
            BufferedOutputStream bos = null;
            boolean hasReturn = true;  //true : promise has return; false:has not return;

            @Override
            public void run() {
                Log.d(TAG, "run: downloadFileSmb");
                try {
                    // Read access with only read sharing; FILE_OPEN requires the remote file to
                    // exist.
                    remoteFile = share.openFile(remoteFilePath,
                            EnumSet.of(AccessMask.GENERIC_READ),
                            null,
                            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                            SMB2CreateDisposition.FILE_OPEN,
                            null);

                    // public Downloads directory
                    File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File file;
                    if (isAbsolutePath) {
                        file = new File(localFileName);
                    } else {
                        // resolveInDirectory throws IOException for a name that escapes Downloads,
                        // which the outer catch turns into a rejection.
                        file = resolveInDirectory(fileDir, localFileName);
                    }

                    // create download file
                    try {
                        // FileOutputStream creates the file or truncates an existing one.
                        bos = new BufferedOutputStream(new FileOutputStream(file));

                    }catch (FileNotFoundException e) {
                        Log.e(TAG,"createOutputStream FileNotFoundException:"+ e);
                        // The fallback always works in Downloads with localFileName, whichever
                        // mode was chosen, and picks a name not yet taken.
                        file = generateUniqueFileName(fileDir, localFileName);
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                    }


                    // The size reported by the server drives both the progress percentage and the
                    // early stop below.
                    long fileSize = remoteFile.getFileInformation().getStandardInformation().getEndOfFile();
                    Log.d(TAG, "run: fileSize = " + fileSize + "; " + remoteFile);
                    // read data from remote file to output stream
                    is = remoteFile.getInputStream();
                    long totalBytesRead = 0;
                    long bytesRead = 0;
                    double progress = 0.0;
                    int readCount = 0;
                    byte[] buffer = new byte[8192];
                    // Stops on -1 or 0. An event is attempted every 200 reads, up to 200 × 8192 =
                    // 1,638,400 bytes apart, and sendEvent may still drop it. Example: 1,638,400
                    // read of 3,276,800 gives progress 50.
                    while ((bytesRead = is.read(buffer)) > 0) {
                        bos.write(buffer, 0, (int) bytesRead);
                        totalBytesRead += bytesRead;
                        progress = totalBytesRead / (double) fileSize * 100;
                        readCount++;
                        if (readCount % 200 == 0) {
                            WritableMap params = Arguments.createMap();
                            params.putInt("progress", (int) progress);
                            // Byte counts above 2,147,483,647 do not fit an int and are narrowed
                            // by these casts.
                            params.putInt("totalBytesRead", (int) totalBytesRead);
                            params.putInt("fileSize", (int) fileSize);
                            params.putString("remoteFilePath", remoteFilePath);
                            sendEvent(mContext, "download", params);
                        }
                        // Ends the loop as soon as the expected byte count is in, without waiting
                        // for another read to report end of stream.
                        if (totalBytesRead == fileSize) {
                            Log.d(TAG, "downloadFileSmb totalBytesRead == fileSize");
                            break;
                        }
                    }
                    bos.flush();
                    // The final event carries progress 100, which sendEvent always emits
                    // regardless of the 500 ms throttle.
                    WritableMap params = Arguments.createMap();
                    params.putInt("progress", 100);
                    params.putInt("totalBytesRead", (int) fileSize);
                    params.putInt("fileSize", (int) fileSize);
                    params.putString("remoteFilePath", remoteFilePath);
                    sendEvent(mContext, "download", params);
                    // Resolved after flush but before the finally block closes the local stream
                    // and the remote handle.
                    promise.resolve(true);
                    Log.d(TAG, "downloadFileSmb promise.resolve true");
                } catch (Exception e) {
                    Log.e(TAG, "zyjadd, downloadFileSmb, e:"+ e);
                    e.printStackTrace();
                    // Any failure, from opening the remote file to writing locally, rejects with
                    // the exception message.
                    promise.reject(e.getMessage());
                    Log.e(TAG, "downloadFileSmb, promise.reject getMessage:"+e.getMessage());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // A failure closing the remote handle is reported as a rejection.
                    if (remoteFile != null) {
                        try {
                            remoteFile.close();
                        } catch (SMBRuntimeException e) {
                            Log.e(TAG, "remoteFile.close SMBRuntimeException"  , e);
                            promise.reject(e.getMessage());
                            Log.e(TAG, "remoteFile.close promise.reject getMessage"  , e.getMessage());
                        }
                    }
                }
                Log.d(TAG, "downloadFileSmb hasReturn:" + hasReturn);

            }
        }).start();
    }

    // Emits a progress event to JS, at most once per 500 ms unless the progress is complete
    public void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {

        try {
            int progress = params.getInt("progress");

            if (reactContext !=null && reactContext.hasActiveReactInstance()) {
                if ((((progress == 100)) || (System.currentTimeMillis() - currented > 500) )) {
                    Log.d(TAG, "sendEvent: " + eventName + "---" + params.toString());
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
                    currented = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve "." and ".." and follow symbolic links. The target
     * must lie strictly below the directory: appending the separator keeps "/Download2/x" from
     * matching "/Download", and a name resolving to the directory itself is rejected. Example:
     * "../a.txt" under /sdcard/Download canonicalizes to /sdcard/a.txt and throws IOException.
     */
    private static File resolveInDirectory(File directory, String name) throws IOException {
        File file = new File(directory, name);
        String basePath = directory.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid local file name: " + name);
        }
        return file;
    }

    /**
     * createNewFile creates the file only when absent and reports whether it did, so the returned
     * file already exists, empty, and belongs to this caller. Example: "photo.jpg" and
     * "photo(1).jpg" taken gives "photo(2).jpg"; "notes" gives "notes(1)". The loop has no upper
     * bound and ends only on success or an IOException.
     */
    private File generateUniqueFileName(File directory, String originalName) throws IOException {
        File file = resolveInDirectory(directory, originalName);
        String filenameWithoutExtension;
        String extensionWithoutDot;
        if (!file.createNewFile()) {  // If the file already exists
            // The split uses the last dot, so "a.tar.gz" becomes "a.tar(1).gz", and a leading dot
            // as in ".cfg" gives "(1).cfg".
            int dotPosition = originalName.lastIndexOf(".");
            if (dotPosition != -1) {
                filenameWithoutExtension = originalName.substring(0, dotPosition);
                extensionWithoutDot = originalName.substring(dotPosition);
            } else {
                filenameWithoutExtension = originalName;
                extensionWithoutDot = ""; // No extension
            }
        } else {
            return file;
        }
        int counter = 1;
        while (true) {
            String newName = filenameWithoutExtension + "(" + counter + ")" + extensionWithoutDot;
            file = resolveInDirectory(directory, newName);
            // Check if the new name is unique
            if (file.createNewFile()) {
                return file;
            }
            counter++;
        }
    }

    /**
     * FILE_OVERWRITE_IF creates fileName or truncates an existing one. Content is written as
     * UTF-8, and true is resolved once try-with-resources has closed the stream and the handle.
     */
    @ReactMethod
    public void createFileSmb(String fileName, String fileContent, Promise promise) {

        // Runs on the pool; FILE_ADD_FILE access with write-only sharing and a random-access hint,
        // the same settings the upload methods use.
        executorService.execute(() -> {
            Log.d(TAG, "createFileSmb: fileName = " + fileName + "; fileContent = " + fileContent + "; share = " + share);
            if (share == null) {
                promise.resolve(false);
                return;
            }

            Set<AccessMask> createAccessMask = new HashSet<>(Arrays.asList(AccessMask.FILE_ADD_FILE));
            Set<FileAttributes> fileAttrs = new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL));
            Set<SMB2ShareAccess> shareAccesses = new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_WRITE));
            Set<SMB2CreateOptions> createOptions = new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_RANDOM_ACCESS));
            try (com.hierynomus.smbj.share.File f = share.openFile(fileName, createAccessMask, fileAttrs,
                    shareAccesses, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions)) {
                try (OutputStream os = f.getOutputStream()) {
                    // Example: "é" is written as two bytes; a null fileContent throws
                    // NullPointerException, which the inner catch reports.
                    os.write(fileContent.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    handleException(e, promise);
                } catch (Exception e) {
                    handleException(e, promise);
                }
            } catch (Exception e) {
                handleException(e, promise);
                return;
            }
            promise.resolve(true);
        });

    }
    /**
     * Resolves false rather than rejecting, so JavaScript sees createFileSmb failures as a false
     * result; createFileSmb is its only caller.
     */
    private void handleException(Exception e, Promise promise) {
        Log.d(TAG, "Exception in createFileSmb: " + e.getMessage());
        e.printStackTrace();
        promise.resolve(false);
    }

    @ReactMethod
    public void deleteFileSmb(String filePath, Promise promise) {

        executorService.execute(() -> {
            Log.d(TAG, "deleteFileSmb: filePath = " + filePath + "; " + share);
            if (share == null) {
                promise.resolve(false);
            }
            try {
                share.rm(filePath);
                promise.resolve(true);
            } catch (Exception e) {
                Log.d(TAG, "deleteFileSmb: Exception = " + e);
                e.printStackTrace();
            }

            promise.resolve(false);

        });
    }

    @ReactMethod
    public void deleteFolderSmb(String filePath, Promise promise) {

        executorService.execute(() -> {
            Log.d(TAG, "deleteFolderSmb: folderPath = " + filePath  + "; " + share);

            if (share == null) {
                promise.resolve(false);
            }
            try {
                share.rmdir(filePath, true);
                promise.resolve(true);
            } catch (Exception e) {
                Log.d(TAG, "deleteFolderSmb: Exception = " + e);
                e.printStackTrace();
            }

            promise.resolve(false);

        });
    }

    @ReactMethod
    public void openFile(String filePath) {

        File file = new File(filePath);
        FileOpen.openFile(file);
    }

    /**
     * FILE_OPEN opens oldPath, which must already exist, before renaming. The directory or
     * non-directory option must match the entry's real type or the server refuses the open. rename
     * with true replaces an existing newPath.
     */
    @ReactMethod
    public void renameSmb(String oldPath, String newPath, boolean isSourceDir, Promise promise) {
        // Runs on the pool; allowing read, write and delete sharing lets the open succeed while
        // other handles to the same entry are open.
        executorService.execute(() -> {
            Log.d(TAG, "renameSmb: pathFrom = " + oldPath + "; pathTo = " + newPath + "; isFolder = " + isSourceDir + "; " + share);
            if (share == null) {
                promise.resolve(false);
            }
            Set<SMB2ShareAccess> shareAccesses = new HashSet<>();
            shareAccesses.add(SMB2ShareAccess.FILE_SHARE_READ);
            shareAccesses.add(SMB2ShareAccess.FILE_SHARE_WRITE);
            shareAccesses.add(SMB2ShareAccess.FILE_SHARE_DELETE);

            Set<FileAttributes> fileAttributes = new HashSet<>();
            fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);

            Set<SMB2CreateOptions> createOptions = new HashSet<>();

            SMB2CreateDisposition createDisposition = SMB2CreateDisposition.FILE_OPEN;

            if (isSourceDir) {
                createOptions.add(SMB2CreateOptions.FILE_DIRECTORY_FILE);
            } else {
                createOptions.add(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);
            }

            // MAXIMUM_ALLOWED asks for whatever access the server grants; the handle is closed by
            // try-with-resources after the rename.
            try (DiskEntry diskEntry = share.open(oldPath, EnumSet.of(AccessMask.MAXIMUM_ALLOWED),
                    fileAttributes, shareAccesses, createDisposition, createOptions);) {
                diskEntry.rename(newPath, true);
                promise.resolve(true);

            } catch (SMBApiException e) {
                Log.e(TAG, "rename, SMBApiException: " + e);
                e.printStackTrace();
            }
             catch (Exception e) {
                Log.e(TAG, "rename, Exception: " + e);
                e.printStackTrace();
            }
            promise.resolve(false);
        });
    }

    @ReactMethod
    public void uploadFileSmb(String filePathIS, String remoteFilePath, Promise promise) {
        Log.d(TAG, "uploadFileSmb: " + "inputFilePath = " + filePathIS + "; uploadFilePath = " + remoteFilePath + "; " + share );
        if (share == null) {
            promise.resolve(false);
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "zyjadd, uploadFile, share in!!!");
                BufferedInputStream bin = null;
                Set<AccessMask> createAccessMask = new HashSet<>(Arrays.asList(AccessMask.FILE_ADD_FILE));
                Set<FileAttributes> fileAttrs = new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL));
                Set<SMB2ShareAccess> shareAccesses = new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_WRITE));
                Set<SMB2CreateOptions> createOptions = new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_RANDOM_ACCESS));
                String inputFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + filePathIS;
                com.hierynomus.smbj.share.File remoteFile = null;
                OutputStream outputStream = null;
                try {
                    // FILE_OVERWRITE_IF creates the remote file or truncates an existing one
                    // before any byte is sent.
                    remoteFile = share.openFile(remoteFilePath, createAccessMask, fileAttrs,
                            shareAccesses, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions);
                    outputStream = remoteFile.getOutputStream();
                    File file = new File(inputFilePath);
                    bin = new BufferedInputStream(new FileInputStream(inputFilePath));
                    byte[] buf = new byte[1024];
                    int length = 0;
                    long uploadedBytes = 0;
                    // The local file's length is the progress denominator.
                    long fileSize = file.length();
                    int readCount = 0;
                    while ((length = bin.read(buf, 0, buf.length)) != -1) {

                        outputStream.write(buf, 0, length);
                        uploadedBytes += length;
                        readCount++;
                        // An event is attempted every 200 reads of 1024 bytes, that is every
                        // 204,800 bytes. Example: 204,800 sent of 1,024,000 gives progress 20.
                        if (readCount % 200 == 0) {
                            double progress = uploadedBytes / (double) fileSize * 100;
                            WritableMap params = Arguments.createMap();
                            params.putInt("progress", (int) progress);
                            params.putInt("totalBytesRead", (int) uploadedBytes);
                            params.putInt("fileSize", (int) fileSize);
                            params.putString("uploadFilePath", remoteFilePath);
                            sendEvent(mContext, "upload", params);
                        }
                    }
                    outputStream.flush();
                    // The handle is closed here and the field nulled, which tells the finally
                    // block that closing is already done.
                    remoteFile.close();
                    remoteFile = null;
                    WritableMap params = Arguments.createMap();
                    params.putInt("progress", (int) 100);
                    params.putInt("totalBytesRead", (int) fileSize);
                    params.putInt("fileSize", (int) fileSize);
                    params.putString("uploadFilePath", remoteFilePath);
                    sendEvent(mContext, "upload", params);

                    Log.d(TAG, "zyjadd, uploadFile, finally ");
                } catch (Exception e) {
                    Log.d(TAG, "uploadFileSmb: Exception = " + e);
                    // Rejects with the exception object, unlike the download, which rejects with
                    // its message.
                    promise.reject(e);
                } finally {
                    try {
                        if (bin != null) {
                            bin.close();
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "uploadFileSmb: finally Exception = " + e);
                    }
                    // Reached with a non-null handle only when the try failed before the close
                    // above, so the stream and handle are closed here instead.
                    if (remoteFile != null) {
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "uploadFileSmb: finally Exception = " + e);
                        }
                        try {
                            remoteFile.close();
                        } catch (Exception e) {
                            Log.d(TAG, "uploadFileSmb: finally Exception = " + e);
                        }
                    }
                }
                promise.resolve(true);
            }
        }).start();

    }

    @ReactMethod
    public void uploadFileSmbWithUri(String fileUri, String remoteFilePath, int fileSize, Promise promise) {

        Log.d(TAG, "uploadFileSmbWithUri: " + "inputFilePath = " + fileUri + "; uploadFilePath = " + remoteFilePath + "; fileSize = " + fileSize + "; " + share);

        if (share == null) {
            promise.resolve(false);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "zyjadd, uploadFile, share in!!!");
                BufferedInputStream bin = null;
                Set<AccessMask> createAccessMask = new HashSet<>(Arrays.asList(AccessMask.FILE_ADD_FILE));
                Set<FileAttributes> fileAttrs = new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL));
                Set<SMB2ShareAccess> shareAccesses = new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_WRITE));
                Set<SMB2CreateOptions> createOptions = new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_RANDOM_ACCESS));

                // try-with-resources closes the output stream and then the file handle after the
                // block, in reverse order of opening.
                try (com.hierynomus.smbj.share.File f = share.openFile(remoteFilePath, createAccessMask, fileAttrs,
                        shareAccesses, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions);
                     OutputStream outputStream = f.getOutputStream();
                ) {
                    bin = new BufferedInputStream(mContext.getContentResolver().openInputStream(Uri.parse(fileUri)));
                    byte[] buf = new byte[1024];
                    int length = 0;
                    long uploadedBytes = 0;
                    int readCount = 0;
                    while ((length = bin.read(buf, 0, buf.length)) != -1) {
                        outputStream.write(buf, 0, length);
                        uploadedBytes += length;
                        // Counting by two means an event is attempted every 100 reads of 1024
                        // bytes, that is every 102,400 bytes.
                        readCount += 2;
                        if (readCount % 200 == 0) {
                            double progress = uploadedBytes / (double) fileSize * 100;
                            WritableMap params = Arguments.createMap();
                            params.putInt("progress", (int) progress);
                            params.putInt("totalBytesRead", (int) uploadedBytes);
                            params.putInt("fileSize", fileSize);
                            params.putString("uploadFilePath", remoteFilePath);
                            sendEvent(mContext, "upload", params);
                        }
                    }
                    outputStream.flush();
                    WritableMap params = Arguments.createMap();
                    params.putInt("progress", 100);
                    params.putInt("totalBytesRead", fileSize);
                    params.putInt("fileSize", fileSize);
                    params.putString("uploadFilePath", remoteFilePath);
                    sendEvent(mContext, "upload", params);

                    Log.d(TAG, "zyjadd, uploadFile, finally ");
                } catch (Exception e) {
                    Log.d(TAG, "uploadFileSmbWithUri: Exception = " + e);
                    // The input stream is closed in the finally block below, since it is opened
                    // inside the try rather than as a resource.
                    promise.reject(e);
                } finally {
                    try {
                        if (bin != null) {
                            bin.close();
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "uploadFileSmbWithUri: finally Exception = " + e);
                    }
                }
                promise.resolve(true);
            }
        }).start();
    }

    @ReactMethod
    public void uploadFileSmbWithFileUri(String fileUri, String remoteFilePath, int fileSize, Promise promise) {
        Log.d(TAG, "uploadFileSmbWithFileUri: " + "inputFilePath = " + fileUri + "; uploadFilePath = " + remoteFilePath + "; fileSize = " + fileSize + "; " + share );
        if (share == null) {
            promise.resolve(false);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "zyjadd, uploadFile, share in!!!");
                Set<AccessMask> createAccessMask = new HashSet<>(Arrays.asList(AccessMask.FILE_ADD_FILE));
                Set<FileAttributes> fileAttrs = new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL));
                Set<SMB2ShareAccess> shareAccesses = new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_WRITE));
                Set<SMB2CreateOptions> createOptions = new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_RANDOM_ACCESS));
                try {
                    // Opened outside the inner try, so a failure here goes straight to the outer
                    // catch with nothing to close.
                    com.hierynomus.smbj.share.File remoteFile = share.openFile(remoteFilePath, createAccessMask, fileAttrs,
                            shareAccesses, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions);
                    OutputStream outputStream = remoteFile.getOutputStream();
                    File file = new File(Uri.parse(fileUri).getPath());
                    try (
                            InputStream bin = new FileInputStream(file);) {
                        byte[] buf = new byte[1024];
                        int length = 0;
                        long uploadedBytes = 0;
                        int readCount = 0;
                        while ((length = bin.read(buf, 0, buf.length)) != -1) {
                            outputStream.write(buf, 0, length);
                            uploadedBytes += length;
                            readCount++;
                            if (readCount % 200 == 0) {  //200K
                                double progress = uploadedBytes / (double) fileSize * 100;
                                WritableMap params = Arguments.createMap();
                                params.putInt("progress", (int) progress);
                                params.putInt("totalBytesRead", (int) uploadedBytes);
                                params.putInt("fileSize", fileSize);
                                params.putString("uploadFilePath", remoteFilePath);
                                sendEvent(mContext, "upload", params);
                            }
                        }
                        outputStream.flush();
                        WritableMap params = Arguments.createMap();
                        params.putInt("progress", 100);
                        params.putInt("totalBytesRead", fileSize);
                        params.putInt("fileSize", fileSize);
                        params.putString("uploadFilePath", remoteFilePath);
                        sendEvent(mContext, "upload", params);
                        Log.d(TAG, "zyjadd, uploadFile, finally ");
                    }  catch (Exception e) {
                        Log.d(TAG, "uploadFileSmbWithFileUri: Exception = " + e);
                        promise.reject(e);
                    } finally {
                        // Closes the stream first and then the remote handle, after success or
                        // failure of the copy.
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                                remoteFile.close();
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "uploadFileSmbWithFileUri: finally Exception = " + e);
                        }
                    }
                } catch (Exception e) {
                    // Catches failures to open the remote file or its stream, and parse errors on
                    // fileUri.
                    Log.d(TAG, "uploadFileSmbWithFileUri: Exception2 = " + e);
                    promise.reject(e);
                }

                promise.resolve(true);
            }
        }).start();

    }

    /**
     * Tests the name's suffix against each group in turn, and the first match wins, so the order
     * of the checks matters. Matching ignores case and is anchored at the end: "photo.JPG" gives
     * "picture", "song.mp3.txt" gives "document", and "mp3" with no dot gives "others". Each
     * pattern is compiled anew on every call.
     */
    public String classifyFile(String fileName) {
        String intType = "";
        String others = "others";
        //格式音频
        String regex_audio = "\\.(wav|mp3|aif|ac3|aac|wma|amr|flac|ogg|m4a)$";
        Pattern p = Pattern.compile(regex_audio, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(fileName);
        boolean rs = m.find();
        if (rs == true) {
            intType = "audio";
            return intType;
        }
        //格式视频
        String regex_video = "\\.(rm|avi|mov|mpg)$";
        p = Pattern.compile(regex_video, Pattern.CASE_INSENSITIVE);
        m = p.matcher(fileName);
        rs = m.find();
        if (rs == true) {
            intType = "video";
            return intType;
        }
        //格式图片
        String regex_document = "\\.(png|jpg|bmp|gif|jpeg|tiff|tif|webp)$";
        p = Pattern.compile(regex_document, Pattern.CASE_INSENSITIVE);
        m = p.matcher(fileName);
        rs = m.find();
        if (rs == true) {
            intType = "picture";
            return intType;
        }

        //格式文档
        String regex_docs = "\\.(doc|txt|rft|pdf|ppt|excel)$";
        p = Pattern.compile(regex_docs, Pattern.CASE_INSENSITIVE);
        m = p.matcher(fileName);
        rs = m.find();
        if (rs == true) {
            intType = "document";
            return intType;
        }

        //格式压缩文件
        String regex_zip = "\\.(zip|7Z|rar)$";
        p = Pattern.compile(regex_zip, Pattern.CASE_INSENSITIVE);
        m = p.matcher(fileName);
        rs = m.find();
        if (rs == true) {
            intType = "zipFile";
            return intType;
        }

        //格式html
        String regex_html = "\\.(html|htm)$";
        p = Pattern.compile(regex_html, Pattern.CASE_INSENSITIVE);
        m = p.matcher(fileName);
        rs = m.find();
        if (rs == true) {
            intType = "webpage";
            return intType;
        }
        //格式apk
        String regex_app = "\\.(apk|ipa|pxl|deb)$";
        p = Pattern.compile(regex_app, Pattern.CASE_INSENSITIVE);
        m = p.matcher(fileName);
        rs = m.find();
        if (rs == true) {
            intType = "apkFile";
            return intType;
        }
        // Reached when no group matches, including names with no extension.
        return others;
    }
}
