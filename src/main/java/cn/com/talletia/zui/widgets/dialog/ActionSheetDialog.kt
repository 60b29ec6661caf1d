/*
 * Builds a dialog anchored to the bottom of the screen, with a title, a scrollable column of rows
 * and a cancel view. builder() must run before any setter or show(), because it inflates the
 * layout, finds the views and creates the Dialog, which the other methods reach through !!. Rows
 * are collected in items as text or checkbox entries. show() empties the content column and then
 * asks each entry, in insertion order, to add itself with its index and the total count, so each
 * row decides on its own divider. The nested Builder creates and prepares an instance at
 * construction and wraps the add calls with string and colour resource ids.
 */
package cn.com.talletia.zui.widgets.dialog

import android.app.Dialog
import android.content.Context
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import cn.com.talletia.zui.R

/**
 * 从屏幕最下方弹出的dialog
 */
class ActionSheetDialog(private val context: Context) {
    /**
     * The display width sets the dialog's minimum width, and its height caps long lists at half
     * the screen.
     */
    private val display: Display = (context
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    private var dialog: Dialog? = null
    private var titleView: TextView? = null
    private var cancelView: TextView? = null
    //整个actionlist容器
    private var contentLayout: LinearLayout? = null


    private var scrollView: ScrollView? = null
    /**
     * Null until the first add call creates it; callers can read it but only the add methods
     * change it.
     */
    var items: MutableList<SheetDialogItem>? = null
        private set


    /**
     * 设置cancel文字颜色
     */
    fun setCancelColor(color:Int){
        // Unlike the other setters this returns Unit, so it cannot be chained.
        this.cancelView!!.setTextColor(color)
    }

    /**
     * 设置cancel是否可见
     */
    fun setCancelVisible(visible:Boolean):ActionSheetDialog{
        this.cancelView!!.visibility = if(visible) View.VISIBLE  else View.GONE
        return this
    }
    fun setCancelable(cancelable:Boolean):ActionSheetDialog{
        this.dialog!!.setCancelable(cancelable)
        return this
    }
    fun setCanceledOnTouchOutside(canceledOnTouchOutside:Boolean):ActionSheetDialog{
        this.dialog!!.setCanceledOnTouchOutside(canceledOnTouchOutside)
        return this
    }
    /**
     * 设置标题字符串
     */
    fun setTitle(title: String?): ActionSheetDialog {
        // The title view is made visible only by this call, including when title is null.
        titleView!!.visibility = View.VISIBLE
        titleView!!.text = title
        return this
    }

    /**
     * 添加自定义选项
     */
    fun addSheetTextItem(item: TextSheetDialogItem): ActionSheetDialog {
        if (items == null) {
            items = ArrayList()
        }
        items!!.add(item)
        return this
    }

    /**
     * Building the CheckBoxSheetDialogItem inflates its row view right away, before show() is
     * called.
     */
    fun addSheetCheckBoxItem(title:String?, isChecked:Boolean, listener: OnSheetDialogItemListener?):ActionSheetDialog{
        if (items == null) {
            items = ArrayList()
        }
        this.addSheetCheckBoxItem(CheckBoxSheetDialogItem(title,isChecked,listener))
        return this
    }
    /**
     * 添加文本显示条目
     */
    fun addSheetTextItem(title:String?,listener: OnDialogItemClickListener?=null): ActionSheetDialog {
        if (items == null) {
            items = ArrayList()
        }
        this.addSheetTextItem(TextSheetDialogItem(title,listener))
        return this
    }
    /**
     * 添加文本显示条目
     */
    fun addSheetTextItem(title:String?,@ColorRes color:Int,listener: OnDialogItemClickListener?=null): ActionSheetDialog {
        if (items == null) {
            items = ArrayList()
        }
        this.addSheetTextItem(TextSheetDialogItem(title,color,listener))
        return this
    }
    /**
     * 添加自定义选项
     */
    fun addSheetCheckBoxItem(item: CheckBoxSheetDialogItem): ActionSheetDialog {
        if (items == null) {
            items = ArrayList()
        }
        items!!.add(item)
        return this
    }
    /**
     * 添加一个带checkbox的动作条目
     */
    fun addSheetCheckBoxItem(title:String?,isChecked:Boolean,iconId:Int,listener:OnSheetDialogItemListener?):ActionSheetDialog{
        if (items == null) {
            items = ArrayList()
        }
        this.addSheetCheckBoxItem(CheckBoxSheetDialogItem(title,isChecked,iconId,listener))
        return this
    }
    /**
     * Dismisses directly, while dismiss() below goes through Dialog.cancel and only when the
     * dialog is showing.
     */
    private fun onCancelClick(view: View) {
        dialog!!.dismiss()
    }
    fun dismiss(){
        if(dialog!!.isShowing){
            dialog!!.cancel()
        }
    }
    fun isShowing():Boolean{
        return dialog!!.isShowing
    }
    /**
     * item的基础类
     */
    open inner class SheetDialogItem(var title: String?) :
        ISheetItemDialog {
        /**
         * Only checkbox entries set this view; text entries keep their TextView in their own
         * field.
         */
        override var itemView: View? = null
        /**
         * The base version adds nothing, so a plain SheetDialogItem shows no row.
         */
        open fun addItem(lLayout_content: ViewGroup?, count: Int, size: Int) {
        }

    }

    /**
     * 普通动作条目
     */
    inner class TextSheetDialogItem : SheetDialogItem {
        var listener: OnDialogItemClickListener?
        var textView: TextView

        /**
         * The text size is in sp (setTextSize(float)), and the colour comes from a fixed resource;
         * the other constructor resolves a caller-given colour resource id instead.
         */
        constructor(title: String?,listener: OnDialogItemClickListener?):super(title){
            this.listener = listener
            this.textView = TextView(context)
            this.textView.text = title
            this.textView.setTextSize(18f)
            this.textView.gravity = Gravity.CENTER
            this.textView.setBackgroundResource(R.drawable.public_background_image)
            val textColor = ContextCompat.getColor(context, R.color.Search_Edit)
            this.textView.setTextColor(textColor)
        }
        constructor(title: String?,@ColorRes color:Int,listener: OnDialogItemClickListener?):super(title){
            this.listener = listener
            this.textView = TextView(context)
            this.textView.text = title
            this.textView.setTextSize(18f)
            this.textView.gravity = Gravity.CENTER
            this.textView.setBackgroundResource(R.drawable.public_background_image)
            val textColor = ContextCompat.getColor(context, color)
            this.textView.setTextColor(textColor)
        }
        /**
         * The dialog is dismissed before the listener runs, so the listener receives a dialog that
         * is already closing.
         */
        private fun onItemClick(dialog: ActionSheetDialog, item:TextSheetDialogItem, view: View?) {
            dialog.dismiss()
            item.listener?.onClick(view,dialog)
        }
        override fun addItem(lLayout_content: ViewGroup?, count: Int, size: Int) {
            // Converts 45dp to pixels with rounding: at density 2.0 this is 90.5, truncated to 90;
            // at 1.5 it is 68.
            var heightPx:Int =(45*context.resources.displayMetrics.density+0.5f).toInt()
            this.textView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx)
            //监听文本点击事件
            this.textView.setOnClickListener {
                onItemClick(this@ActionSheetDialog,this,it)
            }
            // Re-adding the same TextView on a later show() depends on show() having removed it
            // from this layout first, since a view can have only one parent.
            lLayout_content!!.addView(this.textView)

            // A one-pixel divider follows every row but the last: with size 3, rows 0 and 1 get
            // one and row 2 does not.
            if (count < size - 1) {
                val line = View(context)
                line.setBackgroundResource(R.color.MDLINE)
                val lineParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                line.layoutParams = lineParams

                lLayout_content.addView(line)
            }
        }

    }

