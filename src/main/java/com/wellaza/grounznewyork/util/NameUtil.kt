/*
 * Turns New York transit display names into the forms stored in the local GTFS-style database
 * (tables trips, stops, stop_times) and runs the lookups built on them: headsign by trip, stop
 * name by id, stop ids by display name and line, and stop_times rows for trips. changeName is the
 * hub: GoogleSubwayDataToStopId, GoogleSubwayDataToStopIds and the name-based getTrips all build
 * their LIKE or equality filters from its output. Each query goes through DatabaseUtil against
 * GrounzNewYork.NEWYORK_DB, with text values passed through escapeSql or double-quote doubling.
 * Only getHeadsignFast keeps state, a per-instance cache, so it needs an instance from
 * newInstance, while everything else is a companion function.
 */
package com.wellaza.grounznewyork.util

import com.wellaza.grounznewyork.GrounzNewYork
import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.util.Locale

/**
 * The constructor is private, so newInstance is the only way to get an instance.
 */
class NameUtil private constructor() {
    /**
     * Maps a trip-id suffix to its headsign and lives only as long as the instance, so each
     * newInstance call starts with an empty cache.
     */
    private val headsignCache = HashMap<String, String>()

    /**
     * Returns the headsign for item's trip_id and also writes it into item["trip_headsign"],
     * except on a miss, where it returns "Unknown" and leaves item and the cache untouched. item
     * must hold a String trip_id containing "_": a null trip_id fails at the !!, and with no "_"
     * lastIndexOf gives -1 and substring(-1) throws.
     */
    fun getHeadsignFast(item: HashMap<Any?, Any?>): String? {
        val tripId = item["trip_id"]?.let { it as String }
        val index = tripId!!.lastIndexOf("_")
        // The key is the tail from the last "_" onward, underscore included, e.g. "A20_1234_X"
        // gives "_X", so trips whose ids end in the same tail share one cache entry.
        val key = tripId.substring(index)
        if(headsignCache.containsKey(key)) {
            item["trip_headsign"] = headsignCache[key]
            return headsignCache[key]
        }
        val temp = HashMap<Any, Any?>()
        // Any double quote inside the id is doubled, so the value stays inside the double-quoted
        // literal.
        val queryTrip = String.format("select trip_headsign from trips where trip_id = \"%s\"", tripId.replace("\"", "\"\""))
        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, queryTrip, temp)
        // Empty results are not cached, so the same trip is queried again on its next call.
        if(temp.isEmpty()) {
            return "Unknown"
        }else{
            headsignCache[key] = temp["trip_headsign"] as String
            item["trip_headsign"] = temp["trip_headsign"]
            return temp["trip_headsign"].toString()
        }
    }

    companion object {
        val TAG = "NameUtil"

        // 작은따옴표를 두 번 써서 SQL 문자열 리터럴 안에 넣을 수 있게 한다
        private fun escapeSql(value: String): String = value.replace("'", "''")

        fun newInstance(): NameUtil {
            return NameUtil()
        }

        /**
         * Uncached form of the headsign lookup: it returns "" when no row comes back and otherwise
         * copies the headsign into item["trip_headsign"] before returning it.
         */
        fun getHeadsign(item: HashMap<Any, Any>): String {
            val tripId = item["trip_id"] as String?
            val temp = HashMap<Any, Any?>()
            val queryTrip = String.format("select trip_headsign from trips where trip_id = \"%s\"", tripId?.replace("\"", "\"\""))
            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, queryTrip, temp)
            if(temp.isEmpty()) {
                return ""
            }else{
                val headsign = MapUtil.getString(temp, "trip_headsign")
                item["trip_headsign"] = headsign
                return headsign
            }
        }

        /**
         * The result comes from MapUtil.getString on whatever queryOnce left in temp, including
         * the case where no stop matched.
         */
        fun getStopName(stopId: String): String {
            val temp = HashMap<Any, Any?>()
            val query = String.format("select stop_name from stops where stop_id = '%s'", escapeSql(stopId))
            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, query, temp)
            return MapUtil.getString(temp, "stop_name")
        }

        fun changeNameBusStop(name: String): String {
            var changeName = name
            if(name.contains("Plz")) {
                changeName = changeName.replace("Plz", "Pz")
            }
            return changeName
        }

        /**
         * Rewrites a display name into the short form used in stop searches. The six exact names
         * matched first return fixed results and skip every later rule.
         */
        fun changeName(name: String): String {
            when(name) {
                "JFK Terminal 2" -> {
                    return "JFK Terminals 2, 3"
                }
                "JFK Terminal 8" -> {
                    return "JFK Terminals 8, 9"
                }
                "Howard Beach Station" -> {
                    return "Howard Beach - JFK Airport"
                }
                "Jamaica Station" -> {
                    return "Sutphin Blvd - Archer Av - JFK Airport"
                }
                "JFK Lefferts Boulevard - Long Term Parking" -> {
                    return "Lefferts Boulevard"
                }
                "Federal Circle Station" -> {
                    return "Federal Circle"
                }
            }

            var changeName = name
            // Only "Station " followed by a space cuts the name: e.g. "Times Sq Station 42 St"
            // becomes "Times Sq ". A bare "Station" is removed wherever it appears, and the rest
            // is kept.
            if(!name.contains("Station ")) {
                changeName = name.replace("Station", "").trim()
            }else{
                changeName = name.substring(0, name.indexOf("Station "))
            }

            // Order matters: "Avenue" is replaced before "Ave" so that it becomes "Av" rather than
            // "Avnue". "Square" becomes "Sq" before "Washington Sq" is removed, and "Street"
            // becomes "St" before "St Broadway" is collapsed.
            changeName = changeName.replace("Sta", "").trim()
                    .replace("Subway", "").trim()
                    .replace("Place", "Pl")
                    .replace("Square", "Sq")
                    .replace("Street", "St")
                    .replace("Avenue", "Av")
                    .replace("Ave", "Av")
                    .replace("Parkway", "Pkwy")
                    .replace("Highway", "Hwy")
                    .replace("Road", "Rd")
                    .replace("1st", "1")
                    .replace("2nd", "2")
                    .replace("3rd", "3")
                    .replace("West", "W")
                    .replace("Washington Sq", "")
                    .trim().replace("St Broadway", "St") // Canal St Broadway -> Canal St
            // A trailing dash can be left once a suffix has been removed. Only one dash is
            // stripped.
            if(changeName.endsWith("-")) {
                changeName = changeName.substring(0, changeName.length - 1).trim()
            }

            // A name of exactly four space-separated tokens with no " - " is split two and two:
            // e.g. "Atlantic Av Barclays Ctr" becomes "Atlantic Av - Barclays Ctr". Splitting is
            // on single spaces and only trailing empty tokens are dropped, so a double space
            // inside the name adds an empty token to the count.
            if(!changeName.contains(" - ")) {
                val list = changeName.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if(list.size == 4) {
                    changeName = String.format("%s %s - %s %s", list[0], list[1], list[2], list[3])
                }
            }

            return changeName.trim()
        }

        /**
         * Finds one stop id (the parent station when parent_station is set) for a display name on
         * a route, or "" if neither attempt returns a row. The first query uses the changeName
         * form; the second uses the raw name only when the first returns nothing.
         */
        fun GoogleSubwayDataToStopId(stop_name: String, line_name: String): String {
            var line_name = line_name

            // These names map to the airport overrides in changeName, and their route is always
            // searched as "T", whatever line_name was passed.
            if(stop_name == "Jamaica Station" || stop_name == "Howard Beach Station" ||
                    stop_name.startsWith("JFK") || stop_name.startsWith("Federal Circle")) {
                line_name = "T"
            }

            IdLog.d(TAG, "original name: $stop_name")
            val name = NameUtil.changeName(stop_name)
            // A name containing "-" or "/" is matched if stop_name contains either of its first
            // two trimmed parts. Otherwise the whole name must appear as a substring. In
            // String.format, "%%" yields the literal SQL "%".
            var where = if(name.contains("-")) {
                val nameList = name.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                String.format("(stop_name LIKE '%%%1\$s%%' OR stop_name LIKE '%%%2\$s%%')", escapeSql(nameList[0].trim()), escapeSql(nameList[1].trim()))
            }else if(name.contains("/")) {
                val nameList = name.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                String.format("(stop_name LIKE '%%%1\$s%%' OR stop_name LIKE '%%%2\$s%%')", escapeSql(nameList[1].trim()), escapeSql(nameList[0].trim()))
            }else{
                String.format("stop_name like '%%%s%%'", escapeSql(name))
            }
            val data = ArrayList<HashMap<Any, Any?>>()
            // The CASE returns parent_station when it is non-empty, so platforms report their
            // parent's id. GROUP BY parent_station folds the rows that share a parent_station
            // value into one.
            var query = String.format("SELECT (CASE WHEN LENGTH(a.parent_station) > 0 THEN a.parent_station ELSE a.stop_id END) AS stop_id, stop_name FROM stops a INNER JOIN stop_times b ON a.stop_id = b.stop_id WHERE is_alive = 1 AND %1\$s AND route_id = '%2\$s' GROUP BY a.parent_station", where, escapeSql(line_name))
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, data)
            if(data.isEmpty()) {
                // 두번째 시도
                where = if(stop_name.contains("-")) {
                    val nameList = stop_name.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    String.format("(stop_name LIKE '%%%1\$s%%' OR stop_name LIKE '%%%2\$s%%')", escapeSql(nameList[0].trim()), escapeSql(nameList[1].trim()))
                }else if(stop_name.contains("/")) {
                    val nameList = stop_name.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    String.format("(stop_name LIKE '%%%1\$s%%' OR stop_name LIKE '%%%2\$s%%')", escapeSql(nameList[1].trim()), escapeSql(nameList[0].trim()))
                }else{
                    String.format("stop_name like '%%%s%%'", escapeSql(stop_name))
                }
                query = String.format("SELECT (CASE WHEN LENGTH(a.parent_station) > 0 THEN a.parent_station ELSE a.stop_id END) AS stop_id, stop_name FROM stops a INNER JOIN stop_times b ON a.stop_id = b.stop_id WHERE is_alive = 1 AND %1\$s AND route_id = '%2\$s' GROUP BY a.parent_station", where, escapeSql(line_name))
                DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, data)
            }

            // stopId is only a comma-joined list for the log line below. The returned id is chosen
            // afterwards.
            var stopId = ""
            for(item in data) {
                if(StringUtil.isValidString(stopId)) {
                    stopId += ", "
                }
                stopId += MapUtil.getString(item, "stop_id")
            }

            IdLog.d(TAG, "$query\nresult stop_id: $stopId")

            if(data.isNotEmpty()) {
                // 2개 이상일 때
                if (data.size > 1) {
                    for(item in data) {
                        val name2 = MapUtil.getString(item, "stop_name")
                        if(name.equals(name2, true)) {
                            return MapUtil.getString(item, "stop_id")
                        }else if(name.equals(name2.replace(" - ", "-"), true)) {
                            return MapUtil.getString(item, "stop_id")
                        }
                    }

                    for(item in data) {
                        val stopName = MapUtil.getString(item, "stop_name")
                        if(stopName.contains("-")) {
                            val nameList = stopName.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if(nameList.size > 1) {
                                if(stopName.contains(nameList[0].trim())) {
                                    if(stopName.contains(nameList[1].trim())) {
                                        return MapUtil.getString(item, "stop_id")
                                    }else{
                                        continue
                                    }
                                }else{
                                    continue
                                }
                            }
                        }
                        if(stopName.contains("/")) {
                            val nameList = stopName.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if(nameList.size > 1) {
                                if(stopName.contains(nameList[0].trim())) {
                                    if(stopName.contains(nameList[1].trim())) {
                                        return MapUtil.getString(item, "stop_id")
                                    }else{
                                        continue
                                    }
                                }else{
                                    continue
                                }
                            }
                        }

                        if(stopName.contains(name)) {
                            return MapUtil.getString(item, "stop_id")
                        }
                    }
                }
                // Reached when there is a single row or nothing above matched, so the first row
                // returned by the query decides.
                return MapUtil.getString(data[0], "stop_id")
            }

            return ""
        }

        /**
         * Same two-attempt search as GoogleSubwayDataToStopId, but it returns ids instead of
         * picking one. These are every exact case-insensitive name match or, if there are none,
         * every row's id. The list is empty when neither query finds anything.
         */
        fun GoogleSubwayDataToStopIds(stop_name: String, line_name: String): ArrayList<String> {
            var line_name = line_name

            if(stop_name == "Jamaica Station" || stop_name == "Howard Beach Station" ||
                    stop_name.startsWith("JFK") || stop_name.startsWith("Federal Circle")) {
                line_name = "T"
            }

            val name = NameUtil.changeName(stop_name)
            val where = if(name.contains("-")) {
                val nameList = name.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                String.format("(stop_name LIKE '%%%1\$s%%' OR stop_name LIKE '%%%2\$s%%')", escapeSql(nameList[0].trim()), escapeSql(nameList[1].trim()))
            }else if(name.contains("/")) {
                val nameList = name.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                String.format("(stop_name LIKE '%%%1\$s%%' OR stop_name LIKE '%%%2\$s%%')", escapeSql(nameList[1].trim()), escapeSql(nameList[0].trim()))
            }else{
                String.format("stop_name like '%%%s%%'", escapeSql(name))
            }
            val data = ArrayList<HashMap<Any, Any?>>()
            var query = String.format("SELECT (CASE WHEN LENGTH(a.parent_station) > 0 THEN a.parent_station ELSE a.stop_id END) AS stop_id, stop_name FROM stops a INNER JOIN stop_times b ON a.stop_id = b.stop_id WHERE is_alive = 1 AND %1\$s AND route_id = '%2\$s' GROUP BY a.parent_station", where, escapeSql(line_name))
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, data)
            if(data.isEmpty()) {
                // 두번째 시도
                val where = if(stop_name.contains("-")) {
                    val nameList = stop_name.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    String.format("(stop_name LIKE '%%%1\$s%%' OR stop_name LIKE '%%%2\$s%%')", escapeSql(nameList[0].trim()), escapeSql(nameList[1].trim()))
                }else if(stop_name.contains("/")) {
                    val nameList = stop_name.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    String.format("(stop_name LIKE '%%%1\$s%%' OR stop_name LIKE '%%%2\$s%%')", escapeSql(nameList[1].trim()), escapeSql(nameList[0].trim()))
                }else{
                    String.format("stop_name like '%%%s%%'", escapeSql(stop_name))
                }
                query = String.format("SELECT (CASE WHEN LENGTH(a.parent_station) > 0 THEN a.parent_station ELSE a.stop_id END) AS stop_id, stop_name FROM stops a INNER JOIN stop_times b ON a.stop_id = b.stop_id WHERE is_alive = 1 AND %1\$s AND route_id = '%2\$s' GROUP BY a.parent_station", where, escapeSql(line_name))
                DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, data)
            }

            val list = ArrayList<String>()
            for(item in data) {
                if(name.equals(MapUtil.getString(item, "stop_name"), true)) {
                    list.add(MapUtil.getString(item, "stop_id"))
                }else if(name.equals(MapUtil.getString(item, "stop_name").replace(" - ", "-"), true)) {
                    list.add(MapUtil.getString(item, "stop_id"))
                }
            }
            if(list.isEmpty()) {
                for(item in data) {
                    list.add(MapUtil.getString(item, "stop_id"))
                }
            }

            IdLog.d(TAG, "$query\nresult: $list")

            for(item in data) {
                IdLog.d(TAG, "${name}, ${MapUtil.getString(item, "stop_name")}, ${MapUtil.getString(item, "stop_id")}")
            }
            return list
        }

        /**
         * Returns every stop_times row for the stop on route line_name and dayType, ordered by
         * trip_id and then arrival_time, so each trip's rows are contiguous and in time order.
         * location_type = 0 keeps only stops or platforms, not stations.
         */
        fun getTrips(stop_name: String, line_name: String, dayType: String): ArrayList<HashMap<Any, Any?>> {
            var where = ""
            // The dash or slash is tested on the raw name but the split is done on changeName's
            // output, and only the first part is matched, with LIKE. A plain name must equal the
            // changeName form exactly.
            if(stop_name.contains("-")) {
                val list = changeName(stop_name).split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                where = String.format("stop_name LIKE '%%%s%%'", escapeSql(list[0].trim()))
            }else if(stop_name.contains("/")) {
                val list = changeName(stop_name).split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                where = String.format("stop_name LIKE '%%%s%%'", escapeSql(list[0].trim()))
            }else{
                where = String.format("stop_name = '%s'", escapeSql(NameUtil.changeName(stop_name)))
            }
            val query = String.format("SELECT * FROM stop_times WHERE stop_id IN (SELECT stop_id FROM stops WHERE location_type = 0 AND is_alive = 1 AND %1\$s) AND route_id = '%2\$s' AND day_type = '%3\$s' ORDER BY trip_id, arrival_time", where, escapeSql(line_name), escapeSql(dayType))

            val data = ArrayList<HashMap<Any, Any?>>()
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, data)
            IdLog.d(TAG, "getData trips\n${query}\nresult size: ${data.size}")

            return data
        }

        /**
         * Finds rows where a trip visits a stop whose id starts with start_stop_id and then,
         * exactly two stop_sequence steps later, a stop whose id starts with end_stop_id. Rows are
         * sorted by the squared distance between arrival_time and start_time, so the nearest
         * arrival comes first on either side. For example, with start_time 36000, an arrival at
         * 36050 (2500) sorts ahead of one at 35900 (10000).
         */
        fun getTrips(start_stop_id: String, end_stop_id: String, start_time: Long, dayType: String): ArrayList<HashMap<Any, Any?>> {
            val query = String.format("SELECT A.* FROM stop_times A " +
                    " inner join stop_times B on A.trip_id = B.trip_id " +
                    "where A.stop_id like '%1\$s%%' and B.stop_id like '%2\$s%%' and A.stop_sequence < B.stop_sequence " +
                    "and A.day_type = '%4\$s' " +
                    " and A.stop_sequence + 2 = B.stop_sequence " +
                    "order by ((A.arrival_time - %3\$d)*(A.arrival_time - %3\$d) ) asc" , escapeSql(start_stop_id), escapeSql(end_stop_id), start_time, escapeSql(dayType))

            val data = ArrayList<HashMap<Any, Any?>>()
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, data)
            IdLog.d(TAG, "getData trips\n${query}\nresult size: ${data.size}")

            return data
        }

        // 단어마다 첫 글자는 대문자, 나머지 글자는 소문자로 바꾸는 함수
        fun capitalize(str: String): String {
            var str = str
            val len = str.length

            if (len > 0) {
                var ptr = 0

                // ptr is incremented in the test, so inside the body it is the 1-based position of
                // the current character. Each rewrite swaps one character for one, which keeps len
                // valid.
                while (ptr++ < len) {
                    val currentChar = str.substring(ptr - 1, ptr) // 현재 글자 가져오기

                    if (currentChar.matches("[a-z,A-Z]".toRegex())) { // 알파벳이면
                        if (ptr == 1) { // 첫 글자는 대문자
                            str = str.substring(0, 1).uppercase(Locale.ROOT) + str.substring(1)
                        } else {
                            val previousChar = str.substring(ptr - 2, ptr - 1) // 이전 글자 가져오기

                            if (previousChar.matches("[a-zA-Z]".toRegex())) // 이전 글자가 알파벳이면 소문자
                                str = str.substring(0, ptr - 1) + str.substring(ptr - 1, ptr).lowercase(Locale.ROOT) + str.substring(ptr)
                            else // 대문자
                                str = str.substring(0, ptr - 1) + str.substring(ptr - 1, ptr).uppercase(Locale.ROOT) + str.substring(ptr)
                        }
                    }
                }
            }

            return str
        }
    }
}
