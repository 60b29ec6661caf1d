// Stand-in for the Kotlin Android Extensions synthetics (kotlinx.android.synthetic) of layout
// fragment_camera: one property per view id, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_camera

import android.view.TextureView
import androidx.fragment.app.Fragment
import cn.com.talletia.app.base.R

val Fragment.textureView: TextureView
    get() = requireView().findViewById(R.id.textureView)
