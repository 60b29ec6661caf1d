/*
 * Lets the user edit the cloud platform address and certificate type, then saves them. On open, it
 * parses the stored choice JSON from the stationChoice namespace into mChoice, falling back to
 * defaultChoice, and shows the stored address. Typed text is mirrored into ipAddress. Confirm
 * validates it, writes the choice, the address, the areaCode flag and signatureChoice back to
 * MMKV, and returns the JSON as areaData. Five taps on the prompt reveal radio buttons that edit
 * defaultChoice.certificateType, which confirm copies into the saved choice.
 */
package com.talletia.smarthome.ui.fttrnode

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.framework.base.templates.BaseActivity
import cn.com.talletia.framework.data.utils.JsonUtil
import com.google.gson.Gson
import com.talletia.smarthome.R
import java.util.regex.Pattern

class AddressSettingActivity : BaseActivity() {
    /**
     * Mirrors the edit text and starts from the stored address.
     */
    private var ipAddress: String? =null
    /**
     * Counts prompt taps and is never reset while the screen is open.
     */
    private var number:Int = 0
    /**
     * Serves as the fallback choice and as the source of the areaCode, areaName and
     * certificateType copied into every saved choice.
     */
    private var defaultChoice = SectionListData("https://smart-cloud.example:5443",
        "00001",
        "云平台地址","0")
    private lateinit var mChoice : SectionListData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_platform_address_setting)

        // The fallback JSON is built before the signatureChoice check below, so the parsed
        // fallback keeps certificateType "0".
        val getJson = MmkvUtils.getString("choice", JsonUtil.toJson(defaultChoice), "stationChoice")
        // A stored "1" preselects selfSignatureBtn, and any other value leaves the default.
        if (MmkvUtils.getString("signatureChoice") == "1"){
            defaultChoice.certificateType = "1"
        }
        mChoice = Gson().fromJson(getJson, SectionListData::class.java)

        // When no address is stored, it falls back to defaultChoice.scpDomain.
        ipAddress = MmkvUtils.getString("cloudPlatformAddress",defaultChoice.scpDomain)
        val uiAddressEditHint = findViewById<CustomClearEditText>(R.id.uiAddressEditHint)
        uiAddressEditHint.setText(ipAddress)

        uiAddressEditHint.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke updates ipAddress, so a click reads the latest text, untrimmed
                // until it is saved.
                ipAddress = s.toString()
            }

        })

        findViewById<FrameLayout>(R.id.address_btn).setOnClickListener {
            // The whole string must match WEB_URL and must contain no character in the CJK
            // ideograph range U+4E00 to U+9FA5; either failure shows the same toast.
            if(Patterns.WEB_URL.matcher(ipAddress).matches()) {
               if (!Pattern.compile("[\\u4E00-\\u9FA5]").matcher(ipAddress).find()) {
                   mChoice.scpDomain = ipAddress.toString().trim()
                   mChoice.areaCode = defaultChoice.areaCode
                   mChoice.areaName = defaultChoice.areaName
                   mChoice.certificateType = defaultChoice.certificateType

                   var selectContent = JsonUtil.toJson(mChoice)
                   Log.e("dev_log", "selectContent:" + selectContent)

                   // This JSON is what SplashActivity.dateCallback later passes on as areaData.
                   MmkvUtils.put("choice", selectContent,"stationChoice")
                   MmkvUtils.put("cloudPlatformAddress",mChoice.scpDomain)
                   // A true value sends SplashActivity.navigateToNext down the data-update path on
                   // later launches.
                   MmkvUtils.put("areaCode", true)
                   if (defaultChoice.certificateType != null){
                       MmkvUtils.put("signatureChoice",defaultChoice.certificateType!!)
                   }
                   val inter = Intent()
                   inter.putExtra("areaData", selectContent)
                   // Returns the saved JSON to the caller.
                   setResult(RESULT_OK, inter)

                   finish()
               } else {
                   Toast.makeText(this, R.string.url_format_error, Toast.LENGTH_SHORT).show()
               }
            }else{
                Toast.makeText(this, R.string.url_format_error, Toast.LENGTH_SHORT).show()
            }

        }

        val confirmPrompt = findViewById<LinearLayout>(R.id.confirmPrompt)
        val signatureLayout= findViewById<LinearLayout>(R.id.signatureLayout)

        confirmPrompt.setOnClickListener {
            // The fifth and every later tap show the signature options.
            number++
            if (number >= 5){
                signatureLayout.visibility = View.VISIBLE
            }
        }

        var signatureBtn = findViewById<RadioButton>(R.id.signatureBtn)
        var selfSignatureBtn = findViewById<RadioButton>(R.id.selfSignatureBtn)

        // The initial selection reflects certificateType after the stored signatureChoice check.
        if (defaultChoice.certificateType == "1"){
            selfSignatureBtn.isChecked = 1==1
        }
        else{
            signatureBtn.isChecked = 1==1
        }

        // These selections change only defaultChoice, and nothing is persisted until confirm.
        signatureBtn.setOnCheckedChangeListener { _, b ->
            if (b){
                defaultChoice.certificateType = "0"
            }
        }

        selfSignatureBtn.setOnCheckedChangeListener { _, b ->
            if (b){
                defaultChoice.certificateType = "1"
            }
        }
    }

    /**
     * Closes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    fun onBackPress(view: View) {
        finish()
    }
}