    /**
     * 自定义带checkbox类型的item
     */
    inner class CheckBoxSheetDialogItem(title: String?, isChecked:Boolean, private val listener: OnSheetDialogItemListener?) :
        SheetDialogItem(title), CompoundButton.OnCheckedChangeListener {
        var checkBox: CheckBox? = null
        var textView: TextView? = null
        var icIcon: ImageView? = null
        var viewLine: View? = null
        var iconId:Int = 0
        var isChecked:Boolean = false


        private fun toggleCheck(view:View){
            val cb = checkBox
            if(cb!=null){
                cb.isChecked= !cb.isChecked
            }
        }
        /**
         * 初始化view
         */
        init {
            // The field is assigned before initViews because initViews reads it; iconId is still 0
            // at this point.
            this.isChecked = isChecked
            this.initViews()
        }
        /**
         * The primary constructor has already inflated a row without an icon. This runs initViews
         * again after setting iconId, and the new inflation replaces every view reference, so the
         * row that is added later carries the icon.
         */
        constructor(title: String?, isChecked:Boolean,iconId:Int, listener: OnSheetDialogItemListener?):this(title,isChecked,listener){
            this.iconId = iconId
            this.isChecked = isChecked
            this.initViews()
        }
        override fun addItem(lLayout_content: ViewGroup?, count: Int, size: Int) {
            // This uses the same divider rule as text rows, but toggles the divider built into the
            // inflated layout.
            this.viewLine!!.visibility = if (count < size - 1) View.VISIBLE else View.GONE
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lLayout_content!!.addView(this.itemView, lp)
        }

        private fun initViews(){
            val inflater = LayoutInflater.from(this@ActionSheetDialog.context)
            val resLayoutId = R.layout.dialog_actionsheet_item_view
            // Inflating with a null root drops the layout's root parameters, so addItem supplies
            // match-parent width and wrap-content height.
            this.itemView = inflater.inflate(resLayoutId, null)
            //初始化子view
            this.textView = this.itemView?.findViewById(R.id.tv_content)as TextView
            this.viewLine = this.itemView?.findViewById(R.id.view_line)
            this.checkBox = this.itemView?.findViewById(R.id.cb_sheet_check)
            this.icIcon = this.itemView?.findViewById<ImageView>(R.id.iv_sheet_icon)?.apply { if (iconId > 0) setImageResource(iconId) }

            //监听事件
            // Tapping anywhere on the row flips the checkbox, which in turn reports the change
            // through onCheckedChanged.
            this.itemView?.setOnClickListener(::toggleCheck)

            //设置数据
            this.textView!!.text = this.title
            // The initial state is set before the listener is attached, so setting it does not
            // fire the callback.
            this.checkBox!!.isChecked = isChecked
            this.checkBox!!.setOnCheckedChangeListener(this)
            this.icIcon!!.visibility = if(iconId>0) View.VISIBLE else View.GONE
        }
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            listener?.onCheckedChanged(buttonView,isChecked)
        }
    }

    /**
     * 核心方法 为scrollview装填条目
     */
    private fun populateItems() {
        // A null list counts as size 0, so nothing is added.
        val listSize = items?.size ?: 0
        if (items != null && listSize > 0) {
            // 添加条目过多的时候控制高度
            if (listSize >= 7) {
                // The cast requires the scroll view's parent in the layout to be a LinearLayout.
                val params = scrollView!!.layoutParams as LinearLayout.LayoutParams
                params.height = display.height / 2
                scrollView!!.layoutParams = params
            }
            // 循环添加条目
            var i = 0
            for (sheetItem in items!!) {
                val size = items!!.size
                sheetItem.addItem(contentLayout, i, size)
                i++
            }
        }
    }

    /**
     * 创建
     */
    fun builder(): ActionSheetDialog {
        // 获取Dialog布局
        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_actionsheet, null)


        // 设置Dialog最小宽度为屏幕宽度
        view.minimumWidth = display.width

        // 获取自定义Dialog布局中的控件
        scrollView = view.findViewById(R.id.sLayout_content) as ScrollView
        contentLayout = view.findViewById(R.id.lLayout_content) as LinearLayout
        titleView = view.findViewById(R.id.txt_title) as TextView
        cancelView = view.findViewById(R.id.txt_cancel) as TextView
        cancelView!!.setOnClickListener(::onCancelClick)
        // 定义Dialog布局和参数
        dialog = Dialog(context, R.style.ActionSheetDialogStyle)
        dialog!!.setContentView(view)
        // Without a window the dialog still exists, but bottom gravity and the offsets are not
        // applied.
        val dialogWindow = dialog!!.window ?: return this
        // The sheet sits at the bottom, centered horizontally, with zero x/y offsets.
        dialogWindow.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        val lp = dialogWindow.attributes
        lp.x = 0
        lp.y = 0
        dialogWindow.attributes = lp

        return this
    }

    fun show() {
        // Clearing first lets show() be called again without duplicate rows, and lets the same row
        // views be attached once more.
        contentLayout!!.removeAllViews()
        populateItems()
        dialog!!.show()
    }

    /**
     * An interface with no members; OnSheetDialogItemListener extends it.
     */
    interface OnActionItemClickListener

    interface ISheetItemDialog {
        val itemView: View?
    }

    interface OnDialogItemClickListener{
        fun onClick(v: View?,dialog: ActionSheetDialog)
    }
    interface OnSheetDialogItemListener: OnActionItemClickListener {
        /**
         * item的check状态改变时触发的回调
         * @param buttonView dialog itemn中的checkbox
         * @param isChecked check状态改变标志
         */
        fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean)
    }

    public enum class SheetItemColor(val value: String) {
        Blue("#037BFF"), Red("#FD4A2E");
    }

    class Builder (private val context: Context){
        /**
         * builder() runs at construction, so cancelable() and the add methods can reach the inner
         * Dialog right away.
         */
        private val dialog:ActionSheetDialog = ActionSheetDialog(context).builder()

        fun addMenu(@StringRes strId:Int,@ColorRes colorId:Int, listener: OnDialogItemClickListener?):Builder{
            dialog.addSheetTextItem(context.getString(strId),colorId,listener)
            return this
        }
        fun addMenu(@StringRes strId:Int,listener: OnDialogItemClickListener?):Builder{
            // Rows added without a colour use item_normal_color.
            dialog.addSheetTextItem(context.getString(strId),R.color.item_normal_color,listener)
            return this
        }
        fun cancel():Builder{
            // This adds an ordinary text row, separate from the layout's cancel view. The row's
            // own click handler has already dismissed the dialog, so this dismiss() finds it not
            // showing and does nothing.
            dialog.addSheetTextItem(context.getString(R.string.str_cancel),R.color.item_normal_color,object :OnDialogItemClickListener{
                override fun onClick(v: View?, dialog: ActionSheetDialog) {
                    dialog.dismiss()
                }
            })

            return this
        }
        fun build():ActionSheetDialog{
            return dialog
        }
        fun cancelable(cancelable: Boolean):Builder{
            dialog.setCancelable(cancelable)
            // A single flag controls both back-press cancelling and touch-outside cancelling.
            dialog.setCanceledOnTouchOutside(cancelable)
            return this
        }
        fun hasMenu():Boolean{
            // Returns false both when nothing was ever added (items null) and when the list is
            // empty.
            return dialog.items?.isNotEmpty()?:false
        }
        /**
         * Shows the prepared dialog directly; build() is only needed to get the instance.
         */
        fun show(){
            dialog.show()
        }
    }

}
