/*
 * Keeps one SMB connection to a NAS share for the whole process and moves files over it.
 * connectSmb opens a connection, then a session, then a disk share, and stores them in shared
 * public fields; disconnect closes them in reverse. Downloads and uploads split a file into byte
 * ranges and run one worker per range on a fixed pool. They poll every 300 ms to add up progress,
 * estimate speed and report through TransferCallback. A paused run saves each worker's position
 * string to MMKV under a path-based key, and the next call with that key rebuilds its ranges from
 * it.
 */
package com.talletia.smarthome.nas.samba;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.app.base.ui.BaseApp;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.entity.FailReason;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.entity.TransferStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SambaManager {
    public static final String TAG = "NAS SambaManager";
    /**
     * Created lazily by getInstance. It is volatile, so under double-checked locking a thread that
     * sees it non-null also sees a fully built object.
     */
    public static volatile SambaManager instance;

    /**
     * connectSmb sets connection, session and diskShare one at a time, and disconnect clears them
     * in reverse. All transfers read diskShare from here, and chunk workers are given this same
     * object.
     */
    public Connection connection;
    public DiskShare diskShare;
    public Session session;
    /**
     * Set at the start of connectSmb, before the connection is tried, so getCurIp reports the last
     * address tried even when the connect failed.
     */
    public String ip;

    public static final String SHARE_DIR = "usb1_1_1";
    public static final int UPDATE_PROCESS_COUNT = 200;
    public long lastActiveTime;
    /**
     * Worker count for a file of at most 64 MiB (67,108,864 bytes). MULTI_CHUNK_THREADS is used
     * above that size, in both downloadFileSmb and uploadFile.
     */
    public static final int SINGLE_CHUNK_THREADS = 1;
    public static final int MULTI_CHUNK_THREADS = 3;
    public static final int SINGLE_RESUME_THREADS = 1;
    public static final int MULTI_RESUME_THREADS = 3;

    /**
     * 创建SambaManager对象
     * @return SambaManager
     */
    public static SambaManager getInstance() {
        // The unsynchronized test skips the class lock once the instance exists. The second test
        // inside the lock stops two first callers from each creating an instance.
        if (instance == null) {
            synchronized (SambaManager.class) {
                if (instance == null) {
                    instance = new SambaManager();
                }
            }
        }
        return instance;
    }

    /**
     * Objects are closed innermost first: share, then session, then connection. Each field is
     * nulled after its close, so a repeated call skips it. If a close throws, the remaining fields
     * stay set and false is returned. Synchronized: tasks that end together each close the SMB
     * connection, and closing a session that another thread is closing could wait for ever in its
     * logoff.
     */
    public final synchronized boolean disconnect(){
        try {
            if (null != diskShare) {
                diskShare.close();
                diskShare = null;
            }
            if (null != session) {
                session.close();
                session = null;
            }
            if (null != connection) {
                connection.close();
                connection = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     *断开SMB连接
     */
    public void closeSmb() {
        // The boolean from disconnect is only logged, so a caller of closeSmb cannot tell whether
        // a close threw.
        Log.d(TAG, "closeSmb: "+disconnect());
    }

    /**
     * 使用SMB协议连接远端服务器
     * @param remote ip
     * @param smbLoginName smb login name
     * @param smbPsw smb login password
     * @param sharedFolder shared folder
     * @return true: connect success false: connect failure
     */
    public boolean connectSmb(String remote, String smbLoginName, String smbPsw, String sharedFolder) {
        // The password is never written to the log; only the address, user and share name are.
        Log.d(TAG, "connectSmb: "+remote + "; "+smbLoginName  + "; "+sharedFolder+"--SMB_PASSWORD:***");
        ip = remote;
        try {
            // Each field is assigned as soon as its step succeeds, so when a later step throws,
            // disconnect in the catch closes exactly what is open. If createConnection itself
            // fails, it has already called closeSmb, which closes whatever an earlier connect left
            // in the fields.
            connection = createConnection(remote);
            session    = authenticateSession(connection, smbLoginName, smbPsw);
            Log.d(TAG, "connectSmb getSession:"+session);
            diskShare  = connectShare(session, sharedFolder);
            Log.d(TAG, "connectSmb share:"+diskShare);
            List<String> fileNameList = new ArrayList<>();

            // Listing the share root is a round trip that shows the share can be read; the names
            // are only logged. Each name is turned back into ISO-8859-1 bytes and read again as
            // UTF-8.
            for (FileIdBothDirectoryInformation f : diskShare.list("")) {
                String dirName = new String(f.getFileName().getBytes("ISO-8859-1"),"UTF-8");
                fileNameList.add(dirName);
            }

            Log.d(TAG, "connectSmb: FileName list = " + fileNameList);
            return true;
        } catch (Exception e) {
            disconnect();
            Log.d(TAG, "connectSmb: Exception = " + e);
            return false;
        }
    }

    /**
     * 复制图片到目标路径
     *
     */
    public void copyImage(Uri imageUri, String destinationPath, String fileName) {
        Log.d(TAG, "copyImage imageUri = " + imageUri + ", destinationPath = " + destinationPath + ", fileName = "+fileName);
        // The parent of the combined path is created, not destinationPath itself, so a fileName
        // that contains subfolders also gets them.
        File destinationFile = new File(destinationPath, fileName);
        File parentDir = destinationFile.getParentFile();
        if (!parentDir.exists()) {
            boolean mkdirsRes = parentDir.mkdirs();
            android.util.Log.d(TAG, "mkdirs res = " + mkdirsRes);
        }
        android.util.Log.d(TAG, "copyImage");
        // The source is opened through the content resolver, so any URI it can open works, and is
        // copied through a 1 KiB buffer until read returns -1.
        try (InputStream inputStream = BaseApp.Companion.getInstance().getContentResolver().openInputStream(imageUri);
             FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
            android.util.Log.d(TAG, "start copyImage");
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            // By the time this runs, try-with-resources has closed both streams, so the partial
            // file is deleted after its stream is closed. The error is only logged, so the caller
            // sees no failure.
            destinationFile.delete();
            android.util.Log.e(TAG, "Error copying image: " + e.getMessage());
        }
    }


    //Create SMB connection instance
    public Connection createConnection(String remote) {
        // Each call builds a new SMBClient with 120 s waits for read, write and transact replies
        // and 180 s for the socket, so a server that stops answering becomes an exception after
        // those waits.
        SmbConfig config = SmbConfig.builder().withTimeout(120, TimeUnit.SECONDS) //Timeout sets Read, Write, and Transact timeouts
                .withSoTimeout(180, TimeUnit.SECONDS)                            //Socket Timeout
                .build();
        SMBClient smbClient = new SMBClient(config);
        try {
            Log.d(TAG, "connectionSmb client:"+smbClient);
            return smbClient.connect(remote);
        } catch (IOException e) {
            Log.d(TAG, "connectionSmb RuntimeException");
            // The fields are closed and the IOException is rethrown unchecked, which connectSmb's
            // catch turns into false.
            closeSmb();
            throw new RuntimeException(e);
        }
    }

    /**
     * 使用SMB协议，下载服务器上文件
     *
     * @param remoteFilePath
     *            服务器上文件路径
     * @param localDir
     *            本地文件存放路径
     * @param callback
     *            下载进度状态
     */
    public int downloadFileSmb(final TransferData aTransferData, final String remoteFilePath, String localDir,
                                     final String localFileName, String mmkvHead, final TransferCallback callback) {
        Log.d(TAG, "downloadFileSmb: remoteFilePath = " + remoteFilePath  +"--LocalDir:"+localDir+ "; localFileName = "+localFileName+"; " + diskShare);
        // Only the share is checked here. The method returns 0 on success, or FailReason PAUSED,
        // DELETED or SAMBA_CONNECT.
        if (null == diskShare) {
            Log.d(TAG, "downloadFileSmb: share == null");
            return FailReason.SAMBA_CONNECT;
        }
        // The type folder is part of the MMKV resume key, so a pause record is found again only
        // for the same local directory, file type and file name.
        String typeDirectory = buildTypeDirectory(aTransferData, localDir);
        com.hierynomus.smbj.share.File remoteFile = null;
        try {
            java.util.Set<AccessMask> accesSet = new HashSet<>(Arrays.asList(AccessMask.GENERIC_READ));
            java.util.Set<FileAttributes> attributeSet = new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL));
            java.util.Set<SMB2ShareAccess> shareAccessSet = new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_DELETE));
            java.util.Set<SMB2CreateOptions> createOptionSet = new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
            // The file is opened only to read its size from the end-of-file field and is closed at
            // once. Read, write and delete sharing lets other handles on the file stay open
            // meanwhile.
            remoteFile = diskShare.openFile(remoteFilePath, accesSet, attributeSet, shareAccessSet, SMB2CreateDisposition.FILE_OPEN, createOptionSet);
            long fileSize = remoteFile.getFileInformation().getStandardInformation().getEndOfFile();
            remoteFile.close();
            // For example, 100,000,000 bytes is over 67,108,864 and gets 3 workers, while
            // 10,000,000 bytes gets 1.
            int threadNumber = fileSize > 64 * 1024 * 1024 ? MULTI_CHUNK_THREADS : SINGLE_CHUNK_THREADS;
            Log.d(TAG, "downloadFileSmb fileSize" + fileSize + " threadNumber:"+threadNumber);
            //set of all downloaders
            final List<FileChunkDownloader> chunkDownloaders = Collections.synchronizedList(new ArrayList(threadNumber));
            //all chunks
            List<ChunkItem> initChunkArray;
            //paused chunks
            Set<String> downloadPauseInfoSet = MmkvUtils.INSTANCE.getStringSet(typeDirectory + "-" + localFileName, new HashSet<String>(), mmkvHead, null);
            // A non-empty stored set means the last run with this key ended paused. The ranges
            // then come from the saved positions, and the number of saved entries, not
            // threadNumber, decides how many workers run.
            if(downloadPauseInfoSet.size()!=0){
                Log.d(TAG, "downloadFileSmb paused redownload");
                initChunkArray = initPausedDownloadChunks(downloadPauseInfoSet, threadNumber);
            }else{
                Log.d(TAG, "downloadFileSmb not paused");
                initChunkArray = initDownloadChunkArray(fileSize, threadNumber);
            }

            String realPath = null;
            Log.d(TAG, "realPath = " + realPath);
            //create executor
            ExecutorService executor = null;
            if (initChunkArray != null && initChunkArray.size() > 0) {
                Log.d(TAG, "downloadFileSmb, fileSize:" + fileSize);
                // One thread per range, so every range transfers at the same time.
                executor = Executors.newFixedThreadPool(initChunkArray.size());
            }
            long beginTime = System.currentTimeMillis();
            int result = 0;
            if (executor != null) {
                for (int i = 0; i < initChunkArray.size(); i++) {
                    ChunkItem chunk = initChunkArray.get(i);
                    // Every worker gets the shared diskShare and its own ChunkItem. The list keeps
                    // the workers so the poll loop can read their progress and positions.
                    FileChunkDownloader downloader = new FileChunkDownloader(aTransferData, diskShare, remoteFilePath, typeDirectory, localFileName, chunk);
                    chunkDownloaders.add(downloader);
                    executor.submit(downloader);
                }
                // shutdown accepts no new tasks but lets the submitted ones finish, which is what
                // lets isTerminated become true.
                executor.shutdown();
                boolean isFinish = false;
                long downloadSize = 0;
                long lastDownloadSize = 0;
                long curTime ;
                long lastCurTime = beginTime;
                long speed = 0;
                // Pause, delete and failure are acted on only once the pool has terminated, so
                // positions are saved only after every worker has returned. Until then each pass
                // adds up progress, updates speed and reports.
                while (!isFinish) {
                    // status 2: paused
                    if(executor.isTerminated() && aTransferData != null && aTransferData.status == TransferStatus.PAUSE) {
                        Log.d(TAG, "downloadFile PAUSE");
                        result = FailReason.PAUSED;
                        savePausedDownload(chunkDownloaders,typeDirectory,localFileName,mmkvHead);
                        break;
                    }
                    // status 5: deleted
                    if(executor.isTerminated() && aTransferData != null && aTransferData.status == TransferStatus.DELETED) {
                        Log.d(TAG, "downloadSize DELETED");
                        result = FailReason.DELETED;
                        break;
                    }
                    // Every chunk has stopped, some short of its end: a chunk failed.
                    if (executor.isTerminated() && !isDownloadComplete(chunkDownloaders)) {
                        result = FailReason.SAMBA_CONNECT;
                        break;
                    }
                    downloadSize = 0;
                    for (int i = 0; i < chunkDownloaders.size(); i++) {
                        FileChunkDownloader downloaderTask = chunkDownloaders.get(i);
                        downloadSize += downloaderTask.getDwonloadSize();
                    }
                    Log.d(TAG, "getDwonloadSize downloadSize:" + downloadSize);
                    curTime = System.currentTimeMillis();
                    Log.d(TAG, "downloadSize:" + downloadSize + ", lastDownloadSize:" + lastDownloadSize);
                    Log.d(TAG, "curTime:" + curTime + ", lastCurTime:" + lastCurTime);
                    //Current and last downloaded sizes are not the same
                    if (downloadSize != lastDownloadSize) {
                        if (curTime != lastCurTime) {
                            speed = (downloadSize - lastDownloadSize) * 1000 / (curTime - lastCurTime);
                            Log.d(TAG, "downloadFileSmb, update rate = " + speed);
                        } else {
                            Log.d(TAG, "downloadFileSmb, update rate, but curTime == lastCurTime");
                        }
                    } else {
                        // With no progress since the last poll, the shown speed decays instead of
                        // dropping to zero at once. For example, 400,000 becomes 200,000 and then
                        // 100,000, which is under 102,400, so it becomes 0 on the next idle poll.
                        if(speed<100*1024){
                            Log.d(TAG, "downloadFileSmb, update rate to 0");
                            speed =0;
                        }else{
                            speed = speed/2;
                            Log.d(TAG, "downloadFileSmb, update rate to half: " + speed);
                        }
                    }
                    // lastCurTime moves on at every poll, so the next rate covers only the latest
                    // interval, not the time since bytes last arrived.
                    lastDownloadSize = downloadSize;
                    lastCurTime = curTime;
                    // On completion the pause record is cleared and the callback gets a call with
                    // both sizes equal to fileSize. The callback after this block still runs in
                    // the same pass, so it is called twice on the last pass.
                    if (isDownloadComplete(chunkDownloaders)) {
                        //Delete paused record after download is successful
                        Log.d(TAG, "downloadFileSmb end");
                        isFinish = true;
                        clearPausedDownload(typeDirectory,localFileName,mmkvHead);
                        if (callback != null) {
                            callback.onProcess(null, false, fileSize, fileSize, beginTime, speed);
                        }
                        // Only images and videos are announced to the media scanner, at the path
                        // notifyMediaScanner builds under public Downloads.
                        if (aTransferData.isImageType() || aTransferData.isVideoType()) {
                            Log.d(TAG, "downloadFileSmb send intent");
                            notifyMediaScanner(typeDirectory, localFileName);
                        }
                    }
                    if (callback != null) {
                        callback.onProcess(null, false, fileSize, downloadSize, beginTime, speed);
                    }
                    // The sleep is inside the try, so interrupting the calling thread ends the
                    // loop through the catch with SAMBA_CONNECT.
                    Thread.sleep(300);
                }
                long currentTime = System.currentTimeMillis();
                Log.d(TAG, "downloadFileSmb: consume = " + ((float)(currentTime - beginTime)) + ", fileSize = " + fileSize + ", speed = " + (float)fileSize / 1024 / (currentTime - beginTime));
            }
            // Stays 0 on success, and also when the pool was never created.
            return result;
        } catch (Exception e) {
            Log.d(TAG, "downloadFileSmb: Exception = " + e);
            // Any exception maps to SAMBA_CONNECT, including a malformed pause record, a failed
            // open and an interrupt.
            return FailReason.SAMBA_CONNECT;
        } finally {
            // remoteFile is still set after the earlier close, so close is called again here on
            // every exit. This also covers a failure between openFile and that close. A close
            // error is logged and not thrown, so it cannot replace the return value.
            if (remoteFile != null) {
                try {
                    remoteFile.close();
                } catch (SMBRuntimeException e) {
                    Log.e(TAG, "remoteFile.close SMBRuntimeException", e);
                }
            }
        }
    }
    /**
     * True only when every worker's current position equals its end, and an empty list counts as
     * complete. All entries are checked, even after a mismatch is found.
     */
    public final boolean isDownloadComplete(List<FileChunkDownloader> downloadTasks) {
        boolean downloadComplete = true;
        for (int i = 0; i < downloadTasks.size(); i++) {
            FileChunkDownloader downloaderTask = downloadTasks.get(i);
            if (downloaderTask.getCurrent() != downloaderTask.getEnd()) {
                downloadComplete= false;
            }
        }
        return downloadComplete;
    }

    /**
     * localDir is used as given and no separator is added, so it needs its own trailing slash:
     * "nas/" with a video gives "nas/video/". Video is checked first, so it wins if both type
     * checks hold.
     */
    public final String buildTypeDirectory(final TransferData aTransferData, String localDir) {
        StringBuilder typeDirectoryBuilder = new StringBuilder(localDir);
        if(aTransferData.isVideoType()) {
            typeDirectoryBuilder.append("video/");
        } else if(aTransferData.isImageType()) {
            typeDirectoryBuilder.append("image/");
        } else {
            typeDirectoryBuilder.append("file/");
        }
        return  typeDirectoryBuilder.toString();
    }

    public Session authenticateSession(Connection connection, String smbUser, String smbPwd) {
        // No domain is given (null), and the password is passed as a char array built from the
        // String.
        AuthenticationContext ac  = new AuthenticationContext(smbUser, smbPwd.toCharArray(), null);
        return connection.authenticate(ac);
    }

    /**
     * Splits the file into threadCount ranges of fileSize / threadCount bytes, with the last range
     * taking the remainder. For example, 100,000,000 bytes and 3 threads give chunkSize 33,333,333
     * and the ranges 0–33,333,333, 33,333,333–66,666,666 and 66,666,666–100,000,000. Each
     * ChunkItem gets its start offset twice and then its end. A count of 1 or less gives one range
     * over the whole file.
     */
    public final List<ChunkItem> initDownloadChunkArray(long fileSize, int threadCount) {
        List<ChunkItem> initChunkArray;
         initChunkArray= Collections.synchronizedList(new ArrayList(threadCount));
        if(threadCount>1){
            for (int i = 0; i < threadCount; i++) {
                long chunkSize = fileSize / threadCount;
                long begin = i * chunkSize;
                long end = 0;
                if (i == threadCount - 1) {
                    end = fileSize;
                } else {
                    end = begin + chunkSize;
                }
                ChunkItem chunk = new ChunkItem(begin, begin, end);
                initChunkArray.add(chunk);
            }
        }else{
            ChunkItem chunk = new ChunkItem(0, 0, fileSize);
            initChunkArray.add(chunk);
        }
        Log.d(TAG, "initChunkArray:" + initChunkArray);
        return initChunkArray;
    }

    /**
     *是否已连接到SMB
     */
    public boolean isConnectedSmb() {
        // uploadFile uses this as its precondition; it only adds a log line to isConnected.
        boolean isConnectedSmb = isConnected();
        Log.d(TAG, "isConnectedSmb: "+isConnectedSmb);
        return isConnectedSmb;
    }

    public DiskShare connectShare(Session session, String sharedFolder) {
        // session.connectShare returns a general share. If the named share is not a disk share,
        // this cast throws, and connectSmb reports that as false.
        return (DiskShare) session.connectShare(sharedFolder);
    }

    //init downloadChunks
    public final List<ChunkItem> initPausedDownloadChunks(Set<String> downloadPausedInfoSet,int threadNumber) {
        // Rebuilds ranges from strings of three slash-separated numbers, as saved by
        // savePausedDownload from each worker's getPosition. The numbers are passed to ChunkItem
        // in the order they are read. threadNumber only sizes the list. The set keeps no order, so
        // the ranges can come back in any order. An entry without three numbers throws.
        List<ChunkItem> initPausedChunkArray = Collections.synchronizedList(new ArrayList(threadNumber));
        List<String> downloadPausedInfoList = new ArrayList(downloadPausedInfoSet);
        for (int i = 0; i < downloadPausedInfoSet.size(); i++) {
            String pausedInfo =  downloadPausedInfoList.get(i);
            String[] arr = pausedInfo.split("/");
            Log.d(TAG, "initPausedDownloadChunkArray arr"+Arrays.toString(arr));
            long begin = Long.parseLong(arr[0]);
            long end = Long.parseLong(arr[1]);
            long downloaded = Long.parseLong(arr[2]);
            ChunkItem pausedChunk = new ChunkItem(begin, end,downloaded);
            initPausedChunkArray.add(pausedChunk);
        }
        Log.d(TAG, "initPausedDownloadChunkArray:" + initPausedChunkArray);
        return initPausedChunkArray;
    }

    //init uploadChunks
    public final List<ChunkItem> initPausedUploadChunks(Set<String> uploadPausedInfoSet,int threadNumber) {
        Log.d(TAG, "initPausedUploadChunkArray set:" + uploadPausedInfoSet);
        // Same parsing as initPausedDownloadChunks, but for upload records. uploadFile calls this
        // before its try block, so a malformed record throws out of uploadFile instead of becoming
        // a result code.
        List<ChunkItem> initPausedChunkArray = Collections.synchronizedList(new ArrayList(threadNumber));
        List<String> uploadPausedInfoList = new ArrayList(uploadPausedInfoSet);
        for (int i = 0; i < uploadPausedInfoSet.size(); i++) {
            String pausedInfo =  uploadPausedInfoList.get(i);
            String[] arr = pausedInfo.split("/");
            Log.d(TAG, "initPausedUploadChunkArray arr"+Arrays.toString(arr));
            long begin = Long.parseLong(arr[0]);
            long end = Long.parseLong(arr[1]);
            long downloaded = Long.parseLong(arr[2]);
            ChunkItem pausedChunk = new ChunkItem(begin, end,downloaded);
            initPausedChunkArray.add(pausedChunk);
        }
        Log.d(TAG, "initPausedUploadChunkArray:" + initPausedChunkArray);
        return initPausedChunkArray;
    }



    /**
     * Same split rule and worked numbers as initDownloadChunkArray, used when an upload has no
     * saved record.
     */
    public final List<ChunkItem> initUploadChunkArray(long fileSize, int threadCount) {
        List<ChunkItem> initChunkArray;
        initChunkArray= Collections.synchronizedList(new ArrayList(threadCount));

        if(threadCount>1){
            for (int i = 0; i < threadCount; i++) {
                long chunkSize = fileSize / threadCount;
                long begin = i * chunkSize;
                long end = 0;
                if (i == threadCount - 1) {
                    end = fileSize;
                } else {
                    end = begin + chunkSize;
                }
                ChunkItem chunk = new ChunkItem(begin, begin, end);
                initChunkArray.add(chunk);
            }
        }else{
            ChunkItem chunk = new ChunkItem(0, 0, fileSize);
            initChunkArray.add(chunk);
        }
        Log.d(TAG, "initChunkArray:" + initChunkArray);
        return initChunkArray;
    }

    public final void notifyMediaScanner(String typeDirectory, String localFileName) {
        // Resolves typeDirectory under the public Downloads folder and broadcasts a scan request
        // for that one file, so media apps can index it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File typeDirectoryFile = new File(downloadsDirectory, typeDirectory);
        File localFile = new File(typeDirectoryFile, localFileName);
        Log.d(TAG, "notifyMediaScanner:"+localFile);
        Uri contentUri = Uri.fromFile(localFile);
        mediaScanIntent.setData(contentUri);
        BaseApp.Companion.getInstance().sendBroadcast(mediaScanIntent);
    }



    public final void savePausedDownload(List<FileChunkDownloader> chunkDownloaders,String typeDirectory, String localFileName,String mmkvHead) {
        // Collects each worker's position string and replaces any earlier record under the same
        // key. The HashSet drops equal strings.
        Set<String> set = new HashSet<>();
        for (FileChunkDownloader downloaderTask : chunkDownloaders) {
            set.add(downloaderTask.getPosition());
        }
        MmkvUtils.INSTANCE.putStringSet(typeDirectory + "-" + localFileName, set,mmkvHead,null);
    }

    /**
     * The key is the local path, "-", then the remote path, which matches the lookup in uploadFile
     * and the key in clearPausedUpload.
     */
    public final void savePausedUpload(List<FileChunkUploader> chunkUploaders,String localFilePath, String remoteFilePath,String mmkvHead) {
        Set<String> set = new HashSet<>();
        for (FileChunkUploader uploaderTask : chunkUploaders) {
            set.add(uploaderTask.getPosition());
        }
        MmkvUtils.INSTANCE.putStringSet(localFilePath + "-" + remoteFilePath, set, mmkvHead, null);
    }

    /**
     * Same rule as isDownloadComplete: every uploader must have reached its end, and an empty list
     * counts as complete.
     */
    public final boolean isUploadComplete(List<FileChunkUploader> uploadTasks) {
        boolean uploadComplete = true;
        for (int i = 0; i < uploadTasks.size(); i++) {
            FileChunkUploader uploaderTask = uploadTasks.get(i);
            if (uploaderTask.getCurrent() != uploaderTask.getEnd()) {
                uploadComplete= false;
            }
        }
        return uploadComplete;
    }


    /**
     * upload bytes
     * @param inputFilePath local path
     * @param uploadFilePath remote path
     * @return result code
     */
    public int uploadBytes(String inputFilePath, String uploadFilePath, byte[] fileBytes, final TransferCallback callback) {
        Log.d(TAG, "uploadBytes: inputFilePath = " + inputFilePath + "; uploadFilePath = " + uploadFilePath + "; fileSize = " + "; " + diskShare);
        if (null == diskShare) {
            Log.d(TAG, "uploadFileWithFileUri: share == null");
            return FailReason.SAMBA_CONNECT;
        }
        // Writes the whole array in one stream, with no chunking, resume record or speed tracking.
        // It returns 0 on success.
        int result = 0;
        try {
            Log.d(TAG, "qlmadd, uploadFile, share in!!!");
            // FILE_OVERWRITE_IF creates the file or truncates an existing one, so the remote file
            // ends up exactly fileBytes long.
            java.util.Set<AccessMask> accesSet = new HashSet<>(Arrays.asList(AccessMask.FILE_ADD_FILE));
            java.util.Set<FileAttributes> attributeSet = new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL));
            java.util.Set<SMB2ShareAccess> shareAccessSet = new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_WRITE));
            java.util.Set<SMB2CreateOptions> createOptionSet = new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_RANDOM_ACCESS));
            // The resources close in reverse order: the output stream first, then the file handle.
            try (com.hierynomus.smbj.share.File remoteFile = diskShare.openFile(uploadFilePath, accesSet, attributeSet, shareAccessSet, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptionSet);
                 OutputStream outputStream = remoteFile.getOutputStream()) {
                outputStream.write(fileBytes,0,fileBytes.length);
                if (null != callback) {
                    // The callback is called only once, with zero sizes and zero speed, before the
                    // flush.
                    callback.onProcess(inputFilePath, false, 0, 0, System.currentTimeMillis(), 0);
                }
                outputStream.flush();
            }
            Log.d(TAG, "qlmadd, uploadFile, finally ");
        } catch (Exception e) {
            Log.d(TAG, "uploadFileSmbWithFileUri: Exception = " + e.getMessage());
            // A full disk is recognised only by the server status name appearing in the exception
            // message. A null message falls through to SAMBA_CONNECT.
            if (e.getMessage() != null && e.getMessage().contains("STATUS_DISK_FULL")) {
                result = FailReason.SPACE_FULL;
            } else {
                result = FailReason.SAMBA_CONNECT;
            }
        }
        Log.d(TAG, "uploadBytes finish:" + result);
        return result;
    }

    /**
     * upload file
     * @param inputFilePath local path
     * @param uploadFilePath remote path
     * @return result code
     */
    public int uploadFile(final TransferData aTransferData, String inputFilePath, String uploadFilePath, long fileSize, boolean isAlbum, boolean isUri, String mmkvHead, final TransferCallback taskcallback) {
        Log.d(TAG, "uploadFile: inputFilePath = " + inputFilePath + "; uploadFilePath = " + uploadFilePath + "; fileSize = " + fileSize + "; share" + diskShare+
                "; document:"+isAlbum+"; isUri:"+isUri + "; fileType:"+aTransferData.fileType + "; isFileType:"+aTransferData.isFileType()+";taskType:"+aTransferData.taskType);
        // Unlike downloadFileSmb, this needs both the connection and the share to report
        // connected, not just a non-null share.
        if (!isConnectedSmb()) {
            Log.d(TAG, "uploadFileWithFileUri: share == null");
            return FailReason.SAMBA_CONNECT;
        }
        int threadNumber = fileSize > 64 * 1024 * 1024 ?  MULTI_CHUNK_THREADS : SINGLE_CHUNK_THREADS;
        Log.d(TAG, "uploadFile fileSize" + fileSize + " threadNumber:"+threadNumber);

        final List<FileChunkUploader> chunkUploaders = Collections.synchronizedList(new ArrayList(threadNumber));
        //all chunks
        List<ChunkItem> initChunkArray;
        //paused chunks
        Set<String> uploadPauseInfoSet = MmkvUtils.INSTANCE.getStringSet(inputFilePath + "-" + uploadFilePath, new HashSet<String>(), mmkvHead, null);
        // The resume key is inputFilePath + "-" + uploadFilePath. This lookup and the chunk
        // building run before the try, so their exceptions leave this method.
        if(uploadPauseInfoSet.size()==0){
            Log.d(TAG, "uploadFile not paused");
            initChunkArray = initUploadChunkArray(fileSize, threadNumber);
        }else{
            Log.d(TAG, "uploadFile paused redownload");
            initChunkArray = initPausedUploadChunks(uploadPauseInfoSet,threadNumber);
        }
        com.hierynomus.smbj.share.File remoteFile = null;
        int result = 0;
        try {
            //Open the remote file, creating it if it does not exist
            java.util.Set<AccessMask> accesSet = new HashSet<>(Arrays.asList(AccessMask.GENERIC_ALL));
            java.util.Set<FileAttributes> attributeSet = new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL));
            java.util.Set<SMB2ShareAccess> shareAccessSet = new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_DELETE));
            java.util.Set<SMB2CreateOptions> createOptionSet = new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
            // FILE_OPEN_IF creates a missing file but keeps an existing file's contents, so bytes
            // written before a pause are still there for the resumed ranges. The handle is closed
            // right after.
            remoteFile = diskShare.openFile(uploadFilePath, accesSet, attributeSet, shareAccessSet, SMB2CreateDisposition.FILE_OPEN_IF, createOptionSet);
            remoteFile.flush();
            remoteFile.close();

            String realPath;
            if(!isUri){
                realPath = inputFilePath;
            }else if(isAlbum){
                realPath = Uri.parse(inputFilePath).getPath();
            }else{
                Uri.parse(inputFilePath);
                realPath = aTransferData.originalFilePath;
            }
            Log.d(TAG, "realPath = " + realPath);
            //create executor
            ExecutorService executor = null;
            if (initChunkArray != null && initChunkArray.size() > 0) {
                String localFilePath = Uri.parse(inputFilePath).getPath();
                File localFile = new File(localFilePath);
                Log.d(TAG, "uploadFile, fileSize:" + fileSize);
                executor = Executors.newFixedThreadPool(initChunkArray.size());
            }

            //begin time, used to caculate speed
            long beginTime = System.currentTimeMillis();
            if (executor != null) {
                for (int i = 0; i < initChunkArray.size(); i++) {
                    ChunkItem chunk = initChunkArray.get(i);
                    // Each uploader gets realPath as its source and its own range of the remote
                    // file.
                    FileChunkUploader uploader = new FileChunkUploader(aTransferData,diskShare, uploadFilePath, realPath, chunk);
                    chunkUploaders.add(uploader);
                    //uploadTasks list
                    executor.submit(uploader);
                }
                executor.shutdown();
                boolean isFinish = false;
                int resultc = 0;
                long uploadSize = 0;
                //Recently uploaded size, used to caculate speed
                long lastUploadSize = 0;
                long curTime ;
                long lastCurTime = beginTime;
                long speed = 0;
                // Same polling, speed rule and pause, delete and failure handling as
                // downloadFileSmb, using upload sizes. After the loop, resultc is copied to
                // result, whichever way the loop ended.
                while (!isFinish) {
                    // status 2: paused
                    if(executor.isTerminated() && aTransferData != null && aTransferData.status == TransferStatus.PAUSE) {
                        Log.d(TAG, "uploadFile PAUSE");
                        resultc = FailReason.PAUSED;
                        savePausedUpload(chunkUploaders,inputFilePath,uploadFilePath,mmkvHead);
                        break;
                    }
                    // status 5: deleted
                    if(executor.isTerminated() && aTransferData != null && aTransferData.status == TransferStatus.DELETED) {
                        Log.d(TAG, "uploadFile DELETED");
                        resultc = FailReason.DELETED;
                        break;
                    }
                    if (executor.isTerminated() && !isUploadComplete(chunkUploaders)) {
                        resultc = FailReason.SAMBA_CONNECT;
                        break;
                    }
                    uploadSize = 0;
                    for (int i = 0; i < chunkUploaders.size(); i++) {
                        FileChunkUploader uploaderTask = chunkUploaders.get(i);
                        uploadSize += uploaderTask.getUploadSize();
                        Log.d(TAG, "getUploadSize:" + uploaderTask.getUploadSize());
                        Log.d(TAG, "getUploadSize uploadSize:" + uploadSize);
                    }
                    //caculate upload speed and refresh view
                    curTime = System.currentTimeMillis();
                    Log.d(TAG, "uploadSize:" + uploadSize + ", lastUploadSize:" + lastUploadSize +
                            ""+",curTime:"+curTime+",lastCurTime:"+lastCurTime);
                    if (uploadSize != lastUploadSize) {
                        if (curTime != lastCurTime) {
                            speed = (uploadSize - lastUploadSize) * 1000 / (curTime - lastCurTime);
                            Log.d(TAG, "uploadFile, update rate = " + speed);
                        } else {
                            Log.d(TAG, "uploadFile, update rate, but curTime == lastCurTime");
                        }
                    } else {
                        // 上传进度未变化：速度低于100KB/s时置0，否则减半
                        if(speed<100*1024){
                            Log.d(TAG, "uploadFile, update rate to 0");
                            speed =0;
                        }else{
                            speed = speed/2;
                            Log.d(TAG, "uploadFile, update rate to half: " + speed);
                        }
                    }
                    lastUploadSize = uploadSize;
                    lastCurTime = curTime;
                    // A finished upload clears its record and sends the full-size callback,
                    // followed by the usual callback in the same pass.
                    if (isUploadComplete(chunkUploaders)) {
                        //Delete paused record after upload is successful
                        Log.d(TAG, "uploadFile end");
                        isFinish = true;
                        resultc = 0;
                        clearPausedUpload(inputFilePath,uploadFilePath,mmkvHead);
                        if (taskcallback != null) {
                            taskcallback.onProcess(inputFilePath, isUri, fileSize, fileSize, beginTime, speed);
                        }
                    }
                    if (taskcallback != null) {
                        taskcallback.onProcess(inputFilePath, isUri, fileSize, uploadSize, beginTime, speed);
                    }
                    Thread.sleep(300);
                }
                long currentTime = System.currentTimeMillis();
                result = resultc;
                Log.d(TAG, "uploadFile: consume = " + ((float)(currentTime - beginTime)) + ", fileSize = " + fileSize + ", speed = " + (float)fileSize / 1024 / (currentTime - beginTime));

            }
        } catch (Exception e) {
            Log.d(TAG, "uploadFile: Exception = " + e);
            // Any exception inside the try, including an interrupt during the sleep, ends the
            // upload with SAMBA_CONNECT.
            return FailReason.SAMBA_CONNECT;
        } finally {
            if (remoteFile != null) {
                // remoteFile was already closed after creation, and this second close runs on
                // every exit from the try.
                remoteFile.close();
            }
        }
        return result;
    }

    public final void clearPausedDownload(String dirForRemotePath, String localFileName,String mmkvHead) {
        // Writes an empty set instead of removing the key. downloadFileSmb's size check treats an
        // empty set as no record, so the next download starts with fresh ranges.
        MmkvUtils.INSTANCE.putStringSet(dirForRemotePath + "-" + localFileName, new HashSet<>(), mmkvHead, null);
    }

    public final void clearPausedUpload(String inputFilePath, String uploadFilePath,String mmkvHead) {
        // Same as clearPausedDownload, under the upload key, so the next uploadFile call builds
        // fresh ranges.
        MmkvUtils.INSTANCE.putStringSet(inputFilePath + "-" + uploadFilePath, new HashSet<>(), mmkvHead, null);
    }

    public String getCurIp() {
        return ip;
    }

    public final boolean isConnected() {
        boolean isConnected = false;
        // The session is not checked. Both the connection and the share must exist and report
        // connected.
        if (null != connection && connection.isConnected()
                && null != diskShare && diskShare.isConnected()) {
            isConnected = true;
        }

        return isConnected;

    }
}
