/*
 * Copies one byte range of a local file into a remote SMB file at the same offsets, resuming from
 * the chunk's current position. run opens the remote file, creating it if needed, and opens the
 * local file read-only. It seeks to chunk.current and moves up to 1 MiB per pass, advancing
 * chunk.current after each remote write. Before every read it checks the shared TransferData
 * status and stops on PAUSE or DELETED. Both handles are closed on the normal path and again in
 * finally if still open, and errors are only logged.
 */
package com.talletia.smarthome.nas.samba;

import android.net.Uri;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.entity.TransferStatus;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileChunkUploader implements Runnable {

    public static final String LOG_TAG = "NAS FileChunkUploader";
    public TransferData transferData;
    public DiskShare diskShare;
    public String remotePath;
    public String localPath;
    public ChunkItem chunk;
    public File remoteFile;

    public FileChunkUploader(TransferData transferData, DiskShare diskShare, String remotePath, String localPath, ChunkItem chunk) {
        this.transferData = transferData;
        this.diskShare = diskShare;
        this.remotePath = remotePath;
        this.localPath = localPath;
        this.chunk = chunk;
    }

    @Override
    public void run() {
        RandomAccessFile raf = null;
        try {
            Log.d(LOG_TAG, "FileChunkUploader speed chunk:"+chunk+"---ThreadId:"+Thread.currentThread().getId());
            Set<AccessMask> accessMasks = new HashSet<>(Arrays.asList(AccessMask.GENERIC_ALL));
            Set<FileAttributes> fileAttributes = new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL));
            Set<SMB2ShareAccess> shareAccesses = new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_DELETE));
            Set<SMB2CreateOptions> createOptions = new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
            Log.d(LOG_TAG, "FileChunkUploader before share.openFile--ThreadId:"+Thread.currentThread().getId());
            try {
                // FILE_OPEN_IF creates the remote file when absent and opens it otherwise. The
                // share flags let other handles read and write it at the same time, so uploaders
                // for other ranges can each hold their own handle.
                remoteFile = diskShare.openFile(remotePath, accessMasks, fileAttributes, shareAccesses, SMB2CreateDisposition.FILE_OPEN_IF, createOptions);
            } catch (Exception exception) {
                Log.e(LOG_TAG, "share.openFile:"+exception.getMessage());
                return;
            }
            Log.d(LOG_TAG, "share.openFile end");

            byte[] buffer = new byte[1024 * 1024]; // 缓冲区大小可以根据需要调整
            // 本次上传从chunk的当前位置开始
            long start = chunk.getCurrent();
            Uri parse = Uri.parse(localPath);
            String path = parse.getPath();
            // The local file is opened from localPath exactly as given, so it has to name a
            // filesystem path.
            java.io.File localFile = new java.io.File(localPath);
            raf = new RandomAccessFile(localFile, "r");
            // The local read offset and the remote write offset both start at chunk.current and
            // advance by the same count, so byte positions match on both sides.
            raf.seek(start);
            Log.d(LOG_TAG, "before while");
                // Example: current 1,048,576 and end 1,500,000 give one request of 451,424 bytes,
                // after which the loop ends.
                while (start < chunk.getEnd()) {
                    Log.d(LOG_TAG, "data.status = "+transferData.status);
                    if (transferData != null && transferData.status == TransferStatus.PAUSE) {
                        Log.d(LOG_TAG, "FileChunkUploader PAUSE");
                        break;
                    }
                    if (transferData != null && transferData.status == TransferStatus.DELETED) {
                        Log.d(LOG_TAG, "FileChunkUploader DELETED");
                        break;
                    }
                    Log.d(LOG_TAG, "getInto while, end = "+chunk.getEnd());
                    int bytesToRead = (int) Math.min(buffer.length, chunk.getEnd() - start);
                    Log.d(LOG_TAG, "before bytesRead pointer ="+raf.getFilePointer());
                    // The read may return fewer bytes than requested. Only bytesRead bytes are
                    // sent and start advances by that amount, so the next pass asks for the rest.
                    // A return of -1 means the local file ended before end.
                    int bytesRead = raf.read(buffer, 0, bytesToRead);
                    long pointer = raf.getFilePointer();
                    Log.d(LOG_TAG, "FileChunkUploader, write ThreadId:"+Thread.currentThread().getId()+"--bytesToRead:"+bytesToRead+"--bytesRead:"+bytesRead+"--offset:"+start+"--pointer:"+pointer);
                    if (bytesRead == -1) {
                        Log.d(LOG_TAG, "bytesRead == -1");
                        break; // 读取完毕
                    }
                    // Chunk progress is recorded only after the remote write returns, so a failed
                    // write leaves current at the last confirmed byte.
                    remoteFile.write(buffer, start, 0, bytesRead);
                    start += bytesRead;
                    chunk.setCurrent(start);
                }
                // Nulling each handle after closing it stops the finally block from closing it a
                // second time.
                raf.close();
                raf = null;
            remoteFile.close();
            remoteFile = null;
            Log.d(LOG_TAG, "FileChunkUploader speed end ThreadId:"+Thread.currentThread().getId());
        } catch (Exception e) {
            Log.d(LOG_TAG, "FileChunkUploader: Exception = "+e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ignored) {
                }
            }
            if (remoteFile != null) {
                try {
                    remoteFile.close();
                } catch (Exception ignored) {
                }
                remoteFile = null;
            }
        }
    }

    public long getCurrent() {
        return chunk.getCurrent();
    }
    public String getPosition() {
        return chunk.getStart()+"/"+chunk.getCurrent()+"/"+chunk.getEnd();
    }

    /**
     * Current minus start: the bytes of this range uploaded so far.
     */
    public long getUploadSize() {
        return chunk.getCurrent() - chunk.getStart();
    }

    public long getEnd() {
        return chunk.getEnd();
    }
}
