/*
 * Kills, lists and names processes through ActivityManager.runningAppProcesses. The kill methods
 * request killBackgroundProcesses per package, then read the process list again and judge success
 * by what is still listed. Process-name lookup first scans the running list for this pid and falls
 * back to /proc/<pid>/cmdline when that gives an empty name. isMainProcess compares the result
 * with the package name, which is the default name of an app's main process.
 */
package cn.com.talletia.android.util

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.os.Process

import androidx.annotation.RequiresPermission

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

/**
 * 进程工具类
 *
 */
object ProcessUtils {


    /**
     * 杀掉后台进程
     *
     * @param context Android Context.
     * @param packageName 需要杀掉进程的应用包名
     * @return 进程不存在或杀掉后不再存活返回true, 否则返回false
     */
    @RequiresPermission(Manifest.permission.KILL_BACKGROUND_PROCESSES)
    fun killBackgroundProcesses(context: Context, packageName: String): Boolean {
        val am = context.getSystemService(
                Context.ACTIVITY_SERVICE
        ) as ActivityManager

        // A null or empty process list skips all killing and falls through to true, so a package
        // that is not running counts as success.
        am.runningAppProcesses?.takeIf {
            it.isNotEmpty()
        }?.let { processes ->
            processes.forEach {
                // The kill request repeats once per matching process, since several processes can
                // share a package.
                if (it.pkgList.contains(packageName)) {
                    am.killBackgroundProcesses(packageName)
                }
            }
            // 进程依然存活则返回false
            am.runningAppProcesses?.takeIf {
                it.isNotEmpty()
            }?.forEach {
                if (it.pkgList.contains(packageName)) {
                    // forEach is inline, so this returns from the whole function; one surviving
                    // process that lists the package makes the result false.
                    return false
                }
            }
        }
        return true
    }


    /**
     * 杀掉所有的后台进程
     *
     * @param context [Context]
     * @return 返回被杀掉且不再运行的app包名
     */
    @RequiresPermission(Manifest.permission.KILL_BACKGROUND_PROCESSES)
    fun killAllBackgroundProcesses(context: Context): Set<String> {
        val taskSet = HashSet<String>()
        val am = context.getSystemService(
                Context.ACTIVITY_SERVICE
        ) as ActivityManager
        val processes = am.runningAppProcesses ?: return taskSet
        // Every package in every listed process is requested for killing and recorded before any
        // result is checked.
        processes.forEach { info ->
            info.pkgList.forEach {
                am.killBackgroundProcesses(it)
                taskSet.add(it)
            }
        }
        // 移除仍在运行的应用
        am.runningAppProcesses!!.forEach { info ->
            info.pkgList.forEach {
                // Packages still listed after the kill pass are dropped, e.g. killing {a, b} where
                // b survives returns {a}.
                taskSet.remove(it)
            }
        }
        return taskSet

    }

    /**
     * 从ActivityManager获取当前进程名
     *
     * @param context Android Context
     * @return 返回当前进程名, 获取不到返回空字符串
     */
    fun getMyProcessName(context: Context): String {

        val manager = context.applicationContext.getSystemService(
                Context.ACTIVITY_SERVICE
        ) as ActivityManager
        val runningApps = manager.runningAppProcesses
        // Get current processName
        if (runningApps == null || runningApps.size == 0) return ""
        val pid = Process.myPid()
        runningApps.forEach {
            // Matches on this process's pid; no match, or a null processName, leaves the result
            // "".
            if (it.pid == pid && it.processName != null) {
                return it.processName
            }
        }
        return ""
    }


    /**
     * 获取后台进程
     *
     *  @param context [Context]
     */
    @RequiresPermission(Manifest.permission.KILL_BACKGROUND_PROCESSES)
    fun allBackgroundProcesses(context: Context): Set<String> {
        val packageNames = HashSet<String>()
        val am = context.getSystemService(
                Context.ACTIVITY_SERVICE
        ) as ActivityManager
        am.runningAppProcesses?.forEach {
            packageNames.addAll(it.pkgList)
        }
        return packageNames
    }


    /**
     * 判断是否为主进程
     *
     * @param context Android Context
     */
    fun isMainProcess(context: Context) = getCurrentProcessName(context) == context.packageName

    /**
     *  获取当前进程名称,首先尝试从ActivityManager获取,获取不到则从[proc] 文件获取.
     *
     * @param context Android Context
     * @return 进程name
     */
    fun getCurrentProcessName(context: Context) = getMyProcessName(context).takeIf {
        it.isNotEmpty()
    } ?: getProcessNameFromProc()

    /**
     * 从[proc]文件获取进程名称
     */
    fun getProcessNameFromProc(): String {
        return try {
            val file = File("/proc/" + Process.myPid() + "/" + "cmdline")
            val reader = BufferedReader(FileReader(file))
            // cmdline holds the name followed by NUL bytes; trimming every char at or below ' '
            // strips them along with surrounding whitespace. An unreadable or empty file ends in
            // the catch and yields "".
            val processName = reader.readLine().trim {
                it <= ' '
            }
            reader.close()
            processName
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

}
