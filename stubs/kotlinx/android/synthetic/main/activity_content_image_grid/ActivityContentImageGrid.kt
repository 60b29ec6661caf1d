// Stand-in for the Kotlin Android Extensions synthetics (kotlinx.android.synthetic) of layout
// activity_content_image_grid: one property per view id, looked up in the activity.
package kotlinx.android.synthetic.main.activity_content_image_grid

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.com.talletia.app.base.R

val Activity.mBtnBack: View
    get() = findViewById(R.id.mBtnBack)

val Activity.mBtnOk: Button
    get() = findViewById(R.id.mBtnOk)

val Activity.mBtnDir: TextView
    get() = findViewById(R.id.mBtnDir)

val Activity.mBtnPre: TextView
    get() = findViewById(R.id.mBtnPre)

val Activity.mBtnOrigin: CompoundButton
    get() = findViewById(R.id.mBtnOrigin)

val Activity.mRecyclerView: RecyclerView
    get() = findViewById(R.id.mRecyclerView)

val Activity.mFooterBar: View
    get() = findViewById(R.id.mFooterBar)
