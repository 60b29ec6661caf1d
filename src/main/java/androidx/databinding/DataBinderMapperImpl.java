package androidx.databinding;

/**
 * The app's merged data-binding mapper (what the data-binding compiler generates for the app):
 * the mappers of the modules that hold binding layouts, loaded by name.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper("com.talletia.smarthome.DataBinderMapperImpl");
    addMapper("cn.com.talletia.rn.DataBinderMapperImpl");
    addMapper("cn.com.talletia.appupdate.DataBinderMapperImpl");
    addMapper("cn.com.talletia.app.base.DataBinderMapperImpl");
  }
}
