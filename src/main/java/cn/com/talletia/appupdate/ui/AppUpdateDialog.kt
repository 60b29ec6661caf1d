/*
 * Shows an app-update prompt whose one button either downloads the update package or installs a
 * package that is already fully downloaded. refreshData makes that choice by asking okdownload's
 * StatusUtil whether the target file is complete. startDownload builds a DownloadTask and forwards
 * its listener events to an AppDownloadCallback, which drives the button's label, colour and clip
 * level. When the download completes, installApk runs; for a patch package it first calls BS.patch
 * to produce a separate apk in the cache. The view and binding exist only after onCreateView, so
 * refreshData must be called after the dialog's view is created, for example after showNow.
 */
package cn.com.talletia.appupdate.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import cn.com.talletia.android.util.AppUtils
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.appupdate.R
import cn.com.talletia.appupdate.api.AppDownloadCallback
import cn.com.talletia.appupdate.data.AppVersionResponse
import cn.com.talletia.appupdate.databinding.DialogAppUpdateBinding
import cn.com.talletia.framework.data.utils.DownloadCallback
import cn.com.talletia.framework.data.utils.DownloadConfig
import cn.com.talletia.framework.data.utils.RetryCause
import cn.com.talletia.framework.data.utils.TaskEndCause
import cn.com.talletia.framework.data.utils.bs.BS

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist

import java.io.File

import kotlin.math.floor

/**
 * 【APP升级】Dialog
 */
class AppUpdateDialog : DialogFragment() {
    /**
     * Assigned in onCreateView; refreshData reads it, so calling refreshData earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: DialogAppUpdateBinding

    companion object {
        /**
         * 点击[关闭]按钮
         */
        @JvmStatic
        private fun onCloseClick(dialog: AppUpdateDialog, view: View) {
            // Dismissing with state loss allowed lets the close button work even after the host
            // has saved its instance state.
            dialog.dismissAllowingStateLoss()
        }

        /**
         * 点击[立即安装]按钮
         */
        @JvmStatic
        private fun onUpdateClick(dialog: AppUpdateDialog, isPatch: Boolean, downloadFile: File, view: View) {
            dialog.dismissAllowingStateLoss()
            // installApk falls back to BaseApp.instance or the base app context when the
            // fragment's context is null, so installation does not depend on the fragment still
            // being attached after dismissal.
            dialog.installApk(isPatch, downloadFile)
        }

