// Stand-in for the Kotlin Android Extensions synthetics (kotlinx.android.synthetic) of layout
// activity_content_image_grid: one property per view id, found in the activity once and then
// kept (as the plugin's view cache does).
package kotlinx.android.synthetic.main.activity_content_image_grid

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.com.talletia.app.base.R
import java.util.WeakHashMap

private val cache = WeakHashMap<Activity, HashMap<Int, View>>()

@Suppress("UNCHECKED_CAST")
private fun <T : View> Activity.cached(id: Int): T =
    cache.getOrPut(this) { HashMap() }.getOrPut(id) { findViewById(id) } as T

val Activity.mBtnBack: View
    get() = cached(R.id.mBtnBack)

val Activity.mBtnOk: Button
    get() = cached(R.id.mBtnOk)

val Activity.mBtnDir: TextView
    get() = cached(R.id.mBtnDir)

val Activity.mBtnPre: TextView
    get() = cached(R.id.mBtnPre)

val Activity.mBtnOrigin: CompoundButton
    get() = cached(R.id.mBtnOrigin)

val Activity.mRecyclerView: RecyclerView
    get() = cached(R.id.mRecyclerView)

val Activity.mFooterBar: View
    get() = cached(R.id.mFooterBar)
