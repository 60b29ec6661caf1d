/*
 * Shows a pickable list of regional server entries beside an index list, with a search filter,
 * pull-to-refresh and a privacy-consent gate in front of loading. onCreate wires views and
 * adapters, then calls SectionedListUpdate.dataUpdate straight away only if consent is already
 * stored; otherwise the consent button triggers it. The update reports back through dateCallback
 * (fresh list, also cached to the file "savedData") or exceptionCallback (list rebuilt from that
 * cache). Both end in initSectionData, which sorts mList and pushes it to the adapters on the UI
 * thread. Picking an entry stores it via MmkvUtils and either returns it to the caller or opens
 * HomeActivity.
 */
package com.talletia.smarthome.ui.fttrnode

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.framework.base.templates.BaseActivity
import cn.com.talletia.framework.data.utils.JsonUtil
import com.talletia.smarthome.R
import com.talletia.smarthome.ui.home.HomeActivity
import com.talletia.smarthome.util.SectionedListUpdate
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.util.Collections

class SectionedListActivity: BaseActivity(), PrivacyDialog.privacyDialogClickListener,
    SectionedListUpdate.UpdateCallback, Refresh.PullToRefreshListener{

    /**
     * Read from the launching Intent in onCreate; decides whether the back button is shown and
     * whether a picked entry or an address-setting result is returned to the caller or leads to
     * HomeActivity.
     */
    private var isFromRN: Boolean = false
    private lateinit var mContext: Context
    private lateinit var mSectionList: ListView
    private lateinit var mIndexList:ListView
    /**
     * Both list adapters are nullable because the search watcher replaces them with new ones bound
     * to mListFilter on the first text change.
     */
    private var mIndexAdapter: IndexListAdapter? = null
    private lateinit var mRefreshableView: Refresh
    private lateinit var mRefreshHead:RelativeLayout
    private var mAdapter: MyAdapter? = null
    /**
     * Stays null until the first search keystroke, so initSectionData uses its presence to tell
     * whether the index list should show the filtered entries.
     */
    private var mAdapterFilter: MyAdapter? = null
    private var mListFilter = mutableListOf<SectionListData>()
    /**
     * An empty string means no search is active, so item clicks index into mList instead of
     * mListFilter.
     */
    private var filterText: String? = ""
    private var mList:MutableList<SectionListData> = mutableListOf()
    /**
     * Three distinct message codes handled in handleMessage: 1 shows the privacy dialog, 2 shows
     * the network dialog, 3 shows the server-info failure toast.
     */
    private var mPrivacyVisibility = 1
    private var mNetWorkDialogVisibility = 2
    private var mLinkException = 3

    private lateinit var runnable: Runnable

    private fun initSectionData(){
        // The built-in entries are used only when neither the network nor the cache produced any
        // data.
        if (mList.isEmpty()){
            mList = mutableListOf(
                SectionListData("https://cloud.example:5443","08616","示例运营商01","0"),
                SectionListData("https://cloud.example:5443","08604","示例运营商02","0"),
                SectionListData("https://cloud.example:5443","08607","示例运营商03","0"),
                SectionListData("https://cloud.example:5443","08617","示例运营商04","0"),
                SectionListData("https://cloud.example:5443","08628","示例运营商05","0"),
                SectionListData("https://cloud.example:5443","08622","示例运营商06","0"),
                SectionListData("https://cloud.example:5443","08633","示例运营商07","0"),
                SectionListData("https://cloud.example:5443","08625","示例运营商08","0"),
                SectionListData("https://cloud.example:5443","08623","示例运营商09","0"),
                SectionListData("https://cloud.example:5443","08608","示例运营商10","0"),
                SectionListData("https://cloud.example:5443","08603","示例运营商11","0"),
                SectionListData("https://cloud.example:5443","08612","示例运营商12","0"),
                SectionListData("https://cloud.example:5443","08621","示例运营商13","0"),
                SectionListData("https://cloud.example:5443","08620","示例运营商14","0"),
                SectionListData("https://cloud.example:5443","08611","示例运营商15","0"),
                SectionListData("https://cloud.example:5443","08614","示例运营商16","0"),
                SectionListData("https://cloud.example:5443","08618","示例运营商17","0"),
                SectionListData("https://cloud.example:5443","08610","示例运营商18","0"),
                SectionListData("https://cloud.example:5443","08632","示例运营商19","0"),
                SectionListData("https://cloud.example:5443","08634","示例运营商20","0"),
                SectionListData("https://cloud.example:5443","08629","示例运营商21","0"),
                SectionListData("https://cloud.example:5443","08613","示例运营商22","0"),
                SectionListData("https://cloud.example:5443","08609","示例运营商23","0"),
                SectionListData("https://cloud.example:5443","08627","示例运营商24","0"),
                SectionListData("https://cloud.example:5443","08606","示例运营商25","0"),
                SectionListData("https://cloud.example:5443","08624","示例运营商26","0"),
                SectionListData("https://cloud.example:5443","08605","示例运营商27","0"),
                SectionListData("https://cloud.example:5443","08626","示例运营商28","0"),
                SectionListData("https://cloud.example:5443","08615","示例运营商29","0"),
                SectionListData("https://cloud.example:5443","08683","示例运营商30","0"),
                SectionListData("https://cloud.example:5443","08682","示例运营商31","0"),
                SectionListData("https://cloud.example:5443","08681","示例运营商32","0"),
                SectionListData("https://cloud.example:5443","08659","示例运营商33","0"),
                SectionListData("https://cloud.example:5443","08600","中国SaaS云平台","0")
            )
        }

        // Sorting by each entry's pinyin value fixes the row order that both adapters and the
        // index list's setSelection(i) depend on.
        Collections.sort(mList, Comparator{data, data1 ->  data.pinyin.compareTo(data1.pinyin) })

        mAdapter?.setList(mList)
        mAdapter?.notifyDataSetChanged()
        // Once a search has started, the index list follows the filtered entries rather than the
        // full list.
        mIndexAdapter?.setList(if (mAdapterFilter != null) mListFilter else mList)
        mIndexAdapter?.notifyDataSetChanged()
    }

    // 请求完成之后，返回当前activity的线程 Callback函数
    override fun dateCallback() {
        // The fresh list replaces mList, and its raw text is written to "savedData" so
        // exceptionCallback can rebuild the list when a later request fails.
        mList = SectionedListUpdate.getList()
        saveIntoFile("savedData", SectionedListUpdate.listString)
        mAdapter?.setList(mList)
        mIndexAdapter?.setList(mList)
        // Adapter refresh and sorting are posted with runOnUiThread because views may only be
        // touched on the main thread.
        runOnUiThread { initSectionData() }
    }

    // 请求报错之后的Callback函数
    override fun exceptionCallback() {
        // A missing or unreadable cache file makes openFileInput or the read throw, which yields
        // "" here so the current mList is kept.
        val result: String = try {
            StringReader(readFromFile("savedData")).readText()
        }catch (e:Exception){
            Log.i("SectionedList", "read from savedData error")
            ""
        }

        if(result.length >0){
            // The cached text is parsed with the same DomainResponse shape as the server reply,
            // and each domainInfo item becomes one SectionListData.
            val savedData = JsonUtil.fromJson(result, DomainResponse::class.java)
            savedData.getResult()?.domainInfo?.let {
                val newList: MutableList<SectionListData> = mutableListOf()
                for (domain in it){
                    // A missing certificateType falls back to "0", the same value the built-in
                    // entries carry.
                    newList.add(SectionListData(domain.scpDomain,domain.areaCode,domain.areaName,domain.certificateType?:"0"))
                }
                mList = newList
            }
            mAdapter?.setList(mList)
            mIndexAdapter?.setList(mList)
        }

        runOnUiThread { initSectionData() }     //防止初始化时网络异常 本地区域仍要初始化
    }

    override fun handleMessage(msg: Message) {
        // Each branch shows one dialog and hides the other, so the privacy and network dialogs are
        // never visible together from these messages.
        if (msg.what == mPrivacyVisibility){
            findViewById<RelativeLayout>(R.id.privacyDialog).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.networkDialog).visibility = View.GONE
        }
        if (msg.what == mNetWorkDialogVisibility){
            findViewById<RelativeLayout>(R.id.privacyDialog).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.networkDialog).visibility = View.VISIBLE
        }

        if (msg.what == mLinkException){
            val toast: Toast = Toast.makeText(this, R.string.fail_to_get_server_info, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1008 is the one used by the address-setting button in onCreate; only a
        // RESULT_OK reply continues, and data is passed through unchanged to the caller when
        // isFromRN is set.
        if (requestCode==1008 &&  resultCode==RESULT_OK){
            if (isFromRN){
                setResult(RESULT_OK, data)
                finish()
            }else{
                val intent = Intent(this, HomeActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Hooked up by name from the layout; returns RESULT_CANCELED with the launching Intent as
     * data.
     */
    fun onBackPress(view: View){
        setResult(RESULT_CANCELED,intent)
        finish()
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new)

        mContext = this
        mSectionList = findViewById(R.id.lv)
        mIndexList = findViewById(R.id.index_list)
        mRefreshableView = findViewById(R.id.refreshable_view)
        mRefreshHead = findViewById(R.id.pull_to_refresh_head)
        // The pull-to-refresh header is made visible only 300 ms after creation via postDelayed on
        // the header view itself.
        runnable = Runnable {
            mRefreshHead.visibility = View.VISIBLE
        }
        mRefreshableView.setOnRefreshListener(this,0)
        mRefreshHead.postDelayed(runnable,300)
        mSectionList.isVerticalScrollBarEnabled = false
        mSectionList.isFastScrollEnabled = false
        mIndexList.isVerticalScrollBarEnabled =false
        mIndexList.isFastScrollEnabled =false
        isFromRN = intent.getBooleanExtra("isFromRN",false)
        // The back button only appears when this screen was opened from the caller that expects a
        // result.
        if (!isFromRN){
            findViewById<View>(R.id.bt_back).visibility = View.GONE
        }
        //云平台地址设置按钮
        findViewById<TextView>(R.id.cloudPlatformAddressSetting).setOnClickListener {
            val intentSetting = Intent(this, AddressSettingActivity::class.java)
            startActivityForResult(intentSetting,1008)
        }

        mAdapter = MyAdapter(this,mList)
        mSectionList.adapter = mAdapter

        // 设置全部的点击事件
        mSectionList.setOnItemClickListener { adapterView, view, i, l ->
            val lineItem:SectionListData = if (filterText == ""){
                mList[i]
            }else{
                mListFilter[i]
            }
            // The picked entry is stored as JSON under the key "choice", the areaCode flag is set,
            // and SectionedListUpdate.serverInfoUpdate is called before the screen closes.
            val lineItemStr: String = JsonUtil.toJson(lineItem)
            MmkvUtils.put("choice", lineItemStr,"stationChoice")
            MmkvUtils.put("areaCode",true)
            SectionedListUpdate.serverInfoUpdate()

            if (isFromRN){
                val intent = Intent()
                intent.putExtra("areaData",lineItemStr)
                setResult(RESULT_OK, intent)
                finish()
            }else{
                val intent = Intent(this, HomeActivity::class.java)
                startActivity(intent)
                finish()
            }
        }

        mIndexAdapter = IndexListAdapter(this,mList)
        mIndexList.adapter = mIndexAdapter
        // The index list row i selects row i of the section list, which relies on both adapters
        // being built over the same list in the same order.
        mIndexList.setOnItemClickListener { adapterView, view, i, l ->
            mSectionList.setSelection(i)
        }
        findViewById<PrivacyDialog>(R.id.privacy_dialog).setPrivacyDialogClickListener(this)
        findViewById<Button>(R.id.privacy_btn_cancel).setOnClickListener {
            finish()
        }
        // Accepting stores the consent so later launches skip the dialog, then starts the first
        // data load.
        findViewById<Button>(R.id.privacy_btn_sure).setOnClickListener{
            // 点击“确认”按钮时
            MmkvUtils.put("privacyAgreement",true)
            findViewById<RelativeLayout>(R.id.privacyDialog).visibility = View.GONE
            SectionedListUpdate.dataUpdate(this)
        }

        // Without stored consent no data request is made; the list stays empty until the user
        // accepts or the network callbacks fill it.
        if (!MmkvUtils.getBoolean("privacyAgreement",false)){
            findViewById<RelativeLayout>(R.id.privacyDialog).visibility = View.VISIBLE
        }else{
            findViewById<RelativeLayout>(R.id.privacyDialog).visibility = View.GONE
            SectionedListUpdate.dataUpdate(this)
        }

        findViewById<Button>(R.id.network_btn_cancel).setOnClickListener {
            findViewById<RelativeLayout>(R.id.privacyDialog).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.networkDialog).visibility = View.GONE
        }

        // Opens the privacy detail screen, re-shows the privacy dialog 500 ms later through
        // message code 1, and records that the network notice was confirmed.
        findViewById<Button>(R.id.network_btn_sure).setOnClickListener{
            val intent = Intent(applicationContext,PrivacyDetailActivity::class.java)
            startActivity(intent)
            getHandler().sendEmptyMessageDelayed(mPrivacyVisibility,500)
            MmkvUtils.put("confirmNetwork",true)
        }

        val searchInput: EditText = findViewById(R.id.uiSearchTopBarSearchHint)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Matching is a plain substring test on areaName; an empty text matches every
                // entry, so clearing the search refills mListFilter with all of mList in the same
                // order.
                filterText = s?.trim().toString()
                mListFilter.clear()
                for (item in mList){
                    if (filterText?.let { item.areaName.contains(it) } == true){
                        mListFilter.add(item)
                    }
                }
                // The filtered list is cleared and refilled in place, so after the first keystroke
                // the existing adapters only need notifying; the first keystroke instead swaps
                // both ListViews onto new adapters over mListFilter.
                if (mAdapterFilter != null){
                    mAdapterFilter!!.notifyDataSetChanged()
                    mIndexAdapter?.notifyDataSetChanged()
                }else{
                    mAdapterFilter = MyAdapter(mContext,mListFilter)
                    mSectionList.adapter = mAdapterFilter

                    mIndexAdapter = IndexListAdapter(mContext,mListFilter)
                    mIndexList.adapter = mIndexAdapter
                }

            }
            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    /**
     * The first tap on the privacy link shows the network notice (message code 2); after that
     * notice is confirmed, taps open the privacy detail screen directly.
     */
    override fun onPrivacyClickListener() {
        val intentPrivacy = Intent(this, PrivacyDetailActivity::class.java)
        if (MmkvUtils.getBoolean("confirmNetwork",false)){
            startActivity(intentPrivacy)
        }else{
            getHandler().sendEmptyMessage(mNetWorkDialogVisibility)
        }
    }

    /**
     * finishRefreshing runs as soon as dataUpdate returns, so the list itself is updated later
     * through dateCallback or exceptionCallback.
     */
    override fun onRefresh() {
        try {
            SectionedListUpdate.dataUpdate(this)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        mRefreshableView.finishRefreshing()
    }

    fun Context.readFromFile(fileName: String):String{
        // bytes are collected first so multi-byte characters split across reads decode correctly
        val byteStream = ByteArrayOutputStream()
        // Reads in 1024-byte chunks until read reports no more bytes (it returns -1 at end of
        // stream), and the use block closes the stream even if a read throws.
        openFileInput(fileName).use { inputStream ->
            val buffer = ByteArray(1024)
            var readLength = 0
            while (true){
                readLength = inputStream.read(buffer)
                if (readLength <= 0){
                    break
                }
                byteStream.write(buffer,0,readLength)
            }
        }
        return String(byteStream.toByteArray(), Charsets.UTF_8)
    }

    /**
     * Returns true only when the whole content was written; MODE_PRIVATE, the default, replaces
     * any earlier file content rather than appending.
     */
    fun Context.saveIntoFile(fileName: String,content: String, mode: Int = Context.MODE_PRIVATE):Boolean{
        var isSuccess = false
        try {
            openFileOutput(fileName,mode).use { outputStream ->
                outputStream.write(content.toByteArray(Charsets.UTF_8))
            }
            isSuccess = true
        }catch (e:Exception){
            isSuccess = false
        }
        return isSuccess
    }

    /**
     * Routed through the handler as message code 3 so the toast is shown from handleMessage
     * instead of directly from the caller's thread.
     */
    override fun linkExceptionToast() {
        getHandler().sendEmptyMessage(mLinkException)
    }

}