        /**
         * 开始下载
         */
        @SuppressLint("SetTextI18n")
        @JvmStatic
        private fun startDownload(
            url: String,
            downloadFile: File,
            button: Button,
            dialog: AppUpdateDialog,
            progressThreshold: Int,
            isPatch: Boolean,
            view: View
        ) {
            // Holds every UI reaction to the download; the DownloadListener1 below only converts
            // okdownload events and forwards them here.
            val callback: DownloadCallback = object : AppDownloadCallback() {
                override fun onTaskStart(file: File?) {
                    super.onTaskStart(file)
                    // Disables the tapped button so a second tap cannot enqueue another task while
                    // one runs; onTaskEnd re-enables it.
                    view.isEnabled = false
                    button.setTextColor(
                        ContextCompat.getColor(
                            button.context,
                            android.R.color.white
                        )
                    )
                    // The progress bar is given a max of 100 but kept hidden, because progress is
                    // shown on the button itself.
                    dialog.view?.findViewById<ProgressBar>(R.id.updateProgressBar)?.max = 100
                    dialog.view?.findViewById<ProgressBar>(R.id.updateProgressBar)?.visibility =
                        View.GONE
                    button.text = "0%"
                }

                @SuppressLint("SetTextI18n")
                override fun onProgress(file: File?, currentOffset: Long, totalLength: Long) {
                    super.onProgress(file, currentOffset, totalLength)
                    // Floor of the percentage, e.g. 3,300 of 10,000 bytes gives 33, so the label
                    // reads "33%".
                    val progress = floor(currentOffset * 100.0 / totalLength).toInt()
                    cn.com.talletia.appupdate.utils.Log.i("apk download progress $progress")
                    button.text = "$progress%"
                    // With the threshold of 44 passed from refreshData, the text keeps the
                    // progress colour up to 44% and turns white from 45% onward.
                    button.setTextColor(
                        if (progress > progressThreshold) ContextCompat.getColor(
                            button.context,
                            android.R.color.white
                        ) else ContextCompat.getColor(
                            button.context,
                            R.color.appupdate_btn_progress_full_color
                        )
                    )

                    // 按进度更新按钮背景最上层 ClipDrawable 的裁剪级别
                    button.background.current.run {
                        if (this is LayerDrawable) {
                            // The last layer is the top one; its level uses ClipDrawable's 0 to
                            // 10000 range, so 3,300 of 10,000 bytes gives level 3300. The
                            // totalLength > 0 check avoids a Long division by zero, which would
                            // throw.
                            val clipDrawable = getDrawable(numberOfLayers - 1)
                            if (clipDrawable is ClipDrawable && totalLength > 0) {
                                clipDrawable.level = (currentOffset * 10000 / totalLength).toInt()
                            }
                        }
                    }
                }

                override fun onTaskEnd(file: File?, endCause: TaskEndCause, exception: Exception?) {
                    super.onTaskEnd(file, endCause, exception)
                    if (dialog.view?.findViewById<ProgressBar>(R.id.updateProgressBar) != null) {
                        dialog.view?.findViewById<ProgressBar>(R.id.updateProgressBar)?.visibility =
                            View.GONE
                    }
                    view.isEnabled = true
                    button.setTextColor(
                        ContextCompat.getColor(
                            button.context,
                            android.R.color.white
                        )
                    )
                    // Only on COMPLETED does the label switch to install, and only while the
                    // dialog is still showing; installApk runs either way. Every other end cause
                    // restores the download label, and a toast appears only if the fragment still
                    // has a context.
                    if (endCause == TaskEndCause.COMPLETED) {
                        if (dialog.dialog != null) {
                            if (dialog.dialog!!.isShowing) {
                                button.text = button.context.getString(R.string.lib_update_install)
                            }
                        }
                        dialog.installApk(isPatch, downloadFile)
                    } else {
                        button.text = button.context.getString(R.string.lib_update_new_update)
                        val context = dialog.context
                        if (context != null) {
                            Toast.makeText(
                                context,
                                R.string.lib_update_download_failure,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
            // Every builder setting comes from a default DownloadConfig. The file is stored in
            // downloadFile's parent under its name, the same location refreshData passes to
            // StatusUtil.isCompleted, so a finished file is detected the next time.
            val downloadConfig = DownloadConfig()
            val task = DownloadTask.Builder(url, downloadFile.parentFile)
                .setFilename(downloadFile.name)
                .setWifiRequired(downloadConfig.wifiRequired)
                .setSyncBufferIntervalMillis(downloadConfig.syncBufferIntervalMillis)
                .setSyncBufferSize(downloadConfig.syncBufferSize)
                .setFlushBufferSize(downloadConfig.flushBufferSize)
                .setReadBufferSize(downloadConfig.readBufferSize)
                .setPriority(downloadConfig.priority)
                .setMinIntervalMillisCallbackProcess(downloadConfig.minIntervalMillisCallbackProcess)
                .setAutoCallbackToUIThread(downloadConfig.autoCallbackToUIThread)
                .setConnectionCount(downloadConfig.connectionCount)
                .build()
            task.enqueue(object : DownloadListener1() {
                override fun taskEnd(
                    task: DownloadTask,
                    cause: EndCause,
                    realCause: Exception?,
                    model: Listener1Assist.Listener1Model
                ) {
                    // The cause is mapped by constant name with valueOf, which throws
                    // IllegalArgumentException if TaskEndCause has no constant of the same name;
                    // retry maps to RetryCause the same way.
                    callback?.onTaskEnd(
                        task.file,
                        TaskEndCause.valueOf(cause.name),
                        realCause
                    )
                }

                override fun connected(
                    task: DownloadTask,
                    blockCount: Int,
                    currentOffset: Long,
                    totalLength: Long
                ) {
                    println()
                }

                override fun progress(
                    task: DownloadTask,
                    currentOffset: Long,
                    totalLength: Long
                ) {
                    callback?.onProgress(task.file, currentOffset, totalLength)
                }

                override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
                    callback?.onRetry(
                        task.file,
                        RetryCause.valueOf(cause.name)
                    )
                }

                override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) {
                    callback?.onTaskStart(task.file)
                }
            })
        }

        /**
         * 拦截首次按下的返回键，使弹框不会被返回键关闭
         */
        @JvmStatic
        private fun isBackKey(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
            // Returns true for any back-key event whose repeatCount is 0, which covers an ordinary
            // single press. The key listener in showNow passes this result on, and true consumes
            // the event.
            return keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0
        }
    }

    /**
     * A patch package is turned into a new apk and that apk is installed; a full package is
     * installed directly from downloadFile.
     */
    fun installApk(isPatch: Boolean, downloadFile: File) {
        cn.com.talletia.appupdate.utils.Log.i("[INSTALL] patchAndInstallApk($isPatch, $downloadFile) ")
        // 安装增量包/全量包
        if (isPatch) {
            // 增量更新版本包：先打补丁包为正常安装包，再执行安装
            // 第1步：确定生成的正常安装包文件
            val apk = File((context ?: BaseApp.instance).externalCacheDir, System.currentTimeMillis().toString() + ".apk")
            // 第2步：打补丁包为正常安装包，生成到 apk
            BS.patch(
                BaseApp.instance.applicationInfo.sourceDir,
                apk.absolutePath,
                downloadFile.absolutePath
            )
            // 第3步：安装正常安装包 apk
            cn.com.talletia.appupdate.utils.Log.i("[INSTALL] Install incremental package. apk: $apk")
            AppUtils.installApp(context ?: BaseApp.instance, apk, ".AppUpdateDownloadProvider")//本地apk安装
        } else {
            // 全量包则不打补丁，直接安装
            cn.com.talletia.appupdate.utils.Log.i("[INSTALL] Install full package")
            // If getBaseAppContext returns null, the full package is silently not installed.
            BaseApp.getBaseAppContext()?.run {
                AppUtils.installApp(this, downloadFile, ".AppUpdateDownloadProvider")//本地apk安装
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val disMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(disMetrics)
        // Widens the window to the full display width while keeping the window's current height
        // attribute.
        dialog?.window?.setLayout(
            disMetrics.widthPixels,
            dialog?.window?.attributes?.height!!
        )
        // ColorDrawable(0) is fully transparent, so only the layout's own background is visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0))
    }

    /**
     * 加载dialog布局
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_app_update, container, false)
        // Lets the binding observe LiveData against this fragment's lifecycle.
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the close button is wired here; the update button gets its listener in refreshData,
        // once the URL is known.
        requireView().findViewById<ImageView>(R.id.closeDialogButton)
            .apply {
                setOnClickListener {
                    onCloseClick(this@AppUpdateDialog, it)
                }
            }
    }

    /**
     * 数据刷新
     */
    fun refreshData(response: AppVersionResponse) {
        // Returns without wiring the update button when bo or its url is null. The file name is
        // the last path segment, e.g. "a/b/app.apk" gives "app.apk".
        val url = response.bo?.url ?: return
        val downloadFile = File(context?.externalCacheDir, url.substringAfterLast("/"))
        // 是否是增量版本包
        val isPatch = response.bo?.isPatch == 1
        // 刷新数据
        binding.versionResponse = response
        //------- 实现提示弹框（选择是否要升级app） -------
        if (StatusUtil.isCompleted(url, downloadFile.parentFile.absolutePath, downloadFile.name)) {
            // 下载成功才显示安装啊，点击安装直接使用
            val button = requireView().findViewById<Button>(R.id.updateButton)
            // The file is already complete, so a tap dismisses the dialog and installs without
            // downloading again.
            button.setText(R.string.lib_update_install)
            button.setOnClickListener {
                onUpdateClick(this@AppUpdateDialog, isPatch, downloadFile, it)
            }
        } else {// 尚未下载完成，点击开始下载
            val button = requireView().findViewById<Button>(R.id.updateButton)
            // The 44 passed below is the percentage above which the progress text turns white.
            button.setText(R.string.lib_update_new_update)
            button.setOnClickListener {
                startDownload(
                    url,
                    downloadFile,
                    button,
                    this@AppUpdateDialog,
                    44,
                    isPatch,
                    it
                )
            }
        }
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        // Sets DialogFragment's private mDismissed and mShownByMe flags by reflection, as show
        // would, so that the fragment behaves as a shown dialog. getDeclaredField throws
        // NoSuchFieldException if the library lacks either field.
        val dismiss = DialogFragment::class.java.getDeclaredField("mDismissed")
        dismiss.isAccessible = true
        dismiss.setBoolean(this, false)
        val shown = DialogFragment::class.java.getDeclaredField("mShownByMe")
        shown.isAccessible = true
        shown.setBoolean(this, true)
        // commitNowAllowingStateLoss adds the fragment synchronously and does not throw after
        // state is saved, so the dialog already exists for the settings that follow.
        manager.beginTransaction()
            .add(this, tag)
            .commitNowAllowingStateLoss()
        // Touching outside does not close the dialog, and the key listener swallows the back key
        // through isBackKey, so the close button and the install path are the ways it is
        // dismissed.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setOnKeyListener { di, keyCode, event ->
            if (isBackKey(di, keyCode, event)) {
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }
    }

}
