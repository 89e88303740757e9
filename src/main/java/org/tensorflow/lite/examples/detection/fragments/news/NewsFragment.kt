/*
 * Shows news in three screens inside one layout: screen1 lists the categories with their item
 * counts, screen2 lists the items of one category, and screen3 is a scroll view. Each onResume
 * fetches "Nowości", "Aktualności" and "Premium" on IO coroutines under netWorkJob. The results go
 * into news1Data, news2Data and news3Data, and the count labels are updated. Tapping a tile or a
 * category row swaps screen1 for screen2 and feeds that list to the one shared newsSubListAdapter.
 * Back steps from screen3 to screen2 to screen1 and then finishes the activity, while onPause
 * cancels any pending work.
 */
package org.tensorflow.lite.examples.detection.fragments.news

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.vimeo.networking.Configuration
import com.vimeo.networking.VimeoClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.adapters.NewsListAdapter
import org.tensorflow.lite.examples.detection.adapters.NewsSubListAdapter
import org.tensorflow.lite.examples.detection.adapters.PremiumListAdapter
import org.tensorflow.lite.examples.detection.dialogueFragments.PremiumDialogue
import org.tensorflow.lite.examples.detection.fragments.NotificationFragment
import org.tensorflow.lite.examples.detection.rest.models.newsData.DataItem
import org.tensorflow.lite.examples.detection.rest.models.newsData.ModelNews
import org.tensorflow.lite.examples.detection.rest.models.notifications.ModelNotifications
import org.tensorflow.lite.examples.detection.utils.Utility

class NewsFragment : Fragment() {

