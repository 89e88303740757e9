/*
 * Hosts the app's main screen: a bottom navigation bar that swaps full-screen fragments into one
 * container, plus two background server requests made on start. inits shows the news screen first,
 * may stack the notification screen on top of it, and wires the tab listener. The listener,
 * loadNewsFragment and onBackPressed all share the companion's currentFragment, which records the
 * screen on show. onBackPressed uses that value to decide whether back falls through to the
 * system, returns to news, or pops a stacked screen. The two requests run on the IO dispatcher and
 * return to the main thread to update preferences or show a snackbar.
 */
package org.tensorflow.lite.examples.detection.activities

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.fragments.NotificationFragment
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryCamFragment
import org.tensorflow.lite.examples.detection.fragments.liveCamera.LiveCameraFragment
import org.tensorflow.lite.examples.detection.fragments.moreMenu.MoreMenuFragment
import org.tensorflow.lite.examples.detection.fragments.news.NewsFragment
import org.tensorflow.lite.examples.detection.fragments.subscription.SubscriptionFragment
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.notifications.ModelNotifications
import org.tensorflow.lite.examples.detection.rest.models.subscriptionStatus.ModelSubscriptionStatus
import org.tensorflow.lite.examples.detection.utils.Utility

@Suppress("DEPRECATION")
class Home : AppCompatActivity() {
    /**
     * Set in inits from the layout and read by loadNewsFragment to re-check the first tab, so it
     * stays null until onCreate has run.
     */
    var navView: BottomNavigationView? = null
    /**
     * Filled only by the callback passed to getNotificationData in inits, so it stays null until
     * that request succeeds with errCode 200.
     */
    var modelNotifications: ModelNotifications? = null

