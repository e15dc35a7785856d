/*
 * Turns a directions result into step rows for the fragment's list. On a pool thread it stores the
 * first route on the fragment, along with each route's secondRoute when the new item has a "via".
 * It finds where the existing rows must be cut and passes the end steps to WalkRemover and then to
 * modificationSteps. It joins a second leg after the via point. It then moves to the UI thread to
 * cut the old rows, append the steps, refresh the adapter and fill in time, subway, bus and delay
 * info. On failure it closes progress dialogs and shows an alert.
 */
package com.wellaza.grounznewyork.routes.detail

import com.wellaza.grounznewyork.routes.list.RoutesListActivity
import com.wellaza.grounznewyork.util.ConnectionUtil.ReturnResultListListener
import com.wellaza.grounznewyork.util.MapUtil
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager

internal class GoogleDirectionResultListener(
    private val newItem: HashMap<Any, Any>,
    private val fragment: GoogleDirectionResultFragment,
    private val items: ArrayList<HashMap<Any, Any>>
) : ReturnResultListListener {
    override fun result(routes: ArrayList<HashMap<Any, Any>>?) {
        ThreadPoolManager.run {
            var addTransfer = false
            var cutFrom = -1
            if (newItem.containsKey("via")) {
                // Each secondRoute is copied to the fragment and removed from its route, so with
                // several routes the last one's value remains.
                for (route in routes!!) {
                    fragment.secondRoute = HashMap(MapUtil.getMap(route, "secondRoute")!!)
                    route.remove("secondRoute")
                }
            }
            // Only the first route is used from here on.
            fragment.route = HashMap(routes!![0])
            val adapter = fragment.adapter
            val addedData = adapter.items
            // Finds the first "end" row from changeIndex on, and everything after it is cut later.
            // A following "via" row sets addTransfer. For example, with changeIndex 2 and an end
            // at index 4, cutFrom is 5.
            if (fragment.changeIndex < addedData.size) {
                var h = fragment.changeIndex
                while (h < addedData.size) {
                    val item = addedData[h]
                    if (MapUtil.getString(item, "type") == "end") {
                        if (h + 1 < addedData.size &&
                            MapUtil.getString(addedData[h + 1], "travel_mode") == "via"
                        ) addTransfer = true
                        // The list is cut after this item on the UI thread, so the loop stops here.
                        cutFrom = h + 1
                        break
                    }
                    h++
                }
            }
            val leg =
                MapUtil.getArrayList(MapUtil.getArrayList(fragment.route, "legs")[0], "steps")
            // 만약에 1개만 있을 경우 WALKING 으로 가는것이기 때문에 대중교통을 타지 않음.
            val steps = ArrayList(leg)
            // The first and last step pairs go to WalkRemover together with the "from" endpoint
            // and the "via" or "to" endpoint.
            if (steps.size > 1) {
                RoutesListActivity.WalkRemover(newItem, steps, "from", 0, 1)
                RoutesListActivity.WalkRemover(
                    newItem,
                    steps,
                    if (newItem.containsKey("via")) "via" else "to",
                    steps.size - 1,
                    steps.size - 2
                )
            }
            val tempFrom = MapUtil.getMap(newItem, "from")
            val tempTo = MapUtil.getMap(
                newItem,
                if (newItem.containsKey("via")) "via" else "to"
            )
            fragment.modificationSteps(
                steps,
                tempFrom,
                tempTo,
                MapUtil.getArrayList(fragment.route, "legs")[0]
            )
            IdLog.d(
                GoogleDirectionResultFragment.TAG,
                "modificationSteps"
            )
            val newSecondRoute = fragment.secondRoute
            // The second leg runs from via to to and gets the same end handling as the first.
            if (newItem.containsKey("via") && newSecondRoute != null) {
                val leg1 = MapUtil.getArrayList(
                    MapUtil.getArrayList(newSecondRoute, "legs")[0],
                    "steps"
                )
                val steps2 = ArrayList(
                    leg1
                )
                if (!steps2.isEmpty()) {
                    if (steps2.size > 1) {
                        RoutesListActivity.WalkRemover(newItem, steps2, "via", 0, 1)
                        RoutesListActivity.WalkRemover(
                            newItem,
                            steps2,
                            "to",
                            steps2.size - 1,
                            steps2.size - 2
                        )
                    }
                    val t2From = MapUtil.getMap(newItem, "via")
                    val t2To = MapUtil.getMap(newItem, "to")
                    fragment.modificationSteps(
                        steps2,
                        t2From,
                        t2To,
                        MapUtil.getArrayList(newSecondRoute, "legs")[0]
                    )
                    IdLog.d(
                        GoogleDirectionResultFragment.TAG,
                        "modificationSteps 2"
                    )
                    // The via row goes between the legs, and a leading "place" step of the second
                    // leg is dropped so it does not follow that row.
                    steps.add(MapUtil.getMap(newItem, "via")!!)
                    if (MapUtil.getString(steps2[0], "travel_mode") == "place") steps2.removeAt(0)
                    steps.addAll(steps2)
                }
            }
            // The destination always closes the list, and then a leading "place" step is removed.
            steps.add(MapUtil.getMap(newItem, "to")!!)
            if (MapUtil.getString(steps[0], "travel_mode") == "place") {
                steps.subList(0, 1).clear()
                IdLog.d(GoogleDirectionResultFragment.TAG, "remove place")
            }
            // A list that does not start with a walk gets a first row. It is the via point when
            // the cut rows went on through a via row, taken from the new item or else from the
            // fragment's item. Otherwise it is a WALKING row carrying the route's departure_time.
            if (MapUtil.getString(steps[0], "travel_mode") != "WALKING") {
                if (addTransfer) {
                    if (newItem.containsKey("via")) {
                        steps.add(0, MapUtil.getMap(newItem, "via")!!)
                    } else {
                        val t = MapUtil.getMap(fragment.item, "via")!!
                        steps.add(0, t)
                    }
                } else {
                    val t = HashMap<Any, Any>()
                    t["travel_mode"] = "WALKING"
                    // The Start row's time choice opens at the new plan's departure.
                    MapUtil.getMap(MapUtil.getArrayList(fragment.route, "legs")[0], "departure_time")?.let { t["time"] = it }
                    steps.add(0, t)
                    IdLog.d(GoogleDirectionResultFragment.TAG, "add transfer")
                }
            }
            // The cut runs before the append, so the new steps follow the row at cutFrom - 1.
            UiThreadManager.runOnUiThread {
                if (cutFrom >= 0) addedData.subList(cutFrom, addedData.size).clear()
                items.addAll(steps)
                fragment.adapter.notifyDataSetChanged()
                fragment.setTotalTimeInformation()
                DialogManager.closeAllProgressDialog()
                fragment.setSubwayData()
                fragment.setBusData()
                fragment.setDelayAlert()
            }
        }
    }

    /**
     * Closes progress dialogs and shows an alert with a fixed no-result message.
     */
    override fun fail() {
        DialogManager.closeAllProgressDialog()
        DialogManager.showAlertDialogWithOkButton(fragment.activity, "결과가 없습니다.", null)
    }
}
