// Stand-in for the Kotlin Android Extensions synthetics (kotlinx.android.synthetic) of layout
// fragment_camera: one property per view id, found in the fragment's view once and then kept
// (as the plugin's view cache does), so a view taken out of its parent is still reached.
package kotlinx.android.synthetic.main.fragment_camera

import android.view.TextureView
import android.view.View
import androidx.fragment.app.Fragment
import cn.com.talletia.app.base.R
import java.util.WeakHashMap

private val cache = WeakHashMap<View, TextureView>()

val Fragment.textureView: TextureView
    get() = requireView().let { root -> cache.getOrPut(root) { root.findViewById(R.id.textureView) } }
