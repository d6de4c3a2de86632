/*
 * Queues disconnect records in shared preferences and posts them to a server when the network
 * returns. onNetworkDisconnect reads the "history" string from the login preferences and, if it is
 * not empty, appends a timestamped OfflineMessage to a JSON list under "stored".
 * onNetworkBackOnline reads that list on the IO dispatcher and hands it to sendStoredData, which
 * posts it as one form field. Both writers of "stored" lock on this instance, so an append cannot
 * interleave with the rewrite that follows a successful send.
 */
package delegates

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.IOException
import java.lang.reflect.Type
import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import models.OfflineMessage

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import ru.gildor.coroutines.okhttp.await

class ServerCommunicationDelegate(context: Context) {

    var baseURL = "https://staging.example/api/lost-connection"

    /**
     * The TypeToken keeps the generic type for Gson, so the JSON parses into a list of
     * OfflineMessage instead of raw maps.
     */
    val offlineMessageListType: Type =
        object : TypeToken<java.util.ArrayList<OfflineMessage?>?>() {}.type

    val prefs: SharedPreferences = context.getSharedPreferences(
        "offline_alerts", Context.MODE_PRIVATE
    )

    val loginPrefs = context.getSharedPreferences(
        "login_prefs", Context.MODE_PRIVATE
    )


    /**
     * A call may wait up to 25 s to connect and up to 25 s between reads before it fails with an
     * IOException, which sendStoredData catches.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    @Synchronized
    fun onNetworkDisconnect() {
        println("connn disconnected")
        val history = loginPrefs.getString("history", "") ?: ""

        if (history != "") {
            // store if disconnect
            val stored: String = prefs.getString("stored", "") ?: ""

            var list: java.util.ArrayList<OfflineMessage?> =
                java.util.ArrayList<OfflineMessage?>()
            // An empty "stored" string means an empty queue. clearList writes "" for this reason.
            if (stored != "") {
                val gson = Gson()
                list = gson.fromJson(stored, offlineMessageListType)
            }
            val calendar: Calendar = Calendar.getInstance()
            // Each record is stamped with the current epoch time in milliseconds.
            val milliSeconds = calendar.getTimeInMillis()
            list.add(OfflineMessage(milliSeconds, history))
            prefs.edit().putString("stored", Gson().toJson(list)).apply()
        }
    }

    suspend fun onNetworkBackOnline() {
        withContext(Dispatchers.IO) {
            val stored: String = prefs.getString("stored", "") ?: ""

            if (stored != "") {
                sendStoredData(stored)
            }
        }
    }

    fun clearList() {
        prefs.edit().putString("stored", "").apply()
    }

    suspend fun sendStoredData(data: String) {
        try {
            println("connn sending")
            val body: RequestBody =
                FormBody.Builder()
                    .add("messages", data)
                    .build()

            val request: Request = Request.Builder().url(baseURL).post(body).build()

            val response = client.newCall(request).await()
            // The sent entries leave the queue only on a 2xx response, so failed sends are kept for
            // the next reconnect. Disconnects recorded while the send ran stay queued.
            if(response.isSuccessful) synchronized(this) {
                val left: java.util.ArrayList<OfflineMessage?> =
                    Gson().fromJson(prefs.getString("stored", ""), offlineMessageListType) ?: java.util.ArrayList()
                // This removes from the current queue the entries that equal the sent ones under
                // OfflineMessage's equals. For example, if that compares by value, three sent
                // entries plus one appended during the send leave one entry.
                left.removeAll(Gson().fromJson<java.util.ArrayList<OfflineMessage?>>(data, offlineMessageListType))
                // An emptied queue is written as "" rather than "[]", and both readers treat "" as
                // no queue.
                if (left.isEmpty()) clearList() else prefs.edit().putString("stored", Gson().toJson(left)).apply()
            }
            // The body is never read, so closing the response here releases the connection back to
            // the client.
            response.close()
        } catch (e: IOException) {
            e.printStackTrace()
            println("connn exception $e")
        }
    }
}
