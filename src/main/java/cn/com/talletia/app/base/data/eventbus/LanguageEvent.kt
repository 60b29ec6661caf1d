package cn.com.talletia.app.base.data.eventbus

import com.jeremyliao.liveeventbus.core.LiveEvent

/**
 * Description : 配置变更
 */
class LanguageEvent( val language : String) :LiveEvent
