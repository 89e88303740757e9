package org.tensorflow.lite.examples.detection

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.nailsroom.stub.ApiStubServer
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import org.tensorflow.lite.examples.detection.rest.ApiClient
import org.tensorflow.lite.examples.detection.rest.ApiInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Test support: a fresh stub API server for each test, with the app pointed at it (the application
 * already exists when rules run, so its ApiInterface is made again).
 */
class StubApiRule : ExternalResource() {
    lateinit var server: ApiStubServer

    override fun before() {
        server = ApiStubServer.start(0)
        System.setProperty(ApiClient.BASE_URL_SETTING, server.baseUrl())
        AppController.apiInterface = ApiClient.client.create(ApiInterface::class.java)
    }

    override fun after() = server.stop()
}

/** Points the app at an API whose requests to a path ending in [pathEnd] are answered only once [release] opens. */
fun holdRepliesTo(pathEnd: String, release: CountDownLatch) {
    val hold = Interceptor { chain ->
        if (chain.request().url().encodedPath().endsWith(pathEnd)) release.await(10, TimeUnit.SECONDS)
        chain.proceed(chain.request())
    }
    AppController.apiInterface = ApiClient.client.newBuilder()
        .client(OkHttpClient.Builder().addInterceptor(hold).build()).build()
        .create(ApiInterface::class.java)
}

/** Runs the main looper until the app's background calls have brought [condition] about. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("not reached within $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** The colour at the centre of the bitmap [view] shows (drawn for real only in native graphics mode). */
fun centreColour(view: ImageView): Int? =
    (view.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
