package cn.com.talletia.framework.base

import com.alibaba.android.arouter.facade.template.IProvider

/**
 * 路由服务基类: a service found by its ARouter path, released with [onDestroy].
 */
interface IBaseServiceInterface : IProvider {
    fun onDestroy()
}
