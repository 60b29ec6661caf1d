package cn.com.talletia.router.base

import com.alibaba.android.arouter.facade.template.IProvider

/**
 * The base service found at route /cn_com_talletia_base/zteBaseService.
 */
interface IZTEBaseInterface : IProvider
