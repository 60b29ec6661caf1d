/*
 * Lists an app's earlier versions from the AppVersionInfo passed in the intent, with dividers
 * between rows.
 */
package cn.com.talletia.rn.activities

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DividerItemDecoration
import cn.com.talletia.rn.R
import cn.com.talletia.rn.databinding.ActivityRnhistoryBinding
import cn.com.talletia.router.appupdate.AppVersionInfo

class RNHistoryActivity : AppCompatActivity() {
    var versionInfo: AppVersionInfo? = null
    override fun onResume() {
        super.onResume()
        // The layout, adapter and divider are all rebuilt on every resume from the same intent
        // extra, which must be present.
        val version = intent.getSerializableExtra("APP_VERSION_INFO") as AppVersionInfo
        val binding = DataBindingUtil.setContentView<ActivityRnhistoryBinding>(this, R.layout.activity_rnhistory)
        val adapter = HistoryAdapter(version, this@RNHistoryActivity)
        binding.info = version
        this.versionInfo = version
        binding.versionList.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        binding.versionList.adapter = adapter
        // Each entry of versionHistory becomes one row in HistoryAdapter.
        adapter.submitList(version.versionHistory)
    }

    fun goBack(view: View) {
        this.finish()
    }
}
