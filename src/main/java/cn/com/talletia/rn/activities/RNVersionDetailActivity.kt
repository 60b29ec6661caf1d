/*
 * Shows the release notes and version name of either one history entry or the app's current
 * version. The history link stays visible only for the current version.
 */
package cn.com.talletia.rn.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import cn.com.talletia.rn.R
import cn.com.talletia.rn.databinding.ActivityRnversionDetailBinding
import cn.com.talletia.router.appupdate.AppVersionInfo
import cn.com.talletia.router.appupdate.VersionInfoItem

class RNVersionDetailActivity : AppCompatActivity() {
    var versionInfo: AppVersionInfo? = null
    fun goHistory(view: View) {
        if (versionInfo == null) return
        val intent = Intent(this@RNVersionDetailActivity, RNHistoryActivity::class.java)
        // If a history screen is already in the task, the screens above it are cleared instead of
        // another copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("APP_VERSION_INFO", versionInfo)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appInfo = intent?.getSerializableExtra("APP_VERSION_INFO") as AppVersionInfo
        // Set when a single history entry is opened; absent for the current version.
        val appVersionItem = intent.getSerializableExtra("APP_VERSION_INFO_ITEM") as VersionInfoItem?
        val binding = DataBindingUtil.setContentView<ActivityRnversionDetailBinding>(this, R.layout.activity_rnversion_detail)
        // The history entry's text wins when present; otherwise the app-level versionInfo and
        // versionName are shown.
        binding.versionInfo = appVersionItem?.versionInfo ?: appInfo.versionInfo
        binding.versionName = appVersionItem?.versionName ?: appInfo.versionName
        // The history link is hidden when one history entry is being viewed.
        if (appVersionItem != null) binding.aboutDetailGoHistory.visibility = View.GONE
        // The full app info is kept even when one entry is shown, because goHistory passes it on.
        this.versionInfo = appInfo
    }

    fun goBack(view: View) {
        this.finish()
    }
}
