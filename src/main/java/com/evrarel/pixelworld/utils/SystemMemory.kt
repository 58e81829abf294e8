/*
 * Reports device memory in whole megabytes. Available memory comes from ActivityManager, and total
 * memory is parsed from the first line of /proc/meminfo. Both results are printed as well as
 * returned.
 */
package com.evrarel.pixelworld.utils

import android.app.ActivityManager
import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

object SystemMemory {

    /**
     * 可用内存
     */
    fun getAvailMemory(context: Context): Long {// 获取android当前可用内存大小
        // 回去可用空间
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val outInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(outInfo)
        println("可用内存---->>>" + outInfo.availMem / (1024 * 1024))
        // Integer division by 1048576 truncates: 1,610,612,736 available bytes gives 1536.
        return outInfo.availMem / (1024 * 1024)
    }


    fun getTotalMemory(): Long {
        val memInfoPath = "/proc/meminfo"// 系统内存信息文件
        var firstLine = ""
        val fields: Array<String>
        var totalMemory: Long = 0
        try {
            val fileReader = FileReader(memInfoPath)
            val bufferedReader = BufferedReader(
                fileReader, 8192
            )
            firstLine = bufferedReader.readLine()// 读取meminfo第一行，系统总内存大小


            val regex = "\\s+".toRegex()
            // A first line like "MemTotal:   3891236 kB" splits into ["MemTotal:", "3891236",
            // "kB"], so index 1 holds the kilobyte count.
            fields = firstLine.split(regex, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (num in fields) {
                Log.i(firstLine, "$num\t")
            }

            // Worked through: 3891236 kB times 1024 is 3,984,625,664 bytes, which becomes 3800 MB
            // after the division below.
            totalMemory = Integer.valueOf(fields[1]).toLong() * 1024// 获得系统总内存，单位是KB，乘以1024转换为Byte
            bufferedReader.close()

        } catch (e: IOException) {
        }

        println("总运存--->>>" + totalMemory / (1024 * 1024))
        return totalMemory / (1024 * 1024)
    }

}
