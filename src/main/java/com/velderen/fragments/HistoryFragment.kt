/*
 * Shows the user's past sessions in a list and lets them delete one session or all of them through
 * the server. onCreateView builds an empty list, hands that same list to HistoryAdapter, sets
 * labels and click handlers, then requests the sessions. Every API callback edits this shared list
 * in place and calls notifyDataSetChanged so the RecyclerView redraws. The adapter is also given
 * this fragment, so it can call removeSelectedHistory.
 */
package com.velderen.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.velderen.R
import com.velderen.adapters.HistoryAdapter
import com.velderen.api.ApiCall
import com.velderen.api.OnApiResponse
import com.velderen.model.History
import com.velderen.model.User
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.Utils
import org.json.JSONObject

class HistoryFragment : Fragment() {

    private var user: User? = null
    /**
     * Shared by reference with historyAdapter, so it is changed in place with add, removeAt and
     * clear; assigning a new list would leave the adapter showing the old one.
     */
    private lateinit var historyListArray: ArrayList<History>
    private lateinit var historyAdapter: HistoryAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_history, container, false)
        PrefUtils.initPreference(context)
        user = PrefUtils.getUserInfo()
        // Must be created before setHistoryAdapter, which passes this exact list to the adapter.
        historyListArray = arrayListOf()

        setHistoryAdapter(view)
        setLabel(view)
        setClicks(view)
        // Runs after setHistoryAdapter because its callback calls
        // historyAdapter.notifyDataSetChanged on the lateinit adapter.
        getHistory()
        return view
    }

    private fun setLabel(v: View) {
        v.findViewById<AppCompatTextView>(R.id.txt_history).text = LabelUtils.getLabel(context, "history")
        v.findViewById<AppCompatTextView>(R.id.txt_clear_history).text = LabelUtils.getLabel(context, "clear_history")
    }

    private fun setClicks(v: View) {
        v.findViewById<AppCompatImageView>(R.id.btn_back).setOnClickListener {
            requireActivity().onBackPressed()
        }

        v.findViewById<AppCompatTextView>(R.id.txt_clear_history).setOnClickListener {
            deleteAllHistory()
        }
    }

    /**
     * The RecyclerView gets a vertical linear layout with a divider drawn between rows.
     */
    private fun setHistoryAdapter(v: View) {
        historyAdapter = HistoryAdapter(context, this, historyListArray)
        v.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this.context)
            adapter = historyAdapter
            addItemDecoration(
                DividerItemDecoration(this.context, LinearLayoutManager.VERTICAL)
            )
        }
    }

    /**
     * selPosition is an index into historyListArray. It is read once to get the session id for the
     * request and read again in onSuccess to remove that row. For example, deleting position 2 of
     * 5 rows leaves 4.
     */
    fun removeSelectedHistory(selPosition: Int) {

        val call = ApiCall(activity)
        call.deleteUserSession(historyListArray[selPosition].user_session_id.toString(), object : OnApiResponse {
            override fun onSuccess(response: String) {
                val jObj = JSONObject(response)
                val success = jObj.getBoolean("success")
                // The row is removed only when the server reports success; otherwise the list
                // stays as it was and the server's message is shown.
                if (success) {
                    historyListArray.removeAt(selPosition)
                    historyAdapter.notifyDataSetChanged()
                } else {
                    Utils.showErrorDialog(activity, jObj.getString("message"))
                }

            }

            override fun onFailed(response: String) {
                val jObj = JSONObject(response)
                Utils.showErrorDialog(activity, jObj.getString("message"))
            }
        })

    }

    private fun getHistory() {

        val call = ApiCall(activity)
        call.getUserSessions(object : OnApiResponse {
            override fun onSuccess(response: String) {

                val jObj = JSONObject(response)
                val success = jObj.getBoolean("success")
                if (success) {
                    // Each element of "data" is read as a string and decoded by Gson into a
                    // History object.
                    val data = jObj.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val history = Gson().fromJson(data.getString(i), History::class.java)
                        // Missing, empty or "null" values are shown as 0
                        if (history.actualMuscleWorkByUser == null || history.actualMuscleWorkByUser!!.isEmpty() || history.actualMuscleWorkByUser!!.lowercase() == "null") {
                            history.actualMuscleWorkByUser = "0"
                        }
                        historyListArray.add(history)
                    }
                    // A single refresh runs after all rows are added, not one per row.
                    historyAdapter.notifyDataSetChanged()
                } else {
                    Utils.showErrorDialog(activity, jObj.getString("message"))
                }
            }

            override fun onFailed(response: String) {
                // If the failure body is not JSON or has no "message", the exception is only
                // printed and no dialog appears.
                try {
                    val jObj = JSONObject(response)
                    Utils.showErrorDialog(activity, jObj.getString("message"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * The local list is cleared only after the server confirms that all sessions were deleted.
     */
    private fun deleteAllHistory() {
        val call = ApiCall(activity)
        call.deleteAllUserSession(object : OnApiResponse {
            override fun onSuccess(response: String) {
                val jObj = JSONObject(response)
                val success = jObj.getBoolean("success")
                if (success) {
                    historyListArray.clear()
                    historyAdapter.notifyDataSetChanged()
                }
                // This dialog is shown whether or not success is true, so the user sees the
                // server's message in both cases.
                Utils.showErrorDialog(activity, jObj.getString("message"))
            }

            override fun onFailed(response: String) {
                val jObj = JSONObject(response)
                Utils.showErrorDialog(activity, jObj.getString("message"))
            }
        })
    }
}