    /**
     * One adapter serves all three categories, so every path that fills it first sets newsType to
     * NormalItem or PremiumItem and then calls updateData.
     */
    var newsSubListAdapter:NewsSubListAdapter? = null
    var newsListAdapter:NewsListAdapter?=null
    private var newsViewModel:NewsViewModel? = null
    var premiumAdapter:PremiumListAdapter? = null
    /**
     * These lists start empty, so a tap before the first fetch finishes shows the "no items"
     * snackbar. The onResume callbacks replace them, and a list becomes null when the response has
     * no data; isNullOrEmpty covers both cases.
     */
    var news1Data:MutableList<DataItem>? = mutableListOf<DataItem>()
    var news2Data:MutableList<DataItem>? = mutableListOf<DataItem>()
    var news3Data:MutableList<DataItem>? = mutableListOf<DataItem>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment through ViewModelProviders.of(this), so the same instance is
        // returned while the fragment's owner lives.
        newsViewModel = ViewModelProviders.of(this).get(NewsViewModel::class.java)
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    /**
     * Set in onAttach. loadNotificationsLogic casts it to Home, so the host activity must be Home,
     * and getVimeoConfiguration reads its cacheDir.
     */
    var contextt: Context? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // inits finds its views through `view`, which is only non-null once onCreateView has
        // returned, so it must run here and not earlier.
        inits()
    }

    /**
     * Every time a view is created, the screen resets to screen1 with the other two hidden.
     */
    private fun inits() {
        val screen1 = view?.findViewById<LinearLayout>(R.id.screen1)!!
        screen1.visibility = View.VISIBLE
        val screen2 = view?.findViewById<RelativeLayout>(R.id.screen2)!!
        screen2.visibility = View.GONE
        val screen3 = view?.findViewById<ScrollView>(R.id.screen3)!!
        screen3.visibility = View.GONE

        this.newsSubListAdapter = NewsSubListAdapter(
            requireContext(),
            mutableListOf<DataItem>(),
            NewsSubListCallBack(this)
        )
        // Each line repeats the lookup and fails with a NullPointerException if the layout lacks
        // newsSubList.
        view?.findViewById<RecyclerView>(R.id.newsSubList)!!.layoutManager = LinearLayoutManager(requireContext())
        view?.findViewById<RecyclerView>(R.id.newsSubList)!!.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.newsSubList)!!.adapter = newsSubListAdapter
        this.premiumAdapter= PremiumListAdapter(requireContext(),mutableListOf(),PremiumCallBack())
        view?.findViewById<ViewPager2>(R.id.premiumPager)!!.adapter=premiumAdapter
        view?.findViewById<ImageView>(R.id.newsLogo)!!.clipToOutline=true
        this.newsListAdapter= NewsListAdapter(requireContext(),mutableListOf<String>(),object:NewsListAdapter.CallBack{
            // The tapped row's name is its category: "Aktualności" shows news2Data, the other row
            // news1Data, under that name as the title.
            override fun callBack(name: String) {
                val screen1 = view?.findViewById<LinearLayout>(R.id.screen1)!!
                screen1.visibility = View.GONE
                val screen2 = view?.findViewById<RelativeLayout>(R.id.screen2)!!
                screen2.visibility = View.VISIBLE
                val screen3 = view?.findViewById<ScrollView>(R.id.screen3)!!
                screen3.visibility = View.GONE
                view?.findViewById<TextView>(R.id.title)!!.text = name
                // When the adapter is null, the Elvis fallback only gives the right-hand side a
                // value, and the assignment itself is skipped by the safe call.
                newsSubListAdapter?.newsType = newsSubListAdapter?.NormalItem ?: ""
                newsSubListAdapter?.updateData(if (name == "Aktualności") news2Data else news1Data)
            }
        })
        view?.findViewById<RecyclerView>(R.id.newsList)!!.layoutManager = LinearLayoutManager(requireContext())
        view?.findViewById<RecyclerView>(R.id.newsList)!!.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.newsList)!!.adapter = newsListAdapter
        // The rows come from getData in the order "Nowości", then "Aktualności". The row callback
        // above turns a tap on either name into the matching list.
        newsListAdapter?.updateData(getData())

        view?.findViewById<ImageView>(R.id.backButton)!!.setOnClickListener {
            backButtonLogic()
        }

        view?.findViewById<ImageView>(R.id.loadNotifications)!!.setOnClickListener {
            loadNotificationsLogic()
        }

        view?.findViewById<ConstraintLayout>(R.id.news1)!!.setOnClickListener {
            news1Logic()
        }

        view?.findViewById<ConstraintLayout>(R.id.news2)!!.setOnClickListener {
            news2Logic()
        }

        view?.findViewById<ConstraintLayout>(R.id.news3)!!.setOnClickListener {
            news3Logic()
        }

        // getVimeoConfiguration first initializes the client with the app credentials and the
        // cache directory. This call then initializes it again with the access-token builder that
        // was returned, so the token setup is the last one applied.
        VimeoClient.initialize(getVimeoConfiguration().build())
    }

    // Initializes the client with the app credentials, then returns a builder based on the access token
    private fun getVimeoConfiguration(): Configuration.Builder {
        // The cache directory is null if contextt has not been set. Here onAttach has already run
        // before onViewCreated, so it is set.
        val configBuilder = Configuration.Builder(
            "YOUR_VIMEO_CLIENT_ID", "YOUR_VIMEO_CLIENT_SECRET",
            "public"
        )
            .setCacheDirectory(contextt?.cacheDir)

        VimeoClient.initialize(configBuilder.build())
        return Configuration.Builder("YOUR_VIMEO_ACCESS_TOKEN")
    }

    private fun news3Logic() {
        // Only premium users reach the premium list; everyone else is shown the PremiumDialogue
        // instead.
        if(AppController.prefManagerI.getIsPremium())
        {
            if(news3Data.isNullOrEmpty())
            {
                Utility.showSnackBar("Brak nowości/aktualności",requireActivity().findViewById(android.R.id.content),requireActivity())
                return
            }
            view?.findViewById<TextView>(R.id.title)!!.text="Premium"
            val screen1 = view?.findViewById<LinearLayout>(R.id.screen1)!!
            screen1.visibility = View.GONE
            val screen2 = view?.findViewById<RelativeLayout>(R.id.screen2)!!
            screen2.visibility = View.VISIBLE
            val screen3 = view?.findViewById<ScrollView>(R.id.screen3)!!
            screen3.visibility = View.GONE
            newsSubListAdapter?.newsType = newsSubListAdapter?.PremiumItem?:""
            newsSubListAdapter?.updateData(news3Data)
        }
        else
        {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            // Any dialog already shown under the same tag is removed first, so repeated taps do
            // not stack copies.
            val prev = fm.findFragmentByTag("PremiumDialogue")
            if (prev != null) {
                childFragmentManager.beginTransaction().remove(prev!!).commit()
            }
            ft.addToBackStack("PremiumDialogue")
            PremiumDialogue.newInstance().show(fm, "PremiumDialogue")
        }
    }

    /**
     * This job is the parent of the news fetches and of updateNotificationText. A cancelled Job
     * cannot start new children, so onPause replaces it with a fresh one before the next onResume
     * launches again.
     */
    var netWorkJob: Job = Job()
    override fun onPause() {
        super.onPause()
        netWorkJob.cancel()
        netWorkJob = Job()
    }
    override fun onResume() {
        super.onResume()
        // The three fetches run at the same time and can finish in any order. Each callback writes
        // only its own list and count label, and it returns early if the fragment is no longer
        // added.
        getNewsData("Nowości"){
            if(!isAdded)
            {
                return@getNewsData
            }
            news1Data=it.data?.toMutableList()
            // If the response had no data, news1Data is null, so size is null and the label shows
            // "null".
            view?.findViewById<TextView>(R.id.news1Count)!!.text=news1Data?.size.toString()
        }
        getNewsData("Aktualności"){
            if(!isAdded)
            {
                return@getNewsData
            }
            news2Data=it.data?.toMutableList()
            view?.findViewById<TextView>(R.id.news2Count)!!.text=news2Data?.size.toString()
        }
        getNewsData("Premium"){
            if(!isAdded)
            {
                return@getNewsData
            }
            news3Data=it.data?.toMutableList()
            view?.findViewById<TextView>(R.id.news3Count)!!.text=news3Data?.size.toString()
        }
        // The notification text is refreshed on every resume, alongside the three fetches.
        updateNotificationText()
    }

    private fun news2Logic() {
        // The "Aktualności" tile shows the same list as the "Aktualności" row, but it checks for
        // emptiness first and warns with a snackbar.
        if(news2Data.isNullOrEmpty())
        {
            Utility.showSnackBar("Nie znaleziono żadnych wiadomości",requireActivity().findViewById(android.R.id.content),requireActivity())
            return
        }
        view?.findViewById<TextView>(R.id.title)!!.text="Aktualności"
        val screen1 = view?.findViewById<LinearLayout>(R.id.screen1)!!
        screen1.visibility = View.GONE
        val screen2 = view?.findViewById<RelativeLayout>(R.id.screen2)!!
        screen2.visibility = View.VISIBLE
        val screen3 = view?.findViewById<ScrollView>(R.id.screen3)!!
        screen3.visibility = View.GONE
        newsSubListAdapter?.newsType = newsSubListAdapter?.NormalItem?:""
        newsSubListAdapter?.updateData(news2Data)
    }

    private fun news1Logic() {
        if(news1Data.isNullOrEmpty())
        {
            Utility.showSnackBar("Nie znaleziono żadnych wiadomości",requireActivity().findViewById(android.R.id.content),requireActivity())
            return
        }
        view?.findViewById<TextView>(R.id.title)!!.text="Nowości"
        val screen1 = view?.findViewById<LinearLayout>(R.id.screen1)!!
        screen1.visibility = View.GONE
        val screen2 = view?.findViewById<RelativeLayout>(R.id.screen2)!!
        screen2.visibility = View.VISIBLE
        val screen3 = view?.findViewById<ScrollView>(R.id.screen3)!!
        screen3.visibility = View.GONE
        newsSubListAdapter?.newsType = newsSubListAdapter?.NormalItem?:""
        newsSubListAdapter?.updateData(news1Data)
    }

    /**
     * The progress dialog is hidden before launch. This coroutine is not tied to netWorkJob, so
     * onPause does not cancel it.
     */
    internal fun setReadStatusNotification(notificationId:Int,callBack:(ModelNotifications)-> Unit) {
        var context = requireActivity()
        Utility.hideProgressD(context)
        GlobalScope.launch(Dispatchers.IO, block = readStatusNotificationBlock(notificationId,callBack,context))
    }

    private fun getNewsData(newsType:String,callBack: (ModelNews) -> Unit) {
        var context = requireActivity()
        Utility.hideProgressD(context)
        // Adding netWorkJob to the context makes the fetch a child of that job, so onPause can
        // cancel it.
        GlobalScope.launch(Dispatchers.IO + netWorkJob, block = newsDataBlock(newsType,callBack,context))
    }


    private fun loadNotificationsLogic() {
        // Home.currentFragment is set before the transaction, so the host knows the notifications
        // screen is on top.
        Home.currentFragment = Home.Companion.CurrentFragment.NotificationFragment
        val fm = (contextt as Home).supportFragmentManager
        val ft = fm?.beginTransaction()
        val prev = fm?.findFragmentByTag("NotificationFragment")
        if (prev != null) {
            (contextt as Home).supportFragmentManager.beginTransaction().remove(prev!!).commit()
        }

        ft?.addToBackStack("NotificationFragment")
        // add is used rather than replace, so NewsFragment stays underneath. The back-stack entry
        // lets the system back action pop the notifications screen off again.
        ft?.add(
            R.id.container,
            NotificationFragment.newInstance(
                NotificationFragment.Companion.PreviousFragment.NewsFragment,
                NotificationListener(this)
            ), "NotificationFragment"
        )?.commit()
    }

    /**
     * Returns true when it moved back one screen inside this fragment, and false when it finished
     * the activity. From screen2 it goes to screen1 and restores the combined title. From screen3
     * it goes to screen2. From screen1, or when no screen is visible, it finishes the host.
     */
    private fun backButtonLogic():Boolean {
        val screen1 = view?.findViewById<LinearLayout>(R.id.screen1)!!
        if(screen1.visibility == View.VISIBLE)
        {
            (requireContext() as Activity).finish()
        }
        else
        {
            val screen2 = view?.findViewById<RelativeLayout>(R.id.screen2)!!
            if(screen2.visibility == View.VISIBLE)
            {
                view?.findViewById<TextView>(R.id.title)!!.text="Nowości / Aktualności"
                val screen1 = view?.findViewById<LinearLayout>(R.id.screen1)!!
                screen1.visibility = View.VISIBLE
                val screen2 = view?.findViewById<RelativeLayout>(R.id.screen2)!!
                screen2.visibility = View.GONE
                val screen3 = view?.findViewById<ScrollView>(R.id.screen3)!!
                screen3.visibility = View.GONE
                return true
            }
            else {
                val screen3 = view?.findViewById<ScrollView>(R.id.screen3)!!
                if(screen3.visibility == View.VISIBLE)
                {
                    val screen1 = view?.findViewById<LinearLayout>(R.id.screen1)!!
                    screen1.visibility = View.GONE
                    val screen2 = view?.findViewById<RelativeLayout>(R.id.screen2)!!
                    screen2.visibility = View.VISIBLE
                    val screen3 = view?.findViewById<ScrollView>(R.id.screen3)!!
                    screen3.visibility = View.GONE
                    return true
                }
                else
                {
                    (requireContext() as Activity).finish()
                }
            }
        }
        return  false
    }

    /**
     * The order of this list sets the row order in newsList.
     */
    private fun getData():MutableList<String> {
        var dataList= mutableListOf<String>()
        dataList.add("Nowości")
        dataList.add("Aktualności")
        return dataList
    }


    /**
     * Called by the host's back handling. On screen1 it returns false so the host handles back
     * itself. Otherwise backButtonLogic moves back one screen and returns true, or finishes the
     * activity and returns false when neither screen2 nor screen3 is visible.
     */
    fun isBackButtonConsumed():Boolean {
        val screen1 = view?.findViewById<LinearLayout>(R.id.screen1)!!
        if(screen1.visibility == View.VISIBLE)
        {
            return false
        }
        else
        {
            return backButtonLogic()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        contextt=context
    }

    companion object {
        /**
         * The fragment is created with an empty arguments bundle, since it reads no arguments.
         */
        fun newInstance(): NewsFragment {
            val args = Bundle()
            val fragment = NewsFragment()
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * Skipped when not added, because the block works with this fragment. It runs on Main under
     * netWorkJob, so onPause cancels a pending update.
     */
    fun updateNotificationText() {
        if(!isAdded)
            return
        GlobalScope.launch(Dispatchers.Main+netWorkJob, block = updateNotificationTextBlock(this))
    }
}
