/*
 * Fetches a bitmap from a URL on a two-thread pool and keeps it in a map shared between the pool
 * and the UI thread. A later load of the same URL can show the kept bitmap at once. The result is
 * posted back to the UI thread, where only the view's latest URL is shown.
 */
package image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import app.ui.TdLog
import com.gardafen.members.sdk.MainActivity
import java.net.URL
import java.util.concurrent.Executors

/**
 * Fetches an image by its URL off the main thread and shows it in an ImageView, keeping the bitmaps
 * it fetched for the next request of the same URL.
 */
object ImageLoader {
    /**
     * Two workers, so at most two fetches run at once and later ones wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * Shared between the pool threads and the UI thread, so every access goes through
     * synchronized(cache); entries are only ever added or replaced.
     */
    private val cache = HashMap<String, Bitmap>()

    /**
     * [onLoaded] runs once the image shows; [reload] fetches it again even when it is kept; [circular]
     * crops it to a circle (avatars). A failed fetch is logged and leaves the view as it was.
     */
    @JvmStatic
    @JvmOverloads
    fun load(activity: MainActivity, url: String, target: ImageView, onLoaded: Runnable?, reload: Boolean, circular: Boolean = false) {
        // With reload set, the kept bitmap is skipped, and a successful fetch replaces it.
        val kept = if (reload) null else synchronized(cache) { cache[url] }
        if (kept != null) {
            show(target, kept, circular, onLoaded)
            return
        }
        // The tag is set on the calling thread before the fetch starts, so the UI-thread check
        // after it sees the newest URL asked for.
        target.tag = url
        executor.execute {
            try {
                // decodeStream gives null for data it cannot decode, and the throw sends that case
                // to the logging branch.
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) } ?: throw IllegalStateException("not an image")
                synchronized(cache) { cache[url] = bitmap }
                // The view may have been given another URL meanwhile; only the latest request shows.
                activity.runOnUiThread { if (target.tag == url) show(target, bitmap, circular, onLoaded) }
            } catch (e: Exception) {
                // onLoaded is never called on this path.
                TdLog.logError(ImageLoader::class.java, "image load error: " + e.message + ", for url: " + url)
            }
        }
    }

    /**
     * The same as load, with every argument spelled out for Java callers.
     */
    @JvmStatic
    fun loadImage(activity: MainActivity, url: String, target: ImageView, onLoaded: Runnable?, reload: Boolean, circular: Boolean) =
        load(activity, url, target, onLoaded, reload, circular)

    /**
     * Runs on the UI thread; onLoaded fires only after the image has been set, on both the kept
     * and the fetched paths.
     */
    private fun show(target: ImageView, bitmap: Bitmap, circular: Boolean, onLoaded: Runnable?) {
        if (circular) {
            target.setImageDrawable(RoundedBitmapDrawableFactory.create(target.resources, bitmap).apply { isCircular = true })
        } else {
            target.setImageBitmap(bitmap)
        }
        onLoaded?.run()
    }
}
