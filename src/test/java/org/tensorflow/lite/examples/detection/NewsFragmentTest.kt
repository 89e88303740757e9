/*
 * Exercises NewsFragment inside Home against the stub server. After HomeScreens.logIn, a Home is
 * started, and the tests wait for the category counts that load in the background. They then tap
 * through the three panes (categories on screen1, a category's items on screen2, one item's
 * details on screen3) and back. The checks cover the premium gate, the read_status the server
 * records after an item is opened, and what the user sees when news requests fail. waitUntil turns
 * the main looper while background calls finish, and ShadowLooper.idleMainLooper runs before view
 * holders are looked up so that pending layout has happened.
 */
package org.tensorflow.lite.examples.detection

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.dialogueFragments.PremiumDialogue
import org.tensorflow.lite.examples.detection.fragments.news.NewsFragment
import org.tensorflow.lite.examples.detection.rest.ApiClient
import org.tensorflow.lite.examples.detection.rest.ApiInterface

@RunWith(RobolectricTestRunner::class)
class NewsFragmentTest {

    @get:Rule
    val api = StubApiRule()

    private fun text(home: Home, id: Int) = home.findViewById<TextView>(id).text.toString()

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE give false.
     */
    private fun visible(home: Home, id: Int) = home.findViewById<View>(id).visibility == View.VISIBLE

    /** The details screen's own picture: the list rows carry views with the same id. */
    private fun detailsLogo(home: Home) = home.findViewById<View>(R.id.screen3).findViewById<ImageView>(R.id.newsLogo)

