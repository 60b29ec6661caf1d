/*
 * Copies one byte range of a remote SMB file into a local file under the public Downloads
 * directory, starting at the chunk's current offset so an interrupted range can resume. run opens
 * the remote file for reading, makes the optional subdirectory and the local file, then seeks the
 * local file to the same offset it reads remotely. It copies up to 1 MiB per pass and moves
 * chunk.current forward after each write. It polls the shared TransferData status before every
 * read and stops early on PAUSE or DELETED. The getters read the same ChunkItem, so progress can
 * be watched from elsewhere while run works.
 */
package com.talletia.smarthome.nas.samba;

import android.os.Environment;
import android.text.TextUtils;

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

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileChunkDownloader implements Runnable{

    public String logTag = "NAS FileChunkDownloader";
    public TransferData transferData;
    public DiskShare diskShare;
    public String remotePath;
    public String localDir;
    public String fileName;
    public ChunkItem chunk;
    public File remoteFile;
    public int index = 1;

    public FileChunkDownloader(TransferData transferData, DiskShare diskShare, String remotePath, String localDir, String fileName, ChunkItem chunk) {
        this.transferData = transferData;
        this.diskShare = diskShare;
        this.remotePath = remotePath;
        this.localDir = localDir;
        this.fileName = fileName;
        this.chunk = chunk;
    }

    @Override
    public void run() {
        try {
            // The thread id is appended so log lines from downloaders running in parallel on
            // different chunks can be told apart.
            logTag += Thread.currentThread().getId();
            Log.d(logTag, "FileChunkDownloader speed chunk:"+chunk+"---ThreadId:"+Thread.currentThread().getId());
            Set<AccessMask> accessMasks = new HashSet<>(Arrays.asList(AccessMask.GENERIC_READ));
            Set<FileAttributes> fileAttributes = new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL));
            Set<SMB2ShareAccess> shareAccesses = new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_DELETE));
            Set<SMB2CreateOptions> createOptions = new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
            Log.d(logTag, "FileChunkDownloader before share.openFile--ThreadId:"+Thread.currentThread().getId());
            try {
                // FILE_OPEN only opens an existing remote file. If the open fails, run logs and
                // returns before any local file is touched, and chunk.current stays unchanged.
                remoteFile = diskShare.openFile(remotePath, accessMasks, fileAttributes, shareAccesses, SMB2CreateDisposition.FILE_OPEN, createOptions);
            } catch (Exception exception) {
                Log.e(logTag, "FileChunkDownloader share.openFile:"+exception.getMessage());
                return;
            }
            // 文件下载到本地
            java.io.File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!TextUtils.isEmpty(localDir)) {
                file = new java.io.File(file, localDir);
                Log.d(logTag, "FileChunkDownloader path:"+file.getAbsolutePath());
                if (!file.exists()) {
                    boolean mkdirs = file.mkdirs();
                    Log.d(logTag, "FileChunkDownloader mkdirs:"+mkdirs);
                }

            }

            // The min against this length keeps each request at 1 MiB or less, which also keeps
            // the int cast of the byte count in range.
            byte[] buffer = new byte[1024 * 1024]; // 缓冲区大小可以根据需要调整
            // 本次下载从chunk的当前位置开始
            long start = chunk.getCurrent();
            java.io.File localFile = new java.io.File(file, fileName);
            try {
                // createNewFile leaves an existing file alone, so bytes already written by other
                // chunks or earlier runs survive. Its failure is only logged, because opening in
                // "rw" mode also creates the file.
                localFile.createNewFile();
            } catch (IOException e) {
                Log.e(logTag, "FileChunkDownloader createNewFile Exception:"+e);
            }
            Log.d(logTag, "FileChunkDownloader localFile:"+localFile);
            RandomAccessFile raf = null;
            try {
            raf = new RandomAccessFile(localFile, "rw");
            // Seeking past the current end is allowed. The file only grows when a write lands
            // there, which lets a later chunk be written before the earlier ones.
            raf.seek(start);
            Log.d(logTag, "before while");
            // Example: current 0 and end 2,500,000 give requests of 1,048,576, 1,048,576 and
            // 402,848 bytes. End is read again on every pass.
            while (start < chunk.getEnd()) {
                Log.d(logTag, "data.status = "+transferData.status);
                // Breaking here keeps chunk.current at the last byte written, so a new downloader
                // built from the same ChunkItem resumes there.
                if (transferData != null && transferData.status == TransferStatus.PAUSE) {
                    Log.d(logTag, "FileChunkDownloader PAUSE");
                    break;
                }
                if (transferData != null && transferData.status == TransferStatus.DELETED) {
                    Log.d(logTag, "FileChunkDownloader DELETED");
                    break;
                }
                Log.d(logTag, "getInto while, end = "+chunk.getEnd());
                int bytesToRead = (int) Math.min(buffer.length, chunk.getEnd() - start);
                Log.d(logTag, "before bytesRead");
                int bytesRead = remoteFile.read(buffer, start, 0, bytesToRead);
                Log.d(logTag, "FileChunkDownloader, write ThreadId:"+Thread.currentThread().getId()+"--bytesToRead:"+bytesToRead+"--bytesRead:"+bytesRead+"--offset:"+start);
                // A return of -1 means the remote file has no data at this offset. The loop ends
                // with current still short of end.
                if (bytesRead == -1) {
                    Log.d(logTag, "bytesRead == -1");
                    break; // 读取完毕
                }
                raf.write(buffer, 0, bytesRead);
                long pointer = raf.getFilePointer();
                Log.d(logTag, "FileChunkDownloader buffer and pointer pointer:"+pointer+",buffer:"+Arrays.toString(buffer));
                start += bytesRead;
                // Current is advanced only after the write returns, so it never counts bytes that
                // are not in the local file.
                chunk.setCurrent(start);
            }
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } finally {
                    remoteFile.close();
                }
            }
            Log.d(logTag, "FileChunkDownloader speed end ThreadId:"+Thread.currentThread().getId());
        } catch (Exception e) {
            Log.e(logTag, "FileChunkDownloader: Exception = "+e);
        }
    }

    public long getChunkItemCur() {
        return chunk.getCurrent();
    }

    public long getCurrent() {
        return chunk.getCurrent();
    }

    public String getPosition() {
        return chunk.getStart()+"/"+chunk.getCurrent()+"/"+chunk.getEnd();
    }

    /**
     * Bytes done in this range. For example, start 1,000 and current 3,500 give 2,500.
     */
    public long getDwonloadSize() {
        return chunk.getCurrent() - chunk.getStart();
    }

    public long getEnd() {
        return chunk.getEnd();
    }
}
