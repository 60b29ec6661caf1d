/*
 * Holds the intent extra keys, request and result codes and defaults used by the picker screens,
 * plus mutable crop settings. The var fields are shared global state: ImageCropActivity reads
 * outPutX, outPutY, focusWidth, focusHeight and style when it starts, so callers must set them
 * before launching it.
 */
package cn.com.talletia.zui.widgets.imagepicker

import cn.com.talletia.zui.widgets.imagepicker.view.CropImageView

/**
 *
 *@description (常量配置)
 */
object PickerConfig{

    /***多选 */
    const val MAX_SELECT_SIZE = "max_select_size"
    /***最大选择的图片数 */
    const val MAX_SELECT_COUNT = "max_select_count"
    /***单选模式 */
    const val SINGLE_MODE = "single_mode"
    /***数据源 */
    const val PRE_RAW_LIST = "pre_raw_List"
    const val DEFAULT_SELECTED_LIST = "default_list"
    /***最大多选 尺寸 */
    const val DEFAULT_SELECTED_MAX_SIZE: Long = 30 * 1024 * 1024
    /***最大多选 数量 */
    const val DEFAULT_SELECTED_MAX_COUNT = 40
    /***是否原图 */
    const val EXTRA_ORIGIN_RESULT = "select_origin"
    /***显示原图 */
    const val SHOW_ORIGIN = "show_origin"
    const val SELECT_MODE = "select_mode"
    /***拍照 */
    const val SHOW_CAMERA = "show_camera"

    const val EXTRA_RESULT = "select_result"
    const val PICKER_IMAGE = 100
    const val PICKER_IMAGE_VIDEO = 101
    const val PICKER_VIDEO = 102
    const val DEFAULT_GRID_SPAN_COUNT = 3
    const val GRID_SPAN_COUNT = "grid_span_count"
    const val LOG_TAG = "MediaPicker"
    /***待选择界面的间隔 */
    const val GridSpace = 4
    const val RESULT_CODE = 19901026
    const val RESULT_UPDATE_CODE = 1990
    /**
     * ImageCropActivity finishes with this code on back or the left icon.
     */
    const val RESULT_CANCEL_CODE = 1991


    const val CAN_CROP = "crop"
    const val EXTRA_CROP_PATH_RESULT = "extra_crop_path_result"

    const val EXTRA_PATH_RESULT = "select_path_result"
    //照片裁切的长宽
     var outPutX: Int = 1000
     var outPutY: Int = 1000
     /**
      * Size of the crop frame ImageCropActivity sets on CropImageView.
      */
     var focusWidth: Int = 800
     var focusHeight: Int = 800
     var style:CropImageView.Style = CropImageView.Style.RECTANGLE
    }
