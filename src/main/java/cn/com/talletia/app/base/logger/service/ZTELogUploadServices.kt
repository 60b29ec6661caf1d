/*
 * Registers an implementation of the log-upload interface under an ARouter path and forwards each
 * crash-log call unchanged to CrashReport's static methods. init and onDestroy do nothing, so this
 * class holds no state.
 */
package cn.com.talletia.app.base.logger.service

import android.content.Context
import cn.com.talletia.app.ztelogupload.CrashReport
import cn.com.talletia.router.logupload.LogConfig
import cn.com.talletia.router.logupload.ZTELogUploadInterface
import com.alibaba.android.arouter.facade.annotation.Route
import io.reactivex.Single
import java.io.File

@Route(path = "/com_talletia_log_ztelogupload/zteloguploadservice")
class ZTELogUploadServices: ZTELogUploadInterface {


    override fun onDestroy() {

    }

    override fun init(context: Context?) {

    }

    override fun uploadCrashLog(appBuildVersionName: String, config: LogConfig): Unit{
        CrashReport.uploadCrashLog(
            appBuildVersionName,
            config
        )
    }

    override fun checkCrashLog(): List<File> {
        return CrashReport.checkCrashLog()
    }

    /**
     * CrashReport's Single is returned untouched. The optional progress callback is passed through
     * as the fourth argument.
     */
    override fun upload(appBuildVersionName: String, crashLog: File, config: LogConfig,  process: ((Long, Long) -> Unit)?):Single<Boolean> {
        return CrashReport.upload(appBuildVersionName, crashLog, logConfig = config, process)
    }
}
