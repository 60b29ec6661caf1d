/*
 * Runs one NAS transfer job (upload, download or auto backup) for one user, device and NAS
 * account. It works on a private single-thread executor: database rows are pulled into a queue and
 * sent over Samba one at a time. startTask submits runTask, which first readies the router link,
 * using a LAN cookie when a local scan found the device and MQTT otherwise. runTask then fills the
 * queue in batches of INIT_LIST_SIZE, and doTransfer loops until no item is in WAIT or DOING.
 * Every item state change goes through updateStatusAndPost, which writes the database row and
 * posts a NasEvent for the UI. status is shared across threads: pause, quit and TCP failures
 * change it while the executor loop reads it through canTransfer.
 */
package com.talletia.smarthome.nas.task;

import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.db.NasDatabaseManager;
import com.talletia.smarthome.nas.entity.FailReason;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.entity.TransferStatus;
import com.talletia.smarthome.nas.event.NasEvent;
import com.talletia.smarthome.nas.media.MediaManager;
import com.talletia.smarthome.nas.samba.SambaManager;
import com.talletia.smarthome.nas.samba.TransferCallback;
import com.talletia.smarthome.nas.settings.NASSettings;
import com.talletia.smarthome.nas.util.NasUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lib.zte.router.business.CPEDevice;
import lib.zte.router.business.CPEManage;
import lib.zte.router.logic.RouterWorkThread;
import lib.zte.router.util.ZCallback;
import lib.zte.router.util.ZNetResult;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public abstract class NASBaseTask implements TaskCommonInterface, TransferCallback {
    /**
     * Row limit for each database query in fillTransferList; the queue is refilled in batches of
     * at most this many items.
     */
    public static final int INIT_LIST_SIZE = 10;
    public String userId;
    public String deviceId;//router音响等绑定的设备ID
    public String nasAccountId;//nas信息
    public String sambaAccount;//NAS连接用户
    public String sambaPassword;//NAS连接密码
    /**
     * Not read or written by any method of this class.
     */
    public int stage;
    public String taskType;//任务类型
    /**
     * Items are processed from the head and removed by onTransferItemFinish; only items in WAIT or
     * DOING count as work still to do.
     */
    public ConcurrentLinkedQueue<TransferData> transferList = new ConcurrentLinkedQueue<>();//任务列表
    public TaskCallback callback;
    public volatile int status; // 任务当前状态
    public TransferData currentData; // 当前单个任务
    /**
     * Created once by prepareForBusiness from the router work thread and bound to
     * onGetDataCallback.
     */
    public Handler handler = null;
    /**
     * Set by prepareForBusiness when it starts a local scan; setScanFinish acts only while this is
     * true.
     */
    public boolean scanRequested = false;
    /**
     * Written by setScanFinish on another thread and polled by the wait loop in
     * prepareForBusiness, hence volatile.
     */
    public volatile boolean scanFinished = false;
    public SparseArray<JSONObject> getInfoSet = new SparseArray<JSONObject>();//以tcpId为标志的tcp发送
    public SparseArray<JSONObject> notifyDeviceSet = new SparseArray<JSONObject>();//以tcpId为标志的tcp接收，不需要回来的tcp，处理一下就可以，不需要关注其结果
    /**
     * Id of the request most recently recorded by addSendTcpData, or -1 when none is pending; a
     * null network result is charged to this id.
     */
    public volatile Integer curTcpId = -1;//当前tcp的id
    /**
     * Becomes "NAS " plus the task type in the constructors, for example "NAS upLoad".
     */
    public String TAG = "NAS ";

    /**
     * Receives router replies on the handler built in prepareForBusiness. An OK result with a
     * non-null response goes to onTcpOk; every other outcome goes to onTcpFail, which quits the
     * whole task.
     */
    public ZCallback onGetDataCallback = new ZCallback() {
        @Override
        public void handleMessage(ZNetResult result)
        {
            Log.d(TAG, "handleMessage:" + result);
            if(result == null)
            {
                Log.e(taskType, "handleMessage null:" + result);
                // With no result there is no id to read, so the last sent request id stands in.
                onTcpFail(curTcpId);
                return;
            }
            int tcpId = -1;
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("RESULT_TYPE", result.resultTpe.name());
                Log.d(TAG, "handleMessage RESULT_TYPE:" + result.resultTpe.name());
                jObj.put("result", result.response);
                Log.d(TAG, "handleMessage response:" + result.response);
                // If an exception is thrown before this line, onTcpFail receives -1.
                tcpId = result.getId();
                Log.d(TAG, "handleMessage return:" + tcpId + "--response:" + result.response);
                if(result.resultTpe.equals(ZNetResult.RESULT_TYPE.RESULT_OK)) {//成功
                    JSONObject response = result.response;
                    if(response != null) {
                        onTcpOk(tcpId, response);
                        return;
                    }
                }
                onTcpFail(tcpId);
            } catch (Exception e) {
                e.printStackTrace();
                onTcpFail(tcpId);
            }
        }
    };
    /**
     * One worker thread, so a resumed run queues behind any run still in progress; finish shuts it
     * down.
     */
    public ExecutorService executorService = Executors.newSingleThreadExecutor();
    public Future<?> currentTask = null;
    //公共函数
    public void setTaskTag(String userId, String deviceId, String nasAccountId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.nasAccountId = nasAccountId;
    }

    /**
     * Unlike the constructors, this also sets taskType but leaves TAG as it was.
     */
    public void setTaskTag(TaskTag taskTag) {
        this.userId = taskTag.userId;
        this.deviceId = taskTag.deviceId;
        this.nasAccountId = taskTag.nasAccountId;
        this.taskType = taskTag.taskType;
    }
    public void setCommonData(String account, String password) {
        this.sambaAccount = account;
        this.sambaPassword = password;
        // Logs only whether the password is empty, not its value.
        Log.d(TAG, "setCommonData sambaAccount:" + sambaAccount + "--sambaPassword empty:" + TextUtils.isEmpty(sambaPassword) + "--this:" + this);
    }
    /**
     * Records a request awaiting a reply under its id, so onTcpOk and onTcpFail can match the
     * reply to it.
     */
    public void addSendTcpData(int tcpId, JSONObject message){
        Log.d(TAG, "addSendTcpData:" + tcpId);
        getInfoSet.put(tcpId, message);
        curTcpId = tcpId;
    }
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Joins the userId (passed through NasUtils.removeLeadingDigits, with every hyphen then
     * removed), deviceId, nasAccountId and taskType with underscores, giving one name for each
     * distinct task.
     */
    public String getMmkvFileName() {
        return NasUtils.removeLeadingDigits(userId).replace("-", "") + "_" + deviceId + "_" + nasAccountId + "_" + taskType;
    }

    public NASBaseTask(String taskType, TaskCallback callback) {
        this.taskType = taskType;
        this.callback = callback;
        TAG += taskType;
    }

    public NASBaseTask(ConcurrentLinkedQueue<TransferData> transferList,
                       String taskType,
                       TaskCallback callback) {
        this.transferList = transferList;
        this.taskType = taskType;
        this.callback = callback;
        TAG += taskType;
    }
    public void setTaskStatus(int status) {
        this.status = status;
        Log.d(TAG, "setTaskStatus:" + this.status);
    }
    /**
     * Runs on the executor thread. Any exception ends this run after logging and finishes a task
     * that is still running. A paused or finished task is left as it is, so a paused one can
     * resume.
     */
    private void runTask() {
        // The device link is prepared before any scan or transfer, because
        // notifyDeviceUploadFinish calls prepareForBusiness.
        try {
            Log.d(TAG, "startTask--nas:" + this.nasAccountId);
            notifyDeviceUploadFinish();

            if(isAutoBackup(taskType)) {
                startFileScan();//扫描文件

                //排队，从数据库读取任务加入任务，开始传输，循环读取数据库，直到没有任务
                initListAndStartTransfer();
            }
            else
            {
                initListAndStartTransfer();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startTask Exception:" + e);
            if(isRunning()) {
                finish();
            }
        }
    }
    public void startTask() {
        // Set to DOING before submitting, so canTransfer lets the loop run. finish shuts the
        // executor down, so after a task has finished, submit here throws
        // RejectedExecutionException.
        status = TaskStatus.DOING;
        currentTask = executorService.submit(this::runTask);
    }
    public void pauseTask(boolean byManager) {
        Log.d(TAG, "pauseTask:" + byManager);
        // cancel(true) interrupts the worker. Even without that, the paused status makes
        // canTransfer false, so the doTransfer loop stops before its next item.
        setTaskStatus(byManager ? TaskStatus.PAUSED_BY_MANAGER : TaskStatus.PAUSED_BY_USER);
        cancelCurrentTask();
    }
    public void resumeTask() {
        // startTask sets DOING again; a paused run keeps its queue, so initListAndStartTransfer
        // resumes from the items still in it.
        status = TaskStatus.DOING;
        Log.d(TAG, "resumeTask--nas:" + this.nasAccountId);
        startTask();
    }
    public void setScanFinish() {
        Log.d(TAG, "setScanFinish:" + scanRequested);
        if(scanRequested) {
            scanFinished = true;
            scanRequested = false;
            // The looked-up device is set as current even when null. The LAN cookie is attached
            // only when the scan found the device.
            CPEDevice tempDevice = NASTaskManager.getsInstance().searchRouterList.get(deviceId);
            CPEManage.getInstance().setCurrentCPEDevice(tempDevice);
            if(tempDevice != null) {//扫到了，走lan协议
                //扫描到根据cookie访问，不需要mqtt协议
                tempDevice.setLanCookie(NASTaskManager.getsInstance().getCookie(deviceId));
            }
        }
    }
    /**
     * Returns false if any argument is empty. This task's own userId, deviceId, nasAccountId and
     * taskType must be set, since equals is called on them.
     */
    public boolean taskEquals(String taskType, String userId, String deviceId, String nasAccountId) {
        if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(nasAccountId)) {
            return false;
        }
        return this.userId.equals(userId) &&
                this.deviceId.equals(deviceId) &&
                this.nasAccountId.equals(nasAccountId) &&
                !TextUtils.isEmpty(taskType) &&
                this.taskType.equals(taskType);
    }
    /**
     * The three type checks compare exact, case-sensitive literals. fillTransferList handles any
     * type other than "Download" and "upLoad" as auto backup.
     */
    public static boolean isAutoBackup(String taskType) {
        return "autoBackup".equals(taskType);
    }

    public static boolean isUpload(String taskType) {
        return "upLoad".equals(taskType);
    }
    public static boolean isDownload(String taskType) {
        return "Download".equals(taskType);
    }
    public final void cancelCurrentTask() {
        // A future that is finished or already cancelled is left alone; otherwise cancel(true)
        // also interrupts the worker thread.
        if (currentTask != null && !currentTask.isCancelled() && !currentTask.isDone()) {
            Log.d(TAG, "quitExecuteTask cancel");
            currentTask.cancel(true);
        }
    }
    public boolean hasValidDataInList()
    {
        if(transferList != null) {
            Iterator<TransferData> iterator = transferList.iterator();
            // 查找等待中或传输中的项
            while (iterator.hasNext()) {
                TransferData item = iterator.next();
                // DONE, FAIL, PAUSE and DELETED items stay in the queue but do not count as
                // pending work.
                if (item.status == TransferStatus.WAIT || item.status == TransferStatus.DOING) {   //重要
                    Log.d(TAG, "hasValidDataInList:true");
                    return true;
                }
            }
        }
        Log.d(TAG, "hasValidDataInList:false");
        return false;
    }
    public boolean isRunning() {
        return this.status == TaskStatus.DOING;
    }
    public final boolean canTransfer() {
        boolean ret = false;
        //判断当前是否能做批量处理
        if(status != TaskStatus.PAUSED_BY_MANAGER && status != TaskStatus.PAUSED_BY_USER && status != TaskStatus.FINISHED)
        {
            ret = true;
        }
        Log.d(TAG,"canTransfer:" + (ret?"true":"false"));
        return ret && hasValidDataInList();
    }
    public final boolean isTransferListDone()
    {
        // True even when items remain, if none of them is in WAIT or DOING.
        return transferList == null || transferList.isEmpty() || !hasValidDataInList();
    }
    public void initListAndStartTransfer()
    {
        Log.d(TAG, "initListAndStartTransfer");
        //排队，从数据库读取任务加入任务，开始传输，循环读取数据库，直到没有任务
        if(transferList == null || transferList.isEmpty()) {
            fillTransferList();
        }
        Log.d(TAG, "initListAndStartTransfer fillTransferList:" + transferList);
        // When the refill found nothing, fillTransferList has already finished the task and this
        // is skipped.
        if(transferList != null && !transferList.isEmpty()) {
            doTransfer();
        }
    }

    //填充任务
    public void fillTransferList() {
        List<TransferData> tempList = null;
        try {
            //从数据库读取提交给Samba执行
            if(isDownload(taskType)) {
                tempList = NasDatabaseManager.getInstance().getTransferData(taskType, userId, deviceId, nasAccountId, INIT_LIST_SIZE, null, null);
                Log.d(TAG, "fillTransferList isDownload:" + tempList);
            }
            else if(isUpload(taskType)) {
                Log.d(TAG, "fillTransferList isUpload1");
                //上传优先文件夹图片文件和视频文件
                tempList = NasDatabaseManager.getInstance().getTransferData(taskType, userId, deviceId, nasAccountId, INIT_LIST_SIZE, new String[]{"image", "video"}, null);
                Log.d(TAG, "fillTransferList isUpload2 list:" + tempList);
                if(tempList == null || tempList.isEmpty()) {
                    tempList = NasDatabaseManager.getInstance().getTransferData(taskType, userId, deviceId, nasAccountId, INIT_LIST_SIZE, new String[]{"file"}, null);
                }
                Log.d(TAG, "fillTransferList isUpload3 list:" + tempList);
            }
            else {
                //根据设置读取上传自动图库自动备份
                //先查询图库，再查询文件夹
                boolean galleryAutoEnabled = NASSettings.getInstance().getAutoGalleryBackup(userId, deviceId, nasAccountId);
                if(galleryAutoEnabled ) {
                    boolean all = NASSettings.getInstance().getAllGalleryBackupTypes(userId, deviceId, nasAccountId);
                    if(all) {
                        Log.d(TAG, "fillTransferList getAllGalleryBackupTypes");
                        tempList = NasDatabaseManager.getInstance().getTransferData(taskType, userId, deviceId, nasAccountId, INIT_LIST_SIZE, new String[]{"image", "video"}, null);
                    }
                    else {
                        //根据Settings设置，查询对应图库下面文件夹里面的文件，先要将文件ID转为名称
                        String otherSettings = NASSettings.getInstance().getOtherGalleryBackupTypes(userId, deviceId, nasAccountId);
                        Log.d(TAG, "fillTransferList otherSettings:" + otherSettings);
                        // Settings hold album ids separated by "|"; for example "12|34" becomes
                        // two ids. Each id is turned into its album name by matching "id" in
                        // MediaManager's album list, and ids with no match are dropped.
                        String[] albumIds = otherSettings.split("\\|");
                        List<String> albums = new ArrayList<>();
                        for(int i = 0; i < albumIds.length; i++)
                        {
                            String albumId = albumIds[i];
                            Log.d(TAG, "albumId:" + albumId);
                            List<Map<String, Object>> albumList = MediaManager.INSTANCE.getAlbums("ALL");
                            Log.d(TAG, "fillTransferList albums:" + albumList);
                            for (Map<String, Object> item : albumList)
                            {
                                if(item.get("id").equals(albumId)) {
                                    albums.add((String) item.get("name"));//名称
                                }
                            }
                            Log.d(TAG, "fillTransferList filled albums:" + albums);
                        }
                        tempList = NasDatabaseManager.getInstance().getTransferDataByAlbum(taskType, userId, deviceId, nasAccountId, INIT_LIST_SIZE, albums);
                        Log.d(TAG, "fillTransferList selection list:" + tempList);
                    }
                }
                if(tempList == null || tempList.isEmpty()) {
                    if (NASSettings.getInstance().getAutoFileBackup(userId, deviceId, nasAccountId)) {
                        Log.d(TAG, "fillTransferList getAutoFileBackup");
                        tempList = NasDatabaseManager.getInstance().getTransferData(taskType, userId, deviceId, nasAccountId, INIT_LIST_SIZE, new String[]{"file"}, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(taskType, "fillTransferList Exception:" + e.getMessage());
        }

        if(tempList == null || tempList.isEmpty()) {
            // No rows left means the job is complete: the status becomes FINISHED, the callback
            // runs and the executor shuts down.
            finish();
        }
        else {
            transferList.addAll(tempList);
        }
        Log.d(TAG, "fillTransferList transferList:" + transferList);
    }

    public void doTransfer()
    {
        Log.d(TAG, "doTransfer:" + status + "--data:" + transferList);
        // Subclass hooks run before the loop: file data is filled only when there is something to
        // send, while the device link is always prepared.
        if(canTransfer()) {
            fillMissingFileData();
        }
        getInfoFromDevice();
        // Each pass takes the head of the queue again, so the loop moves on only after the
        // previous item has been removed or has left WAIT and DOING.
        while(canTransfer())
        {
            currentData = getTopTransferData();
            Log.d(TAG, "doTransfer curTransData:" + currentData);
            // The item is marked DOING in memory, in the database and to the UI before anything is
            // tried.
            onTransferItemStart();
            //空间已满的任务直接结束
            if(currentData.fail == FailReason.SPACE_FULL) {
                onTransferItemFinish(false, FailReason.SPACE_FULL);
                Log.e(TAG, "doTransfer FailReason.SPACE_FULL curTransData:" + currentData);
            }
            else
            {
                // Missing credentials fail the current item and quit the whole task, because every
                // later item would need them too.
                if(TextUtils.isEmpty(sambaAccount) || TextUtils.isEmpty(sambaPassword)) {
                    Log.e(TAG, "doTransfer error curTransData:" + currentData);
                    Log.e(TAG, "doTransfer error ip:" + currentData.nasIp +
                            "--sambaAccount:" + sambaAccount +
                            "--sambaPassword empty:" + TextUtils.isEmpty(sambaPassword) +
                            "--this:" + this);
                    onTransferItemFinish(false, FailReason.SAMBA_ACCOUNT_NULL);
                    quit();
                    return; //直接结束吧
                }
                else if(TextUtils.isEmpty(currentData.nasIp)) {
                    onTransferItemFinish(false, FailReason.IP_NULL);
                    Log.e(TAG, "doTransfer error curTransData:" + currentData);
                    Log.e(TAG, "doTransfer error ip:" + currentData.nasIp);
                }
                else {
                    //判断ip正确性
                    //直接关闭，再连接
                    if(!currentData.nasIp.equals(SambaManager.getInstance().getCurIp())
                            || !SambaManager.getInstance().isConnectedSmb()) {
                        Log.d(TAG, "doTransfer closeSmb");
                        SambaManager.getInstance().closeSmb();
                        //传输前先连接Samba
                        boolean bConn = SambaManager.getInstance().connectSmb(currentData.nasIp, sambaAccount, sambaPassword, sambaAccount);
                        Log.d(TAG, "doTransfer connectSmb:" + bConn);
                        if(!bConn) {
                            // A failed connection fails the item and quits the task, leaving any
                            // remaining items unsent.
                            onTransferItemFinish(false, FailReason.SAMBA_CONNECT);
                            quit();
                            return;
                        }
                    }
                    //开始传输
                    transferItem();
                }
            }
        }
        //上边退出说明没有机会传送文件了，要看下是否有任务
        if(!hasValidDataInList())
        {
            notifyDeviceUploadFinish();
            // The device is notified, then the next batch is read. A non-empty batch starts
            // another doTransfer pass through recursion.
            fillTransferList();
            if(!hasValidDataInList()) {//没有可以传输的任务了，完成
                // An empty refill has already finished the task in fillTransferList.
                if(status != TaskStatus.FINISHED) {
                    finish();
                }
            }
            else {
                doTransfer();
            }
        }
    }
    @Override
    public boolean quit()
    {
        Log.e(taskType, "quit");
        // Cancels the running future, then finishes; it always reports true.
        cancelCurrentTask();
        finish();
        return true;
    }

    public void finish() {
        Log.d(TAG, "finish--nas:" + this);
        // The callback must be set, since it is called without a null check. Shutting the executor
        // down lets the current run complete but rejects later submits.
        status = TaskStatus.FINISHED;
        this.callback.onTaskFinish(taskType, userId, deviceId, nasAccountId);//重要，不结束无法下一个
        executorService.shutdown();
        Log.d(TAG, "shutdown");
    }
    //以下为回调函数
    @Override
    public void onProcess(String file, boolean start, long size, long total, long left, long seconds) {
        //更新已传输大小
        String id = String.valueOf(currentData._id);
        String sentSize = String.valueOf(size);
        Log.d(TAG, "onProcess:" + total);
        NasDatabaseManager.getInstance().updateTransferSize(taskType, userId, deviceId, nasAccountId,
                "_id", id, sentSize, String.valueOf(total), String.valueOf(left), seconds);
    }

    //tcp相关
    public boolean isInGetSet(Integer tcpId)
    {
        boolean inGet = getInfoSet.indexOfKey(tcpId) >= 0;
        Log.d(TAG, "isInGetSet:" + inGet);
        return inGet;
    }
    public void onTcpOk(int tcpId, JSONObject result)
    {
        Log.d(TAG, "onTcpOk");
        // Only requests recorded by addSendTcpData are cleared; replies to other ids change
        // nothing.
        boolean inGet = isInGetSet(tcpId);
        if(inGet) {
            getInfoSet.remove(tcpId);
            curTcpId = -1;
        }
    }

    public void onTcpFail(int tcpId)
    {
        Log.d(TAG, "onTcpFail");
        // A failure removes the id from whichever set holds it. Either way the whole task then
        // quits.
        boolean inGet = isInGetSet(tcpId);
        if(inGet) {
            getInfoSet.remove(tcpId);
            curTcpId = -1;
        } else {
            notifyDeviceSet.remove(tcpId);
        }
        quit();
    }

    //公共函数
    public void deleteAllFilesInList() {
        transferList.clear();
    }
    public final boolean isSameFile(TransferData first, TransferData second) {
        //非空且一样
        if(first != null && second != null &&
                ((!TextUtils.isEmpty(first.nasFileId) && first.nasFileId.equals(second.nasFileId)) ||
                        (!TextUtils.isEmpty(first.originalFilePath) && first.originalFilePath.equals(second.originalFilePath)))) {
            return true;
        }
        return false;
    }
    public static void markAsWaiting(TransferData data) {
        data.status = TransferStatus.WAIT;
    }

    /**
     * Swaps the arguments so that the list entry, not the request, decides which fields are
     * compared.
     */
    private boolean matchesFileReversed(TransferData a, TransferData b) {
        return isSameFile(b, a);
    }

    public void updateFileStatusInList(TransferData file, int status)
    {
        // Only the first matching entry is updated.
        for (TransferData data : transferList)
        {
            if (isSameFile(file, data)) {
                data.status = status;
                Log.d(TAG, "updateFileStatusInList  :" + data+ "--status:" + status);
                break;
            }
        }
    }
    public void deleteFileInList(TransferData file)
    {
        Iterator<TransferData> iterator = transferList.iterator();

        // Removes every matching entry, not just the first; the iterator of ConcurrentLinkedQueue
        // allows removal while other threads add.
        while (iterator.hasNext()) {
            TransferData data = iterator.next();
            if (isSameFile(file, data)) {
                iterator.remove();
                Log.d(TAG, "deleteFileInList remove :" + data);
            }
        }
    }
    public void resumeFileInList(TransferData file)
    {
        // Every matching entry is set to WAIT, with the list entry as the first argument of
        // isSameFile.
        transferList.stream()
                .filter(data -> matchesFileReversed(file, data))
                .forEach(NASBaseTask::markAsWaiting);
    }
    public boolean isLocalTask() {
        boolean ret = (this instanceof UploadTask || this instanceof DownloadTask);
        Log.d(TAG, "task:" + this + ", isLocalTask:" + ret);
        return ret;
    }

    //取队首任务
    public TransferData getTopTransferData() {
        TransferData ret = null;
        if(transferList != null && !transferList.isEmpty()) {
            // peek leaves the item in the queue; it is removed later by onTransferItemFinish.
            ret = transferList.peek();
        }
        return ret;
    }
    @Override
    public boolean deleteFiles(String nasType, String account, String gwId, List<TransferData> paths, boolean allFiles)
    {
        // A null currentData never matches. The matching current item is marked DELETED and is
        // also removed from the queue, like every other listed file.
        for(TransferData file:paths) {
            if(isSameFile(currentData, file)) {
                currentData.status = TransferStatus.DELETED;
            }
            deleteFileInList(file);
        }
        return true;
    }
    @Override
    public boolean pauseFiles(String nasType, String account, String gwId, List<TransferData> paths, boolean allFiles)
    {
        Log.d(TAG, "pauseFiles all = " + allFiles);
        // Singly listed files: the item currently in transfer stays queued with status PAUSE, and
        // the other listed files are removed from the queue.
        if(!allFiles) {
            for(TransferData file:paths) {
                if(isSameFile(currentData, file)) {
                    currentData.status = TransferStatus.PAUSE;
                    continue; //暂停单个
                }
                deleteFileInList(file);
            }
        }
        else {
            // Pausing everything marks the current item PAUSE and empties the queue; currentData
            // must be non-null here.
            currentData.status = TransferStatus.PAUSE;
            deleteAllFilesInList();
            return true;//全部暂停
        }
        return true;
    }
    @Override
    public boolean resumeFiles(String nasType, String account, String gwId, String gwName, String cookie, List<TransferData> paths, boolean allFiles)
    {
        Log.d(TAG, "resumeFiles curTransData:" + currentData);
        Log.d(TAG, "resumeFiles transferList:" + transferList);
        Log.d(TAG, "resumeFiles status:" + status);
        // Only entries still in the queue get WAIT again. After a restart, database rows are read
        // again only if the queue is empty.
        for(TransferData file:paths) {
            updateFileStatusInList(file, TransferStatus.WAIT);
        }
        // A paused or idle task is restarted; a running loop picks up the WAIT entries by itself.
        if(status != TaskStatus.DOING) {
            startTask();
        }
        return true;
    }
    public void onTransferItemStart() {
        //传输特定数据的某个项目前，要先将数据库状态修改，然后发广播
        //这里不传传输状态，需要Samba执行过程更新已经传输的数据和时间
        updateStatusAndPost(TransferStatus.DOING, FailReason.NORMAL);
    }

    public final void updateStatusAndPost(int status, int failReason) {
        //传输特定数据的某个项目后，要先将数据库状态修改，然后发广播
        Log.d(TAG, "updateStatusAndPostEvent:" + currentData);
        // Requires currentData: the in-memory item, then its database row by _id, then the UI
        // event on channel "NAS" plus taskType, for example "NASupLoad".
        currentData.status = status;
        currentData.fail = failReason;
        //先将数据库状态修改
        String id = String.valueOf(currentData._id);
        Log.d(TAG, "updateStatusAndPostEvent columnName:_id, value:" + id);
        NasDatabaseManager.getInstance().updateStatus(taskType, userId, deviceId, nasAccountId,
                "_id", id, status, failReason);
        //通知UI
        EventBus.getDefault().post(new NasEvent("NAS" + taskType, buildEventString()));
    }
    public void onTransferItemFinish(boolean success, int failReason) {
        Log.d(TAG, "onTransferItemFinish: " + currentData + "--fail: " + failReason + "--success: " + success);
        int status;
        // PAUSED maps to item status PAUSE and DELETED to DELETED, both with reason NORMAL; any
        // other reason yields DONE or FAIL and is kept. For example, false with SPACE_FULL is
        // stored as FAIL with SPACE_FULL.
        if(failReason == FailReason.PAUSED) //因为暂停导致的异常，不当作完成
        {
            status = TransferStatus.PAUSE;
        } //可以单独处理
        else if(failReason == FailReason.DELETED) //因为取消导致的异常，不当作完成
        {
            status = TransferStatus.DELETED;
        }
        else {
            status = success?TransferStatus.DONE:TransferStatus.FAIL;
        }
        //这里主要更新状态为完成，或者更新为其他状态，并发广播，供UI获取
        if(failReason == FailReason.PAUSED || failReason == FailReason.DELETED)
        {
            failReason = FailReason.NORMAL;
        }
        updateStatusAndPost(status, failReason);
        //重要
        transferList.remove(currentData); //至少要删除自己
    }
    public void onTransferItemExist(TransferData transferData)
    {
        Log.d(TAG, "onTransferItemExist");
        // Only posts to the UI; the database row and the queue are left unchanged.
        EventBus.getDefault().post(new NasEvent("NAS" + taskType, buildExistEventString(transferData)));
    }

    public final String buildEventString() {
        String ret;
        JSONObject temp = new JSONObject();
        try {
            // If a put throws, the keys already added are still sent.
            temp.put("_id", currentData._id);
            temp.put("nasFileId", currentData.nasFileId);
            temp.put("originalFilePath", currentData.originalFilePath);
            temp.put("status", currentData.status);
            temp.put("failReason", currentData.fail);
        } catch (Exception e) {
            Log.e(taskType, "updateStatusAndPostEvent: " + e.getMessage());
        }
        ret = temp.toString();
        Log.d(TAG, "getEventString:" + ret);
        return ret;
    }
    public final String buildExistEventString(TransferData transferData) {
        String ret = "";

        try {
            JSONObject temp = new JSONObject();
            temp.put("_id", transferData._id);
            temp.put("nasfileName", transferData.nasfileName);
            temp.put("fileType", transferData.fileType);
            temp.put("fileSize", transferData.fileSize);
            temp.put("originalFileName", transferData.originalFileName);
            temp.put("originalFilePath", transferData.originalFilePath);
            // The item is always reported as FAIL here, whatever its own status is.
            temp.put("status", TransferStatus.FAIL);
            temp.put("failReason", transferData.fail);
            ret = temp.toString();
            Log.d(TAG, "getEventString: " + ret);
        } catch (Exception e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage(), e);
        }

        // Returns an empty string if building the JSON failed.
        return ret;
    }

    public void prepareForBusiness()
    {
        Log.d(TAG, "prepareForTcp");
        // The router work thread is started once and the reply handler is created once, then both
        // are reused by later calls.
        if(!RouterWorkThread.getInstance().isAlive()) {
            RouterWorkThread.getInstance().start();
        }
        Log.d(TAG, "prepareForTcp RouterWorkThread");
        if(handler == null) {
            handler = RouterWorkThread.getInstance().getMyHandler(onGetDataCallback);
        }
        //开始时判断扫描结果，有扫描结果用扫描结果，如果没有扫描结果，就用mqtt接口
        CPEDevice tempDevice = NASTaskManager.getsInstance().searchRouterList.get(deviceId);
        CPEManage.getInstance().setCurrentCPEDevice(tempDevice);
        // When the device is not in the scan results, a local scan is started and this thread
        // waits for setScanFinish.
        if(tempDevice == null)
        {//扫描指定路由器
            NASTaskManager.getsInstance().startLocalScan();//开始扫描
            scanRequested = true;
            //scanFinished在其他线程改变
            int count = 0;
            // Polls every 300 ms and gives up after the fifth sleep, about 1.5 seconds in all.
            while(!scanFinished) {
                try {
                    Thread.sleep(300);
                    if(++count == 5) {
                        break;
                    }
                    Log.d(TAG, "prepareForTcp scanFinish:" + scanFinished + "--count:" + count);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(taskType, "getInfoFromDevice while:" + e.getMessage());
                }
            }
            // Looks again after the wait: a found device is used over LAN with its cookie,
            // otherwise the link falls back to MQTT for this device.
            tempDevice = NASTaskManager.getsInstance().searchRouterList.get(deviceId);
            CPEManage.getInstance().setCurrentCPEDevice(tempDevice);
            if(tempDevice != null) {//扫到了，走lan协议
                //扫描到根据cookie访问，不需要mqtt协议
                tempDevice.setLanCookie(NASTaskManager.getsInstance().getCookie(deviceId));
            } else {
                NASTaskManager.getsInstance().startMqtt(deviceId);//启动mqtt
            }
        }
        else {
            tempDevice.setLanCookie(NASTaskManager.getsInstance().getCookie(deviceId));
            Log.d(TAG, "prepareForTcp end:" + tempDevice.getOid());
        }
        Log.d(TAG, "prepareForTcp end:" + tempDevice);
    }
    /**
     * Subclass hook, called only for auto backup before the queue is filled; empty here.
     */
    public void startFileScan()
    {
        //子类实现文件扫描
    }
    /**
     * Subclass hook called once per doTransfer pass, before the loop, when there is something to
     * send.
     */
    public void fillMissingFileData() {
        //需要nasFileId和nasfileName的，需要在这里填充，除非后面需要
    }
    /**
     * Called at the start of every doTransfer pass; by default it only prepares the device link.
     */
    public void getInfoFromDevice() {
        prepareForBusiness();//纯lan服务准备
    }
    //tcp方式
    public void notifyDeviceUploadFinish()
    {
        prepareForBusiness();//必走
    }
    @Override
	public String toString() {
        // Credentials and the queue are left out of the string.
        return "NASBaseTask{" +
                "taskType='" + taskType + '\'' +
                ", userId='" + userId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", nasAccountId='" + nasAccountId + '\'' +
                ",status=" + status +
                '}';
    }

//子类中实现下面的函数，否则不实现
    public void transferItem() {
        //开始传输，需要Samba实现该接口
    }
}
