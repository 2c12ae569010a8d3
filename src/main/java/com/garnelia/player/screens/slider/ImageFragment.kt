/*
 * Shows one image slide, reading it from a file cache when possible and otherwise from a freshly
 * signed remote URL. loadContent hashes the unsigned url into a cache key. A cache hit goes
 * through loadFromOffline. A miss goes through loadSignedImage, which signs the URL off the main
 * thread, starts a cache prefetch and passes both URLs to loadRemoteImage. A broken cached file is
 * deleted and the remote path is retried with the same key, and items flagged with a content error
 * show an error image instead of loading.
 */
package com.garnelia.player.screens.slider

import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.garnelia.player.R
import com.garnelia.player.screens.PlayListItem
import com.garnelia.player.screens.custom_views.LoadingView
import com.garnelia.player.screens.custom_views.OverlayLoading
import com.garnelia.player.utils.AwsHelper
import com.garnelia.player.utils.cache.ProconCache
import com.garnelia.player.utils.extensions.show
import com.garnelia.player.utils.log
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageFragment : StaticContentFragment() {

    val fileCache = ProconCache.shared()
    var playListItem: PlayListItem.Image? = null
    /**
     * A null playListItem counts as no error.
     */
    val hasContentError: Boolean get() = playListItem?.hasContentError() ?: false

    override fun layoutResId(): Int = R.layout.fragment_slider

    // Picasso may still call back after the slide's view is gone; there is nothing to update then.
    override fun loading(): LoadingView? {
        return view?.findViewById<OverlayLoading>(R.id.loadingOverlay)
    }

    override fun loadContent(url: String) {
        if (hasContentError) {
            displayContentError()
        } else {
            showLoading()
            // Hashing the unsigned url keeps the cache key the same whichever signed URL later
            // fetches the image.
            val key = sha256(url)
            if (fileCache.fileExist(key)) {
                loadFromOffline(url, key)
            } else {
                loadSignedImage(url, key)
            }
        }
    }

    fun loadSignedImage(url: String, cacheKey: String) {
        lifecycleScope.launch {
            // Signing runs on the IO dispatcher, and the rest waits in whenStarted so the view is
            // touched only while the fragment is at least started.
            val signedUrl = withContext(Dispatchers.IO) { AwsHelper.signUrl(url) }
            whenStarted {
                fileCache.preferetch(signedUrl, cacheKey)
                loadRemoteImage(url, signedUrl)
            }
        }
    }

    fun loadFromOffline(stableUrl: String, cacheKey: String) {
        // requireView throws if the fragment has no view when this runs.
        Picasso.get().load(fileCache.cachedFileURL(cacheKey)).into(requireView().findViewById<ImageView>(R.id.sliderImage), object : Callback {
            override fun onSuccess() {
                setContentErrorMsg("Success")
                loadingResourceCompleted()
            }

            override fun onError(e: Exception?) {
                // something goes wrong with offline cached image --> delete it and get remote image
                fileCache.deleteFile(cacheKey)
                loadSignedImage(stableUrl, cacheKey)
            }

        })
    }

    fun loadRemoteImage(stableUrl: String, signedUrl: String) {
        // NO_CACHE makes Picasso skip its disk cache and go to the network, while stableKey keys
        // the memory cache on the unsigned URL, so a new signature for the same image reuses the
        // cached bitmap.
        Picasso.get()
            .load(signedUrl)
            .networkPolicy(NetworkPolicy.NO_CACHE)
            .stableKey(stableUrl)
            .into(requireView().findViewById<ImageView>(R.id.sliderImage), object : Callback {
                override fun onSuccess() {
                    setContentErrorMsg("Success")
                    loadingResourceCompleted()
                }

                override fun onError(e: Exception?) {
                    log(e?.localizedMessage ?: "Load Remote image failed")
                    loadingResourceCompleted()
                    // Offline failures show the offline placeholder and leave the retry count
                    // alone, while online failures count a retry and show the error placeholder.
                    if (networkState.isOffline()) {
                        setContentErrorMsg("Offline mode: ${e?.localizedMessage}")
                        // view?. is used because the callback can arrive after the view is
                        // destroyed.
                        view?.findViewById<ImageView?>(R.id.sliderImage)?.setImageResource(R.drawable.ic_offline_placeholder)
                    } else {
                        playListItem?.incrementRetries()
                        setContentErrorMsg(e?.localizedMessage ?: "")
                        view?.findViewById<ImageView?>(R.id.sliderImage)?.setImageResource(R.drawable.ic_error_placeholder)
                    }
                }
            })
    }

    fun displayContentError() {
        lifecycleScope.launch {
            requireView().findViewById<ImageView?>(R.id.errorImage)?.show()
            setContentErrorMsg("Image error" + "Wrong image format or path")
            requireView().findViewById<ImageView?>(R.id.errorImage)?.setImageResource(R.drawable.ic_error_placeholder)
            // The error image stays up for 5000 ms before the slide reports completion.
            delay(5000)
            loadingResourceCompleted()
        }
    }

    fun sha256(text: String): String {
        try {
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(StandardCharsets.UTF_8))
            // BigInteger(1, digest) reads the bytes as a positive number, and %064x left-pads with
            // zeros, so a digest with leading zero bytes still gives exactly 64 hex characters.
            return String.format("%064x", BigInteger(1, digest))
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }
}
