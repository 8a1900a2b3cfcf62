/*
 * Runs an optional local HTTP server built on ComboLocalServer and keeps a list of asset paths
 * found under the ComboSDK assets folder. The server is on or off by a global boolean parameter.
 * Scanning and server start both run in coroutines on Dispatchers.IO inside this object's own
 * scope. The server instance and the asset list are each guarded by their own lock, and an atomic
 * flag stops two starts from overlapping. Failures are logged and reported through
 * ErrorTrackingManager.
 */
package com.privetec.sdk.combo.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.AssetManager

import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.LocalServerError
import com.privetec.sdk.combo.nano.ComboLocalServer
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.uriEncode

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Acts as its own coroutine scope by borrowing MainScope's context, so stopServer can cancel every
 * job launched here with a single cancelChildren call.
 */
object LocalServerManager : CoroutineScope {
    private const val TAG = "ComboLocalServer"

    private const val ASSETS_BASE_FOLDER = "ComboSDK"

    @SuppressLint("StaticFieldLeak")
    private var comboServer: ComboLocalServer? = null

    private val comboServerLock = Any() // 服务实例锁

    private var assetsFiles: MutableList<String> = mutableListOf() // assets 文件列表

    private val assetsFilesLock = Any() // 文件列表锁

    private val isServerStarting = AtomicBoolean(false) // 服务启动状态标志

    private val mainScope = MainScope() // 主线程协程作用域

    /**
     * Read again on every access, so a change to the parameter takes effect on the next call.
     */
    private val serverEnabled: Boolean
        get() = GlobalParameters.getBooleanValue("sdk_localhost_http_server_enabled")

    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext // 该协程作用域

    /**
     * The scan runs asynchronously, so getAssetsFilesPath may return an empty or older list until
     * it finishes.
     */
    fun loadFiles(activity: Activity) {
        if (serverEnabled) {
            loadAssetsFiles(activity)
        } else {
            LogUtils.i(TAG, "sdk_localhost_http_server_enabled is false")
        }
    }

    fun checkAndStartServer(activity: Activity) {
        if (!isServerAvailable()) {
            startComboServer(activity)
        }
    }

    fun getServerBaseUrl(): String {
        val currentPort = port
        return if (currentPort > 0) "http://127.0.0.1:$currentPort" else ""
    }

    /**
     * Copies under the lock, so a caller never sees the list while it is being replaced or
     * cleared.
     */
    fun getAssetsFilesPath(): List<String> = synchronized(assetsFilesLock) {
        assetsFiles.toList() // 返回不可变副本
    }

    fun isServerAvailable(): Boolean {
        if (!serverEnabled) return false
        return synchronized(comboServerLock) {
            // The port getter takes the same lock again; JVM monitors are reentrant, so this
            // nesting does not deadlock.
            comboServer?.isAlive == true && port > 0
        }
    }

    fun stopServer() {
        // Blocks the calling thread until stop() returns and the instance is dropped, so a later
        // start builds a fresh server.
        runBlocking(Dispatchers.IO) {
            synchronized(comboServerLock) {
                comboServer?.stop()
                comboServer = null
            }
        }
        // Cancels in-flight start or scan jobs. Because the list is then cleared, loadFiles must
        // run again to fill it.
        coroutineContext.cancelChildren()
        synchronized(assetsFilesLock) {
            assetsFiles.clear()
        }
    }

    /**
     * 获取服务端口号
     */
    private val port: Int
        get() = synchronized(comboServerLock) {
            comboServer?.listeningPort ?: 0
        }

    /**
     * 启动 Combo 本地服务
     */
    private fun startComboServer(activity: Activity) {
        // getAndSet returns the previous value, so only the caller that flips false to true goes
        // on. The rest return at once.
        if (isServerStarting.getAndSet(true)) {
            LogUtils.d(TAG, "Server startup already in progress")
            return
        }

        launch(Dispatchers.IO) {
            try {
                // Creates the instance inside the lock, so concurrent callers share one server
                // rather than making two.
                val server = synchronized(comboServerLock) {
                    comboServer ?: ComboLocalServer(0, activity).also { comboServer = it }
                }
                // Started outside the lock, so isServerAvailable and the port getter are not
                // blocked during startup.
                server.start()
                LogUtils.i(TAG, "Server started on port ${server.listeningPort}")
            } catch (e: IOException) {
                handleServerStartError(e)
            } catch (e: Exception) {
                LogUtils.e(TAG, "Unexpected server error: ${e.stackTraceToString()}")
                captureException("Unexpected server error", e)
            } finally {
                // Always cleared, even after a failure, so a later checkAndStartServer can try
                // again.
                isServerStarting.set(false)
            }
        }
    }

