/*
 * Lists the device's launcher activities, keeps one entry per package other than this app, tags
 * each with a category from its package name or label keywords, and keeps the sorted list in
 * memory. Icons are loaded separately for each package and held in an LRU cache. Both loaders run
 * on the IO dispatcher, and loadApps returns the cached list unless forceRefresh is set.
 * Categories are tried in a fixed order (Social, Life, Shopping, Work), so the first match wins,
 * and any category other than Other marks the entry as recommended.
 */
package com.beldaza.phone

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 枚举桌面启动项、按包缓存图标。
 */
object InstalledAppsRepository {
    /**
     * Holds at most 96 icons, counted by entry rather than by byte size, and evicts the least
     * recently used one first.
     */
    private val iconCache = LruCache<String, ImageBitmap>(96)

    suspend fun loadApps(context: Context, forceRefresh: Boolean = false): List<LauncherAppEntry> =
        withContext(Dispatchers.IO) {
            // Any cached list is returned as is, even an empty one, and only forceRefresh bypasses
            // it.
            cachedApps?.takeIf { !forceRefresh }?.let { return@withContext it }

            val pm = context.packageManager
            val launcherIntent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
            // If the query throws, an empty list is returned and nothing is cached, so the next
            // call queries again.
            val resolved = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.queryIntentActivities(
                        launcherIntent,
                        PackageManager.ResolveInfoFlags.of(0)
                    )
                } else {
                    // Suppress deprecation: we explicitly support pre-API 33 devices.
                    @Suppress("DEPRECATION")
                    pm.queryIntentActivities(launcherIntent, 0)
                }
            }.getOrElse { return@withContext emptyList() }

            val ownPkg = context.packageName
            val seen = HashSet<String>()
            val list = ArrayList<LauncherAppEntry>(resolved.size)
            for (ri in resolved) {
                val ai = ri.activityInfo ?: continue
                val pkg = ai.packageName ?: continue
                if (pkg == ownPkg) continue
                // Only the first activity of each package is kept, so an app with several launcher
                // activities appears once, with the label of whichever activity resolved first.
                if (!seen.add(pkg)) continue
                // The package name is used as the label when the label is null, blank after
                // trimming, or throws while loading.
                val label = runCatching { ri.loadLabel(pm)?.toString()?.trim() }.getOrNull().orEmpty().ifEmpty { pkg }
                val category = classify(pkg, label)
                list.add(
                    LauncherAppEntry(
                        packageName = pkg,
                        label = label,
                        category = category,
                        isAiRecommended = category != BotAppCategory.Other
                    )
                )
            }
            // Recommended entries come first because false sorts before true, then entries sort by
            // category ordinal, then by lowercased label.
            list.sortWith(
                compareBy<LauncherAppEntry> { !it.isAiRecommended }
                    .thenBy { it.category.ordinal }
                    .thenBy { it.label.lowercase() }
            )
            cachedApps = list
            list
        }

    suspend fun loadIcon(
        context: Context,
        packageName: String,
        sizePx: Int = 96
    ): ImageBitmap? = withContext(Dispatchers.IO) {
        // The cache key is the package name alone, so a later call with a different sizePx gets
        // the icon cached at the first size.
        iconCache.get(packageName)?.let { return@withContext it }
        // A missing package or a failed lookup returns null and caches nothing, so the next call
        // tries again.
        val icon = runCatching { context.packageManager.getApplicationIcon(packageName) }.getOrNull()
            ?: return@withContext null
        val bmp = drawableToScaledBitmap(icon, sizePx) ?: return@withContext null
        val img = bmp.asImageBitmap()
        iconCache.put(packageName, img)
        img
    }

    /** 内存中的启动项缓存。 */
    @Volatile
    private var cachedApps: List<LauncherAppEntry>? = null

    /**
     * Keywords are matched against the lowercased label. For example, the label "QQ Mail" becomes
     * "qq mail", which matches Social's "qq" before Work's "mail", so the result is Social.
     */
    internal fun classify(packageName: String, label: String): BotAppCategory {
        val lowerLabel = label.lowercase()
        if (packageName in SOCIAL_PKGS || containsAny(lowerLabel, "微信", "wechat", "钉钉", "飞书", "企微", "qq", "telegram", "whatsapp", "短信", "信息")) {
            return BotAppCategory.Social
        }
        if (packageName in LIFE_PKGS || containsAny(lowerLabel, "美团", "饿了么", "点评", "高德", "百度地图", "滴滴", "打车", "12306", "携程", "飞猪", "航旅", "麦当劳", "瑞幸", "星巴克")) {
            return BotAppCategory.Life
        }
        if (packageName in SHOP_PKGS || containsAny(lowerLabel, "淘宝", "天猫", "京东", "拼多多", "小红书", "抖音", "闲鱼", "得物", "盒马", "山姆")) {
            return BotAppCategory.Shopping
        }
        if (packageName in WORK_PKGS || containsAny(lowerLabel, "日历", "时钟", "闹钟", "邮件", "mail", "备忘录", "笔记", "chrome", "浏览器", "文件", "设置")) {
            return BotAppCategory.Work
        }
        return BotAppCategory.Other
    }

    private fun containsAny(s: String, vararg keys: String): Boolean =
        keys.any { k -> s.contains(k) }

    /**
     * A bitmap no larger than sizePx in both dimensions is returned unscaled, and a larger one is
     * scaled to a sizePx square without keeping its aspect ratio. Any other drawable is drawn into
     * a new ARGB_8888 square, and any exception gives null.
     */
    private fun drawableToScaledBitmap(drawable: Drawable, sizePx: Int): Bitmap? {
        return runCatching {
            if (drawable is BitmapDrawable && drawable.bitmap != null && !drawable.bitmap.isRecycled) {
                val bitmap = drawable.bitmap
                if (bitmap.width <= sizePx && bitmap.height <= sizePx) return bitmap
                return Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true)
            }
            val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            drawable.setBounds(0, 0, sizePx, sizePx)
            drawable.draw(canvas)
            out
        }.getOrNull()
    }

    /**
     * Within each category, exact package matches from these sets are checked before that
     * category's label keywords.
     */
    private val SOCIAL_PKGS = setOf(
        "com.tencent.mm", "com.tencent.wework", "com.tencent.mobileqq", "com.alibaba.android.rimet",
        "com.ss.android.lark", "org.telegram.messenger", "com.whatsapp"
    )
    private val LIFE_PKGS = setOf(
        "com.sankuai.meituan", "me.ele", "com.dianping.v1", "com.autonavi.minimap",
        "com.baidu.BaiduMap", "com.sdu.didi.psnger", "com.MobileTicket", "ctrip.android.view"
    )
    private val SHOP_PKGS = setOf(
        "com.taobao.taobao", "com.jingdong.app.mall", "com.xunmeng.pinduoduo",
        "com.xingin.xhs", "com.ss.android.ugc.aweme", "com.taobao.idlefish"
    )
    private val WORK_PKGS = setOf(
        "com.android.chrome", "com.android.settings", "com.google.android.calendar", "com.android.calendar",
        "com.google.android.gm"
    )
}