    companion object{
        /**
         * Lives in the companion, so every Home instance shares it; each tab switch and
         * loadNewsFragment must update it before committing, because onBackPressed chooses its
         * branch by this value and not by what the fragment manager holds.
         */
        var currentFragment: CurrentFragment? = null

        enum class CurrentFragment {
            LiveCameraFragment,
            NewsFragment,
            GalleryCamFragment,
            MoreMenuFragment,
            NotificationFragment,
            SubscriptionFragment
        }
    }
    /**
     * All setup is in inits, which needs the layout set first so that nav_view can be found.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_n)
        inits()
    }



    private fun inits() {
        navView = findViewById(R.id.nav_view)
        // Set before the first transaction so a back press before any tab tap takes the news
        // branch.
        currentFragment = CurrentFragment.NewsFragment
        var fragmentManager = supportFragmentManager
        var transaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag("NewsFragment")?.let {
            supportFragmentManager.beginTransaction().remove(it)
        }
        // Every screen is put in by replace under a fixed tag; onBackPressed and the notification
        // callback look fragments up by these same tag strings, so a tag change must be made in
        // all places.
        transaction.replace(R.id.container, NewsFragment.newInstance(), "NewsFragment").commit()
        // The "noti" extra picks the screen to show on launch: "news" keeps the news screen just
        // placed, "notification" stacks the notification screen over it, and any other value or a
        // missing extra leaves news showing.
        if (intent.hasExtra("noti")) {
            Log.i("test", " intent.getStringExtra  " + intent.getStringExtra("noti"))
            when (intent.getStringExtra("noti")) {
                "news" -> {

                }
                "notification" -> {
                    currentFragment = CurrentFragment.NotificationFragment
                    fragmentManager = supportFragmentManager
                    transaction = fragmentManager.beginTransaction()
                    fragmentManager.findFragmentByTag("NotificationFragment")?.let {
                        supportFragmentManager.beginTransaction().remove(it)
                    }
                    // The notification screen is added over news and put on the back stack, so the
                    // back press that pops it uncovers the news fragment, which stays in the
                    // container.
                    transaction.addToBackStack("NotificationFragment")
                    transaction.add(R.id.container, NotificationFragment.newInstance(NotificationFragment.Companion.PreviousFragment.NewsFragment, object :NotificationFragment.NotificationRefresh{
                        // Finds the news fragment by its tag when the notification screen asks for
                        // a refresh, so its notification text updates; if no news fragment is
                        // attached, nothing happens.
                        override fun notificationRefresh() {
                            (fragmentManager.findFragmentByTag("NewsFragment") as? NewsFragment)?.let {
                                it.updateNotificationText()
                            }
                        }
                    }), "NotificationFragment").commit()
                }
            }
        }

        // Needs the layout to contain nav_view, since the non-null assertion throws otherwise.
        navListener(navView!!)

        // Both requests start at once on separate coroutines, so their results may arrive in
        // either order.
        getNotificationData { modelNotifications=it}
        getPremiumStatus {

            // A field that is missing or null compares unequal to 1, so for example isPremium null
            // or 0 both store false.
            AppController.prefManagerI.setIsSubscriptionCanceled(it.data?.isSubscriptionCanceled==1)
            AppController.prefManagerI.setIsPremium(it.data?.isPremium==1)

        }
    }



    /**
     * Each tab tap records the new screen in currentFragment, then replaces the container content
     * with a new instance of that screen's fragment.
     */
    private fun navListener(navView: BottomNavigationView) {
        navView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // The item is checked by hand because the listener returns false, and a false
                // return does not mark the tapped item as selected.
                item.isChecked = true
                val fragmentManager = supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                when (item.itemId) {
                    R.id.navigationLiveCamera -> {
                        currentFragment = CurrentFragment.LiveCameraFragment
                        fragmentManager.findFragmentByTag("LiveCameraFragment")?.let {
                            supportFragmentManager.beginTransaction().remove(it)
                        }
                        transaction.replace(R.id.container, LiveCameraFragment.newInstance(), "LiveCameraFragment").commit()
                        // Both camera tabs call resetShapeVariables(true) and reset the fragment's
                        // own currentFragment to its Screen12 value, so each visit opens that
                        // screen from its first state.
                        AppController.resetShapeVariables(true)
                        LiveCameraFragment.currentFragment = LiveCameraFragment.Companion.CurrentFragment.LiveCameraScreen12Fragment
                    }
                    R.id.navigationNews -> {
                        currentFragment = CurrentFragment.NewsFragment
                        fragmentManager.findFragmentByTag("NewsFragment")?.let {
                            supportFragmentManager.beginTransaction().remove(it)
                        }
                        transaction.replace(R.id.container, NewsFragment.newInstance(), "NewsFragment").commit()
                    }
                    R.id.navigationGalleryCam -> {
                        currentFragment = CurrentFragment.GalleryCamFragment
                        GalleryCamFragment.currentFragment = GalleryCamFragment.Companion.CurrentFragment.GalleryCamScreen12Fragment
                        fragmentManager.findFragmentByTag("GalleryCamFragment")?.let {
                            supportFragmentManager.beginTransaction().remove(it)
                        }
                        AppController.resetShapeVariables(true)
                        transaction.replace(R.id.container, GalleryCamFragment.newInstance(), "GalleryCamFragment").commit()
                    }
                    R.id.navigationMoreMenu -> {
                        currentFragment = CurrentFragment.MoreMenuFragment
                        fragmentManager.findFragmentByTag("MoreMenuFragment")?.let {
                            supportFragmentManager.beginTransaction().remove(it)
                        }
                        transaction.replace(R.id.container, MoreMenuFragment.newInstance(), "MoreMenuFragment").commit()
                    }
                }
                // Returning false leaves the selection to the isChecked assignment above.
                return false
            }
        })
    }



    /**
     * Public entry so that other code can run the same screen-aware back handling as the system
     * back key.
     */
    fun triggerBackPress(){
        onBackPressed()
    }
    /**
     * Each branch first lets the visible fragment handle back through isBackButtonConsumed; only
     * if it declines does the activity act. If no fragment with the expected tag is found, the
     * branch returns without doing anything.
     */
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        currentFragment?.let {
            when(it){
                CurrentFragment.NewsFragment->{

                    (fragmentManager.findFragmentByTag("NewsFragment") as? NewsFragment)?.let {
                        // On the news screen an unconsumed back goes to the default handling,
                        // which can leave the activity when the back stack is empty.
                        if (!it.isBackButtonConsumed()){
                            super.onBackPressed()
                        }
                    }

                    return
                }
                CurrentFragment.LiveCameraFragment->{
                    (fragmentManager.findFragmentByTag("LiveCameraFragment") as? LiveCameraFragment)?.let {
                        // The camera and menu tabs never leave the activity on back; an unconsumed
                        // back goes to news instead.
                        if (!it.isBackButtonConsumed()){
                            loadNewsFragment()
                        }
                    }

                    return
                }
                CurrentFragment.GalleryCamFragment->{
                    (fragmentManager.findFragmentByTag("GalleryCamFragment") as? GalleryCamFragment)?.let {
                        if (!it.isBackButtonConsumed()){
                            loadNewsFragment()
                        }
                    }

                    return
                }
                CurrentFragment.MoreMenuFragment->{
                    (fragmentManager.findFragmentByTag("MoreMenuFragment") as? MoreMenuFragment)?.let {
                        if (!it.isBackButtonConsumed()){
                            loadNewsFragment()
                        }
                    }
                    return
                }
                CurrentFragment.SubscriptionFragment->{
                    (fragmentManager.findFragmentByTag("SubscriptionFragment") as? SubscriptionFragment)?.let {
                        if (!it.isBackButtonConsumed()){
                            // The menu that opened Subscription is uncovered again.
                            currentFragment = CurrentFragment.MoreMenuFragment
                            super.onBackPressed()
                        }
                    }
                    return
                }
                CurrentFragment.NotificationFragment->{
                    // The notification screen records which screen opened it; currentFragment is
                    // restored from that record before the pop, so the following back press is
                    // routed to the screen that is uncovered. A null record leaves currentFragment
                    // unchanged.
                    var previousFragment = NotificationFragment.previousFragment
                    previousFragment?.let {
                        when(it){
                            NotificationFragment.Companion.PreviousFragment.LiveCameraFragment->{
                                currentFragment = CurrentFragment.LiveCameraFragment
                            }
                            NotificationFragment.Companion.PreviousFragment.NewsFragment->{
                                currentFragment = CurrentFragment.NewsFragment
                            }
                            NotificationFragment.Companion.PreviousFragment.GalleryCamFragment->{
                                currentFragment = CurrentFragment.GalleryCamFragment
                            }
                            NotificationFragment.Companion.PreviousFragment.MoreMenuFragment->{
                                currentFragment = CurrentFragment.MoreMenuFragment
                            }
                            NotificationFragment.Companion.PreviousFragment.NotificationFragment->{
                                currentFragment = CurrentFragment.NotificationFragment
                            }
                        }
                    }

                    // Pops the back-stack entry that added the notification screen, uncovering the
                    // fragment below it.
                    super.onBackPressed()
                    return
                }
            }
        }
        // Reached only when currentFragment is null, because every branch above returns.
        super.onBackPressed()

    }

    /**
     * Rebuilds the news screen and checks the first menu item, which this code treats as the news
     * tab, so the bar matches a switch done without a tap.
     */
    private fun loadNewsFragment() {
        navView?.menu?.getItem(0)?.isChecked = true
        currentFragment = CurrentFragment.NewsFragment
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag("NewsFragment")?.let {
            supportFragmentManager.beginTransaction().remove(it)
        }
        transaction.replace(R.id.container, NewsFragment.newInstance(), "NewsFragment").commit()
    }

    /**
     * Requests the user's notification list using the stored access token and user id. The
     * callback runs on the main thread and only when the body parses and meta.errCode is 200. Any
     * other result shows a snackbar.
     */
    fun getNotificationData(callBack: (ModelNotifications) -> Unit) {
        Utility.hideProgressD(this)
        // The network call runs on the IO dispatcher, and every view or callback step is wrapped
        // in withContext(Dispatchers.Main).
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // A null apiInterface makes result null, which goes to the error branch below;
                // there the null error body gives a null errorData, and the exception from reading
                // it is caught and shown as "Server Error".
                val result = AppController.apiInterface?.notificationList(
                    AppController.prefManagerI.accessToken,
                    AppController.prefManagerI.userId.toString()
                )
                withContext(Dispatchers.Main) {
                    if (result != null && result.isSuccessful) {
                        try {
                            val data = Gson().fromJson(result.body()?.string(), ModelNotifications::class.java)
                            // A 2xx response whose meta.errCode is not 200 is dropped without any
                            // message.
                            if (data.meta?.errCode == 200) {
                                callBack(data)
                            }
                        } catch (ex: Exception) {
                            Log.i("test", " e " + ex)
                            val contentView = findViewById<View>(android.R.id.content)
                            Utility.showSnackBar("Server Error", contentView, this@Home)
                        }
                    } else {
                        try {

                            val errorData =
                                Gson().fromJson(result?.errorBody()?.string(), ModelApiErrors::class.java)
                            var showError = ""
                            // Joins the server's messages with newlines and no trailing one, e.g.
                            // ["Bad token", "Expired"] becomes "Bad token\nExpired".
                            errorData.meta?.message?.forEachIndexed { index, s ->
                                showError += if (errorData.meta.message.size - 1 == index)
                                    s else "$s\n"
                            }
                            val contentView = findViewById<View>(android.R.id.content)
                            Utility.showSnackBar(showError, contentView, this@Home)

                        } catch (ex: Exception) {
                            Log.i("test", " e " + ex)
                            val contentView = findViewById<View>(android.R.id.content)
                            Utility.showSnackBar("Server Error", contentView, this@Home)
                        }
                    }
                }

            } catch (ex: Exception) {

                Log.i("test", " e " + ex)
                withContext(Dispatchers.Main) {
                    val contentView = findViewById<View>(android.R.id.content)
                    // Exceptions from the request are mapped to snackbar texts: an unknown host, a
                    // socket timeout, and one generic text for everything else.
                    when (ex) {
                        is UnknownHostException -> Utility.showSnackBar(
                            "Sprawdź połączenie internetowe",
                            contentView, this@Home
                        )
                        is SocketTimeoutException -> Utility.showSnackBar(
                            "Connection time out, please try again",
                            contentView, this@Home
                        )
                        else -> {
                            Utility.showSnackBar(
                                "Oops other error we are checking",
                                contentView,
                                this@Home
                            )
                        }
                    }
                }
            } finally {
                withContext(Dispatchers.Main) {

                }
            }
        }

    }
    /**
     * Works like getNotificationData but fetches the subscription status; a non-2xx response or a
     * null result clears the stored premium flag instead of showing the server's message.
     */
    fun getPremiumStatus(callBack: (ModelSubscriptionStatus) -> Unit) {
        Utility.hideProgressD(this)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val result = AppController.apiInterface?.getPremiumStatus(
                    AppController.prefManagerI.accessToken,
                    AppController.prefManagerI.userId.toString()
                )
                withContext(Dispatchers.Main) {
                    if (result != null && result.isSuccessful) {
                        try {
                            val data = Gson().fromJson(result.body()?.string(), ModelSubscriptionStatus::class.java)
                            if (data.meta?.errCode == 200) {
                                callBack(data)
                            }
                        } catch (ex: Exception) {
                            Log.i("test", " e " + ex)
                            val contentView = findViewById<View>(android.R.id.content)
                            Utility.showSnackBar("Server Error", contentView, this@Home)
                        }
                    } else {
                        // Only the premium flag is cleared here; the stored subscription-canceled
                        // flag keeps its previous value.
                        AppController.prefManagerI.setIsPremium(false)
                    }
                }

            } catch (ex: Exception) {

                Log.i("test", " e " + ex)
                withContext(Dispatchers.Main) {
                    val contentView = findViewById<View>(android.R.id.content)
                    when (ex) {
                        is UnknownHostException -> Utility.showSnackBar(
                            "Sprawdź połączenie internetowe",
                            contentView, this@Home
                        )
                        is SocketTimeoutException -> Utility.showSnackBar(
                            "Connection time out, please try again",
                            contentView, this@Home
                        )
                        else -> {
                            Utility.showSnackBar(
                                "Oops other error we are checking",
                                contentView,
                                this@Home
                            )
                        }
                    }
                }
            } finally {
                withContext(Dispatchers.Main) {

                }
            }
        }
    }


}