    /** Taps the first row of the news sub-list. */
    private fun openFirstItem(home: Home) {
        // Lets the sub-list lay out first; without that, no holder exists at position 0 and the !!
        // throws.
        ShadowLooper.idleMainLooper()
        val list = home.findViewById<RecyclerView>(R.id.newsSubList)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.root_).performClick()
    }

    /**
     * Fetches the category straight from the server with the given token, parses the "data" array
     * and returns read_status of the one item with this title; single() fails the test if there is
     * no such title or more than one.
     */
    private fun readStatus(token: String, category: String, title: String): Int = runBlocking {
        val body = AppController.apiInterface!!.getNews(category, token).body()!!.string()
        JsonParser.parseString(body).asJsonObject.getAsJsonArray("data").map { it.asJsonObject }
            .single { it.get("title").asString == title }.get("read_status").asInt
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun categoriesOpenListsAndDetailsAndPremiumOnlyForPremiumUsers() {
        val token = HomeScreens.logIn()
        AppController.prefManagerI.setIsPremium(true) // Home clears it: the user has no subscription
        val home = HomeScreens.startHome()
        // Waits for both the third category's count and Home clearing the premium flag, so the
        // later tap on that category meets a non-premium user.
        waitUntil { text(home, R.id.news3Count) == "2" && !AppController.prefManagerI.isPremium }
        // The other two categories hold three items each in the stub data.
        assertEquals(listOf("3", "3"), listOf(text(home, R.id.news1Count), text(home, R.id.news2Count)))
        waitUntil { visible(home, R.id.unreadNotifications) }
        assertEquals("3", text(home, R.id.unreadNotifications))
        val news = home.supportFragmentManager.findFragmentByTag("NewsFragment") as NewsFragment

        // For a non-premium user, this category opens PremiumDialogue in the fragment's child
        // manager and the category pane stays shown.
        home.findViewById<View>(R.id.news3).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(news.childFragmentManager.findFragmentByTag("PremiumDialogue") is PremiumDialogue)
        assertTrue(visible(home, R.id.screen1))

        home.findViewById<View>(R.id.news1).performClick()
        assertTrue(visible(home, R.id.screen2))
        assertEquals("Nowości", text(home, R.id.title))
        // The sub-list holds exactly the three items counted for this category.
        assertEquals(3, news.newsSubListAdapter!!.itemCount)
        openFirstItem(home)
        assertTrue(visible(home, R.id.screen3) && detailsLogo(home).visibility == View.VISIBLE)
        waitUntil { centreColour(detailsLogo(home)) == Color.parseColor("#4DD0E1") } // the item's, not the placeholder
        assertFalse(visible(home, R.id.premiumPager))
        assertEquals("Wzory z Bałtyku", text(home, R.id.titleNews))
        // Opening the item marks it read on the server; the request is asynchronous, so the check
        // polls until read_status becomes 1.
        waitUntil { readStatus(token, "Nowości", "Wzory z Bałtyku") == 1 }

        // Back steps out one pane at a time: details to list, then list to categories.
        home.onBackPressed()
        assertTrue(visible(home, R.id.screen2))
        home.onBackPressed()
        assertTrue(visible(home, R.id.screen1))

        // With the flag set, the same category opens. Its item shows the premium pager with one
        // page, in place of the logo.
        AppController.prefManagerI.setIsPremium(true)
        home.findViewById<View>(R.id.news3).performClick()
        assertEquals("Premium", text(home, R.id.title))
        openFirstItem(home)
        assertTrue(visible(home, R.id.premiumPager))
        assertEquals(View.GONE, detailsLogo(home).visibility)
        assertEquals("Trendy sezonu od stylistek", text(home, R.id.titleNews))
        assertEquals(1, home.findViewById<ViewPager2>(R.id.premiumPager).adapter!!.itemCount)
    }

    @Test
    fun newsListRowsOpenTheirOwnCategory() {
        HomeScreens.logIn()
        val home = HomeScreens.startHome()
        waitUntil { text(home, R.id.news2Count) == "3" }
        val news = home.supportFragmentManager.findFragmentByTag("NewsFragment") as NewsFragment
        val rows = home.findViewById<RecyclerView>(R.id.newsList)
        fun row(position: Int) = rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.root_)
        val shownRow = row(1)
        // The categories are replaced by two in a new order, so position 1 now holds
        // "Aktualności". The row held from before has no adapter position until the list lays out
        // again, and its click leaves the category pane shown.
        news.newsListAdapter!!.updateData(mutableListOf("Nowości", "Aktualności"))
        shownRow.performClick() // before the list is laid out again the row has no position
        assertTrue(visible(home, R.id.screen1))

        // After layout, the row at position 1 is rebound and opens the new category with its three
        // items.
        ShadowLooper.idleMainLooper()
        row(1).performClick()
        assertTrue(visible(home, R.id.screen2))
        assertEquals("Aktualności", text(home, R.id.title))
        assertEquals(setOf("Nowy salon w Gdyni", "Jak dbać o hybrydę", "Zmiana godzin otwarcia"),
            news.newsSubListAdapter!!.data!!.map { it.title }.toSet())
    }

    @Test
    fun newsServerFailureShowsItsMessageAndTheEmptyCategorySnackbar() {
        HomeScreens.logIn()
        // Only the news requests carry a token the server does not know.
        val expiredNewsToken = Interceptor { chain ->
            val request = chain.request()
            // Only paths starting with /news/ get the unknown token, so login and the other calls
            // still succeed.
            val url = request.url()
            chain.proceed(
                if (!url.encodedPath().startsWith("/news/")) request
                else request.newBuilder().url(url.newBuilder().setQueryParameter("api_token", "expired").build()).build()
            )
        }
        // Rebuilds the Retrofit client on an OkHttp client with that interceptor before Home
        // starts, so every call Home makes passes through it.
        AppController.apiInterface = ApiClient.client.newBuilder()
            .client(OkHttpClient.Builder().addInterceptor(expiredNewsToken).build()).build()
            .create(ApiInterface::class.java)
        val home = HomeScreens.startHome()

        // The server's error text reaches a snackbar, and the first category's count stays at "0".
        waitUntil { "Invalid api_token, please log in again." in HomeScreens.snackbars(home) }
        assertEquals("0", text(home, R.id.news1Count))
        // Tapping the empty category does not open its list: a snackbar reports that nothing was
        // found and the category pane stays shown.
        home.findViewById<View>(R.id.news1).performClick()
        System.gc() // a collection while the message waits for its turn must not lose it
        waitUntil { "Nie znaleziono żadnych wiadomości" in HomeScreens.snackbars(home) }
        assertTrue(visible(home, R.id.screen1))
    }
}