    /**
     * 处理服务启动错误
     */
    private fun handleServerStartError(e: IOException) {
        if (isPortConflict(e)) {
            LogUtils.e(TAG, "address already in use: ${e.message}")
            captureException("address already in use", e)
        } else {
            LogUtils.e(TAG, "Server startup failed: ${e.message}")
            captureException("Server startup failure", e)
        }
    }

    /**
     * 判断是否是端口冲突
     */
    private fun isPortConflict(e: IOException): Boolean {
        // Matching is case-insensitive. For example, "Address already in use" or "bind failed"
        // both count as a port conflict.
        return e.message?.contains("bind", true) == true ||
                e.message?.contains("address already in use", true) == true
    }

    /**
     * 加载 assets 中的内容，并维护 assetsFiles 文件列表
     */
    private fun loadAssetsFiles(activity: Activity) {
        // Builds a new list and swaps the reference under the lock, so readers get either the old
        // list or the complete new one.
        launch(Dispatchers.IO) {
            mutableListOf<String>().apply {
                scanAssets(activity.assets, this, "")
                synchronized(assetsFilesLock) {
                    assetsFiles = this
                }
                LogUtils.i(TAG, "Loaded ${assetsFiles.size} assets entries")
            }
        }
    }

    /**
     * 扫描 assets 内容并采集文件路径
     *
     * @param manager assets 资源管理器
     * @param list 存储文件路径列表
     * @param relativePath 相对路径（相对 assets 目录的下一级目录）
     */
    private fun scanAssets(
        manager: AssetManager,
        list: MutableList<String>,
        relativePath: String
    ) {
        // 构建基础目录路径 ("ComboSDK/..." 或 "ComboSDK")，作为 AssetManager.list() 的入参
        val basePath =
            if (relativePath.isEmpty()) ASSETS_BASE_FOLDER
            else "$ASSETS_BASE_FOLDER/$relativePath"

        // Recursive walk. With relativePath "css", basePath is "ComboSDK/css", and item "a.css" is
        // stored as "/" plus the URI-encoded "css/a.css".
        try {
            val items = manager.list(basePath)
            items?.forEach { item ->
                val itemRelativePath = if (relativePath.isEmpty()) item else "$relativePath/$item"

                // 判断当前路径是目录还是文件
                if (isDirectory(manager, basePath, item)) {
                    scanAssets(manager, list, itemRelativePath) // 递归处理子目录
                } else {
                    list.add("/${itemRelativePath.uriEncode()}") // 路径格式标准化
                }
            }
        } catch (e: IOException) {
            "Asset scanning failed at [$basePath]".let {
                LogUtils.e(TAG, it)
                // Only this folder's remaining entries are skipped. Paths already collected stay
                // in the list.
                captureException(it, e)
            }
        }
    }

    /**
     * 判断是否是目录
     */
    private fun isDirectory(
        assetManager: AssetManager,
        basePath: String,
        name: String
    ): Boolean {
        return try {
            val subPath =
                if (basePath.isEmpty()) name
                else "$basePath/$name"

            // Anything whose listing is non-empty counts as a directory, so an empty folder is
            // handled as a file.
            assetManager.list(subPath)?.isNotEmpty() == true
        } catch (e: Exception) {
            // 出错时视为非目录
            false
        }
    }

    /**
     * Wraps the message and cause in a LocalServerError before handing it to the error tracker.
     */
    private fun captureException(message: String, e: Exception) {
        Errors.create(LocalServerError(message, e)).also {
            ErrorTrackingManager.captureException(it)
        }
    }
}
