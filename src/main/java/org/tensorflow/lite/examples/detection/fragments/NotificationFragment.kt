/*
 * Shows a list of the user's notifications and a detail view for one of them, switching between
 * two layout containers in the same fragment. On view creation the list adapter is built, and the
 * notification list is fetched from the server on an IO coroutine, parsed on the main thread and
 * handed to the adapter. Tapping a row fills the detail view and asks the server to mark that
 * notification read; on success the local copy is flagged and the list is redrawn. The back button
 * either returns from detail to list, or fires the companion's refresh listener and asks the Home
 * activity to go back.
 */
package org.tensorflow.lite.examples.detection.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.adapters.NotificationListAdapter
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.notifications.DataItem
import org.tensorflow.lite.examples.detection.rest.models.notifications.ModelNotifications
import org.tensorflow.lite.examples.detection.utils.Utility

class NotificationFragment : Fragment() {

    var notificationListAdapter: NotificationListAdapter? = null
    /**
     * New list built by toMutableList from the last fetch; it holds the same DataItem objects the
     * adapter was given, and is used to find and flag items once they are read.
     */
    var notificationData: MutableList<DataItem?>? = null
    /**
     * Set in onAttach and only used to reach the Home activity when leaving from the list screen.
     */
    var contextt: Context? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_notification, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        inits()
    }

    private fun inits() {


        // screen1 holds the list and screen2 the detail view; exactly one of them is visible at a
        // time, and backButtonLogic relies on that to decide what back means.
        requireView().findViewById<RelativeLayout>(R.id.screen1).visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(R.id.screen2).visibility = View.GONE

        notificationListAdapter =
            NotificationListAdapter(
                requireContext(),
                ArrayList(),
                object : NotificationListAdapter.CallBack {
                    // Runs when a row is tapped: shows the detail screen, fills it from the tapped
                    // item, then marks it read on the server only if it has an id.
                    override fun callBack(dataItem: DataItem) {

                        requireView().findViewById<RelativeLayout>(R.id.screen1).visibility =
                            View.GONE
                        requireView().findViewById<ScrollView>(R.id.screen2).visibility =
                            View.VISIBLE


                        Glide.with(requireView().findViewById<ImageView>(R.id.newsLogo))
                            .load(dataItem.images).apply {
                                // If images is null or fails to load, the bell drawable is shown
                                // instead.
                                error(R.drawable.ic_notification_bell)
                            }
                            .into(requireView().findViewById<ImageView>(R.id.newsLogo))
                        requireView().findViewById<TextView>(R.id.titleNews).text = dataItem.title
                        requireView().findViewById<TextView>(R.id.newsContent).text = dataItem.contents
                        dataItem.id?.let {
                            setReadStatusNotification(it) {
                                // Looks the item up by id; if no match is found, readItem is null
                                // and the safe calls below skip the status change.
                                var readItem = notificationData?.find { notification ->
                                    notification?.id == dataItem.id
                                }
                                readItem?.readStatus = 1

                                notificationData?.let { list ->
                                    val index = list.indexOf(readItem)
                                    // Writes the same object back at its position, after
                                    // readStatus was already changed on it in place.
                                    notificationData?.set(index, readItem)
                                }


                                // Redraws every row so the changed read status can show in the
                                // list.
                                notificationListAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                })

        requireView().findViewById<RecyclerView>(R.id.newsSubList).layoutManager =
            LinearLayoutManager(requireContext())
        // The list's own size is not expected to change with its content.
        requireView().findViewById<RecyclerView>(R.id.newsSubList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.newsSubList).adapter = notificationListAdapter

        // Clips the loaded image to the outline of the view's background shape.
        requireView().findViewById<ImageView>(R.id.newsLogo).clipToOutline = true

        requireView().findViewById<ImageView>(R.id.backButton).setOnClickListener { backButtonLogic() }

        // A response without a data list returns early, leaving the adapter empty and
        // notificationData null.
        getNotificationData { notifications ->
            // Access the data (list of DataItems) from the notifications object
            val newsDataList = notifications.data ?: return@getNotificationData
            notificationData = newsDataList.toMutableList()

            // Update the adapter with the data list
            notificationListAdapter?.updateData(newsDataList)
        }

    }

    /**
     * With neither screen visible nothing happens; otherwise the list screen means leaving the
     * fragment and the detail screen means going back to the list.
     */
    private fun backButtonLogic()
    {
        if(requireView().findViewById<RelativeLayout>(R.id.screen1).visibility == View.VISIBLE)
        {
            // Lets whoever called newInstance reload counts or state before the activity handles
            // back.
            notificationRefresh?.notificationRefresh()
            if (contextt is Home)
                (contextt as Home).triggerBackPress()
        }
        else if(requireView().findViewById<ScrollView>(R.id.screen2).visibility == View.VISIBLE)
        {
            requireView().findViewById<RelativeLayout>(R.id.screen1).visibility = View.VISIBLE
            requireView().findViewById<ScrollView>(R.id.screen2).visibility = View.GONE

        }
    }

    /**
     * The callback runs on the main thread and only when the body parses and meta.errCode is 200;
     * any other code in a successful response shows nothing. HTTP errors show the server's message
     * lines joined by newlines (an empty string if none), parse failures show Server Error, and
     * network failures show a message chosen by exception type.
     */
    private fun getNotificationData(callBack: (ModelNotifications)-> Unit) {
        val activity = requireActivity()
        // Any progress dialog already showing is hidden before a new one is shown, so this fetch
        // starts from a single dialog.
        Utility.hideProgressD(activity)
        Utility.showProgressD(activity)

        GlobalScope.launch(Dispatchers.IO) {

            try {

                // If apiInterface is null the response is null, so the else branch runs; Gson
                // returns null for a null body, assigning it to the non-null type throws, and the
                // catch shows Server Error.
                val response = AppController.apiInterface?.notificationList(
                    token = AppController.prefManagerI.accessToken,
                    userId = AppController.prefManagerI.userId.toString()
                )

                // Parsing, the callback and all snackbars run on the main thread from here.
                withContext(Dispatchers.Main) {
                    if (response != null && response.isSuccessful) {
                        try {
                            val gs = Gson()
                            val data: ModelNotifications =
                                gs.fromJson(response.body()?.string(), ModelNotifications::class.java)
                            if (data.meta?.errCode == 200) {
                                callBack(data)
                            }

                        } catch (e: Exception) {
                            Log.i("test", " e $e")
                            Utility.showSnackBar(
                                "Server Error", activity.findViewById(android.R.id.content), activity
                            )
                        }
                    } else {
                        try {
                            val gs = Gson()
                            val data: ModelApiErrors =
                                gs.fromJson(response?.errorBody()?.string(), ModelApiErrors::class.java)
                            Utility.showSnackBar(
                                data.meta?.message?.joinToString("\n") ?: "",
                                activity.findViewById(android.R.id.content),
                                activity
                            )

                        } catch (e: Exception) {
                            Log.i("test", " e $e")
                            Utility.showSnackBar(
                                "Server Error", activity.findViewById(android.R.id.content), activity
                            )
                        }
                    }
                }

            } catch (e: Exception) {
                // Reached by failures of the network call itself, for example no host or a
                // timeout; parse errors are caught inside the main-thread block.
                Log.i("test", " e $e")
                withContext(Dispatchers.Main) {
                    when (e) {
                        is UnknownHostException -> Utility.showSnackBar(
                            "Sprawdź połączenie internetowe", activity.findViewById(android.R.id.content), activity)

                        is SocketTimeoutException -> Utility.showSnackBar(
                            "Connection time out, please try again", activity.findViewById(android.R.id.content), activity)

                        else -> Utility.showSnackBar(
                            "Oops other error we are checking", activity.findViewById(android.R.id.content), activity)
                    }
                }
            } finally {
                // Runs on success and on every failure path, so the dialog shown above is always
                // hidden.
                withContext(Dispatchers.Main) {
                    Utility.hideProgressD(activity)
                }
            }
        }
    }

    /**
     * Same request, parse and error-message pattern as getNotificationData, but for the read
     * endpoint. Unlike that method it only hides a progress dialog and never shows one. The
     * callback gets the parsed response only when meta.errCode is 200; the tap handler uses it
     * just as a success signal.
     */
    internal fun setReadStatusNotification(
        notificationId: Int,
        callBack: (ModelNotifications) -> Unit
    ) {
        val activity = requireActivity()
        Utility.hideProgressD(activity)

        GlobalScope.launch(Dispatchers.IO) {

            try {

                val response = AppController.apiInterface?.readNotification(
                    token = AppController.prefManagerI.accessToken,
                    notificationId = notificationId.toString(),
                    userId = AppController.prefManagerI.userId.toString()
                )

                withContext(Dispatchers.Main) {
                    if (response != null && response.isSuccessful) {
                        try {
                            val gs = Gson()
                            val data: ModelNotifications =
                                gs.fromJson(response.body()?.string(), ModelNotifications::class.java)
                            if (data.meta?.errCode == 200) {
                                callBack(data)
                            }

                        } catch (e: Exception) {
                            Log.i("test", " e $e")
                            Utility.showSnackBar(
                                "Server Error",
                                activity.findViewById(android.R.id.content),
                                activity
                            )
                        }
                    } else {
                        try {
                            val gs = Gson()
                            val data: ModelApiErrors =
                                gs.fromJson(
                                    response?.errorBody()?.string(),
                                    ModelApiErrors::class.java
                                )
                            Utility.showSnackBar(
                                data.meta?.message?.joinToString("\n") ?: "",
                                activity.findViewById(android.R.id.content),
                                activity
                            )

                        } catch (e: Exception) {
                            Log.i("test", " e $e")
                            Utility.showSnackBar(
                                "Server Error",
                                activity.findViewById(android.R.id.content),
                                activity
                            )
                        }
                    }
                }

            } catch (e: Exception) {
                Log.i("test", " e $e")
                withContext(Dispatchers.Main) {
                    when (e) {
                        is UnknownHostException -> Utility.showSnackBar(
                            "Sprawdź połączenie internetowe",
                            activity.findViewById(android.R.id.content),
                            activity
                        )

                        is SocketTimeoutException -> Utility.showSnackBar(
                            "Connection time out, please try again",
                            activity.findViewById(android.R.id.content),
                            activity
                        )

                        else -> Utility.showSnackBar(
                            "Oops other error we are checking",
                            activity.findViewById(android.R.id.content),
                            activity
                        )
                    }
                }
            } finally {
                // Hides any dialog whether or not the request succeeded.
                withContext(Dispatchers.Main) {
                    Utility.hideProgressD(activity)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept so backButtonLogic can tell whether the host is Home.
        contextt = context
    }


    /**
     * Always returns false, whichever screen is visible; the on-screen back button is handled
     * separately by backButtonLogic.
     */
    fun isBackButtonConsumed(): Boolean {
        return false // Return true if you have consumed the back button event
    }


    /**
     * Implemented by the code that opens this fragment; called when the user leaves from the list
     * screen.
     */
    interface NotificationRefresh {
        fun notificationRefresh()
    }

    companion object {
        /**
         * Stored in the companion, so the value is shared by every instance and replaced by each
         * newInstance call.
         */
        var previousFragment: PreviousFragment? = null
        /**
         * Static like previousFragment, so it outlives any one fragment and is read from
         * backButtonLogic.
         */
        var notificationRefresh: NotificationRefresh? = null

        /**
         * The listener and previous screen go into companion fields rather than the arguments
         * bundle, which is attached but left empty; call this before the fragment is shown so
         * backButtonLogic sees the current listener.
         */
        fun newInstance(previousFragment: PreviousFragment, notificationRefresh: NotificationRefresh): NotificationFragment {
            val bundle = Bundle()
            NotificationFragment.notificationRefresh = notificationRefresh
            NotificationFragment.previousFragment = previousFragment
            return NotificationFragment()
                .apply {
                    arguments = bundle
                }
        }

        /**
         * Names the screens this fragment can be opened from, passed in through newInstance.
         */
        enum class PreviousFragment(){LiveCameraFragment, NewsFragment, GalleryCamFragment, MoreMenuFragment, NotificationFragment}
    }



}
