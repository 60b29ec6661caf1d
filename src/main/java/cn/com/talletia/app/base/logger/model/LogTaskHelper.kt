package cn.com.talletia.app.base.logger.model

/** 日志捞取任务key **/
internal const val LOG_TASK_KEY = "logTask"

/** 盖包任务数量key **/
internal const val SALVAGE_TASK_COUNT_KEY = "salvageTaskCount"

/** 重新捞取日志任务，盖包 key **/
internal const val SALVAGE_TASK_KEY = "salvageTask"

/** 日志捞取任务状态待执行 **/
var LOG_TASK_TODO = 0

/** 日志捞取任务状态运行中 **/
internal var LOG_TASK_RUNNING = 1

/** 日志捞取任务状态已完成 **/
var LOG_TASK_PROCESSED = 2

/** 日志捞取任务状态执行失败 **/
internal var LOG_TASK_FAILED = -1
