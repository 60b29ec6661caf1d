/*
 * An edit text that shows its right compound drawable as a clear button only while it has focus
 * and holds text, empties itself when that button area is tapped, and reports text changes to a
 * listener after 500 ms of quiet. The text watcher pushes each new text into a subject, and init
 * subscribes to that subject once, so every constructor calls init. Focus changes and text edits
 * both call setClearDrawableVisible, which swaps only the right drawable. shakeAnimation builds a
 * jitter that setShakeAnimation attaches to the view.
 */
package cn.com.talletia.zui.widgets.edit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation

import androidx.appcompat.widget.AppCompatEditText

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

/**
 *
 *@description (列表搜索框)
 */
class ClearEditText : AppCompatEditText {
    /**
     * The right drawable captured in init before it is hidden; setClearDrawableVisible puts this
     * same instance back when the icon should show.
     */
    private var clearDrawable: Drawable? = null
    /**
     * Mirrors the latest focus state reported to FocusChangeListener.
     */
    private var hasFocus = false
    private var editClickListener : OnEditClickListener? = null
    private var textWatcher: ClearTextWatcher? = null
    private val mPublishSubject: PublishSubject<String> by lazy {
        PublishSubject.create<String>()
    }

    /**
     * Each constructor forces a non-null context and then calls init, so the clear icon, listeners
     * and debounce subscription exist whichever constructor inflates the view.
     */
    constructor(context: Context?) : super(context!!) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle) {
        init()
    }

    @SuppressLint("CheckResult")
    fun init() {
        //获取EditText的DrawableRight
        clearDrawable = compoundDrawables[2]
        //焦点监听登录
        onFocusChangeListener = FocusChangeListener()
        addTextChangedListener(ClearTextWatcher())
        setClearDrawableVisible(false)

        // Only the last text emitted within a 500 ms quiet window reaches onEditTextChanged, on
        // the main thread; typing "a", "ab", "abc" quickly yields one "abc" call. The listener is
        // read as each value arrives, so it may be set after init.
        mPublishSubject.debounce(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { editText: String ->
                editClickListener?.onEditTextChanged(editText)
            }.subscribe()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                event.x.apply {
                    // The tap counts as a clear only when x lies over the drawable area; with
                    // width 500, totalPaddingRight 60 and paddingRight 10, x must fall between 440
                    // and 490.
                    if (this > width - totalPaddingRight.toFloat() && this < width - paddingRight.toFloat()) {
                        setText("")
                        editClickListener?.onClearEditor()
                    }
                }
            }
            else -> {
            }
        }
        // The event is still passed on after a clear, so normal focus and cursor handling happen.
        return super.onTouchEvent(event)
    }


    /**
     * 是否显示清除按钮
     */
    fun setClearDrawableVisible(isVisible: Boolean) {
        // Null hides the icon; the other three drawables are re-read, so only the right slot
        // changes.
        val clearIcon = if (isVisible) clearDrawable else null
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], clearIcon, compoundDrawables[3])
    }

    /**
     * 晃动
     * @param counts 1秒钟晃动次数
     */
    fun shakeAnimation(counts: Int) : Animation{
        // CycleInterpolator turns the 10 px move into counts sine cycles over 1000 ms, swinging
        // between -10 and +10 px on both axes; 5 gives five shakes in one second.
        val animation = TranslateAnimation(0f, 10f, 0f, 10f)
        animation.interpolator = CycleInterpolator(counts.toFloat())
        animation.duration = 1000
        return animation
    }

    /**
     * 点击清除按钮，回调
     */
    fun setOnEditClickListener(onEditClickListener: OnEditClickListener) {
        this.editClickListener = onEditClickListener
    }

    /**
     * 输入内容变化回调
     */
    interface OnEditClickListener{
        fun onClearEditor()
        fun onEditTextChanged(changeText : String)
    }

    fun setShakeAnimation(){
        this.animation = shakeAnimation(5)
    }

    /**
     * 监听焦点变化
     */
    private inner class FocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            this@ClearEditText.hasFocus = hasFocus
            // The icon appears on gaining focus only when text is present, and always hides on
            // losing focus.
            if (this@ClearEditText.hasFocus) {
                setClearDrawableVisible(text.toString().isNotEmpty())
            }
            else {
                setClearDrawableVisible(false)
            }
        }

    }


    /**
     * 监听输入内容
     */
    private inner class ClearTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Every change, including the empty text set by a clear, goes into the debounced
            // stream.
            mPublishSubject.onNext(s.toString())
            // hasFocus() here is the View method, not the stored field; the icon shows only for
            // non-empty text in a focused view.
            setClearDrawableVisible(text.toString().isNotEmpty() && hasFocus())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

}
