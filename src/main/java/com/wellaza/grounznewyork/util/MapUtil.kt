/*
 * Reads typed values out of loosely typed maps, converts between org.json objects and nested
 * HashMap/ArrayList trees, and turns XML text into the same kind of map. The numeric getters take
 * a value that is a String, parsed only after StringUtil.isValidString passes, or a Number. When
 * the map, key or value is missing they return zero (getInt and the lowercase-named ones) or null
 * (the boxed-return ones). jsonObjectToMap and jsonArrayToArrayMap call each other, as do
 * mapToJsonObject and arrayMapToJsonArray, so lists of objects are converted at every depth.
 * xmlToMap recurses on each element's inner text and folds repeated tags into lists.
 */
package com.wellaza.grounznewyork.util

import com.ixlalix.util.StringUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MapUtil {

    /**
     * Worked example: "42" gives 42, a Double 3.9 gives 3 through Number.toInt, and a missing key
     * or null value gives 0.
     */
    fun getInt(item: Map<*, *>?, key: String): Int {
        var result = 0
        if (item != null && item.containsKey(key)) {
            if (item[key] != null) {
                if (item[key] is String) {
                    // If StringUtil.isValidString rejects the text, no parse is tried and result
                    // keeps its default.
                    if (StringUtil.isValidString(item[key].toString()))
                        result = item[key].toString().toInt()
                } else {
                    result = (item[key] as Number).toInt()
                }
            }
        }
        return result
    }

    /**
     * Same reading rules as getInt, but an absent or null value gives null, so callers can tell
     * "not set" from a stored 0.
     */
    fun getInteger(item: Map<*, *>?, key: String): Int? {
        var result: Int? = null
        if (item != null && item.containsKey(key)) {
            if (item[key] != null) {
                if (item[key] is String) {
                    if (StringUtil.isValidString(item[key].toString()))
                        result = item[key].toString().toInt()
                } else {
                    result = (item[key] as Number).toInt()
                }
            }
        }
        return result
    }

    /**
     * Long version of getInt: zero when absent, and a Double 7.8 becomes 7.
     */
    fun getlong(item: Map<*, *>?, key: String): Long {
        var result: Long = 0
        if (item != null && item.containsKey(key)) {
            if (item[key] != null) {
                if (item[key] is String) {
                    if (StringUtil.isValidString(item[key].toString()))
                        result = item[key].toString().toLong()
                } else {
                    result = (item[key] as Number).toLong()
                }
            }
        }
        return result
    }

    /**
     * Long version of getInteger: null when absent.
     */
    fun getLong(item: Map<*, *>?, key: String): Long? {
        var result: Long? = null
        if (item != null && item.containsKey(key)) {
            if (item[key] != null) {
                if (item[key] is String) {
                    if (StringUtil.isValidString(item[key].toString()))
                        result = item[key].toString().toLong()
                } else {
                    result = (item[key] as Number).toLong()
                }
            }
        }
        return result
    }

    /**
     * Float version that falls back to 0f.
     */
    fun getfloat(item: Map<*, *>?, key: String): Float {
        var result = 0f
        if (item != null && item.containsKey(key)) {
            if (item[key] != null) {
                if (item[key] is String) {
                    if (StringUtil.isValidString(item[key].toString()))
                        result = item[key].toString().toFloat()
                } else {
                    result = (item[key] as Number).toFloat()
                }
            }
        }
        return result
    }

    /**
     * Float version that falls back to null.
     */
    fun getFloat(item: Map<*, *>?, key: String): Float? {
        var result: Float? = null
        if (item != null && item.containsKey(key)) {
            if (item[key] != null) {
                if (item[key] is String) {
                    if (StringUtil.isValidString(item[key].toString()))
                        result = item[key].toString().toFloat()
                } else {
                    result = (item[key] as Number).toFloat()
                }
            }
        }
        return result
    }

    /**
     * Double version that falls back to 0.0.
     */
    fun getdouble(item: Map<*, *>?, key: String): Double {
        var result = 0.0
        if (item != null && item.containsKey(key)) {
            if (item[key] != null) {
                if (item[key] is String) {
                    if (StringUtil.isValidString(item[key].toString()))
                        result = item[key].toString().toDouble()
                } else {
                    result = (item[key] as Number).toDouble()
                }
            }
        }
        return result
    }

    /**
     * Double version that falls back to null.
     */
    fun getDouble(item: Map<*, *>?, key: String): Double? {
        var result: Double? = null
        if (item != null && item.containsKey(key)) {
            if (item[key] != null) {
                if (item[key] is String) {
                    if (StringUtil.isValidString(item[key].toString()))
                        result = item[key].toString().toDouble()
                } else {
                    result = (item[key] as Number).toDouble()
                }
            }
        }
        return result
    }

    /**
     * Any non-null value is turned into text with toString, so an Int 5 gives "5"; a missing key
     * or null value gives "".
     */
    fun getString(item: Map<*, *>?, key: String): String {
        var result = ""
        if (item != null && item.containsKey(key) && item[key] != null) {
            result = item[key].toString()
        }
        return result
    }


    /**
     * getString as an extension, item.getString("name"); the same rules.
     */
    @JvmName("getStringOf")
    fun Map<*, *>?.getString(key: String): String {
        // The @JvmName above keeps this extension from clashing on the JVM with getString(item,
        // key), which has the same (Map, String) signature. containsKey is skipped because a
        // missing key also reads as null, so the result matches.
        return if (this != null && this[key] != null) this[key].toString() else ""
    }

    /**
     * The stored value is cast without checking its element type; a missing key or null value
     * gives null.
     */
    fun getStringArray(item: Map<*, *>?, key: String): ArrayList<String>? {
        var result: ArrayList<String>? = null
        if (item != null && item.containsKey(key) && item[key] != null) {
            result = item[key] as ArrayList<String>?
        }
        return result
    }

    /**
     * True for the text "1", the String "true" or Boolean true. An Int 1 also counts because
     * getString turns it into "1", while a Double 1.0 becomes "1.0" and gives false.
     */
    fun getboolean(item: Map<*, *>?, key: String): Boolean {
        var result = false
        if (item != null && item.containsKey(key)) {
            if (getString(item, key) == "1" || item[key] == "true" || item[key] == true) {
                result = true
            }
        }
        return result
    }


    /**
     * 파라미터로 넘어온 map내에 속한 map을 얻는다.
     * @param map
     * @param key
     * @return
     */
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<*, *>?, key: String): HashMap<Any, Any>? {
        // Null when the map or key is missing or the stored value is null; otherwise the stored
        // object itself is returned.
        return if (map != null && map.containsKey(key)) {
            map[key] as HashMap<Any, Any>?
        } else null
    }


    /**
     * 파라미터로 넘어온 map내에 속한 array를 얻는다.
     * @param map
     * @param key
     * @return
     */
    @Suppress("UNCHECKED_CAST")
    fun getArrayList(map: Map<*, *>?, key: String): ArrayList<HashMap<Any, Any>> {
        // A missing map or key gives a fresh empty list, but otherwise the stored list itself is
        // returned, so adding to the result changes the map; xmlToMap relies on this when it
        // appends repeated tags.
        return if (map == null || !map.containsKey(key)) {
            ArrayList()
        } else map[key] as ArrayList<HashMap<Any, Any>>
    }


    //JSONObject -> Map
    fun jsonObjectToMap(jsonObject: JSONObject): HashMap<Any, Any> {
        // JSONArray values become lists of maps through jsonArrayToArrayMap; every other value,
        // including a nested JSONObject, is stored exactly as get returns it.
        val stringObjectHashMap = HashMap<Any, Any>()

        val dataIterator = jsonObject.keys()
        // A JSONException stops the loop, and the entries converted so far are still returned.
        try {
            while (dataIterator.hasNext()) {
                val jsonKey = dataIterator.next()

                //If Array of Object then call jsonArrayToArrayMap()
                if (jsonObject.get(jsonKey) is JSONArray) {
                    val jsonArray = jsonObject.getJSONArray(jsonKey)
                    stringObjectHashMap[jsonKey] = jsonArrayToArrayMap(jsonArray)
                } else
                    stringObjectHashMap[jsonKey] = jsonObject.get(jsonKey)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return stringObjectHashMap
    }

    //Json Array -> Array Of Map In Map
    fun jsonArrayToArrayMap(jsonArray: JSONArray): ArrayList<HashMap<Any, Any>> {
        val stringObjectHashMapArrayList = ArrayList<HashMap<Any, Any>>()
        try {
            val size = jsonArray.length()
            for (i in 0 until size) {
                // Only JSONObject elements are kept, so [1, {"a":2}] yields a single map and drops
                // the 1.
                if (jsonArray.get(i) is JSONObject) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    stringObjectHashMapArrayList.add(jsonObjectToMap(jsonObject))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return stringObjectHashMapArrayList
    }


    //Map -> JSONObject
    fun mapToJsonObject(map: Map<*, *>?): JSONObject {
        // A null map gives an empty JSONObject.
        val jsonObject = JSONObject()
        if (map != null) {
            try {
                for (keyHashMap in map.keys) {
                    // ArrayList values are read back through getArrayList and assumed to hold
                    // maps; putOpt leaves out a null value instead of storing it.
                    if (map[keyHashMap] is ArrayList<*>) {
                        jsonObject.putOpt(keyHashMap.toString(), MapUtil.arrayMapToJsonArray(getArrayList(map, keyHashMap.toString())))

                    } else
                        jsonObject.putOpt(keyHashMap.toString(), map[keyHashMap])
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return jsonObject
    }


    //Array Of Map -> Json Array
    fun arrayMapToJsonArray(arrayList: ArrayList<HashMap<Any, Any>>): JSONArray {
        // Each map becomes a JSONObject at the same position, so list order is preserved.
        val jsonArray = JSONArray()
        for (list in arrayList) {
            val jsonObject = mapToJsonObject(list)
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }


    //----------------------------------------------------------------------------------------------
    // xml → HashMap 변환
    //----------------------------------------------------------------------------------------------

    /**
     * xml 문서를 맵 형태로 변환함.
     * @param xmlData
     * @return
     */
    fun xmlToMap(xmlData: String): HashMap<Any, Any> {
        // Parses by string searching from xmlPosition: take the next "<...>" tag, find its first
        // matching closing tag, and recurse on the text in between. An empty child map marks the
        // text as a leaf value.
        val returnMap = HashMap<Any, Any>()
        var xmlPosition = 0

        val xmlStringLength = xmlData.length

        while (xmlPosition < xmlStringLength) {
            if (xmlData.indexOf("<", xmlPosition) > -1) {
                // nextTagData runs from the next '<' to the first '>' at or after xmlPosition,
                // e.g. "<item id=\"3\">".
                val nextTagData = xmlData.substring(xmlData.indexOf("<", xmlPosition), xmlData.indexOf(">", xmlPosition) + 1)

                // 속성 포함된 오브젝트에 대해서 파싱함
                var nextTagName = ""
                // For a tag with attributes, the name is cut at the first space and '>' is
                // re-added. So "<item id=\"3\">" and "<item>" both give "item>", and the closing
                // tag searched for is "</item>".
                if (nextTagData.contains(" ")) {
                    nextTagName = nextTagData.substring(1, nextTagData.indexOf(" ", 0))
                    nextTagName += ">"
                } else {
                    nextTagName = nextTagData.substring(1)
                }

                val endNextTagName = "</$nextTagName"
                // Without a closing tag (for example "<?xml ...?>" or "<br/>"), the else branch
                // below just skips past the tag.
                if (xmlData.indexOf(nextTagData, xmlPosition) > -1 && xmlData.indexOf(endNextTagName, xmlPosition) > -1) {

                    // For "<item>", strLen is 6 - 1 = 5, so oKey = substring(1, 5) = "item"; with
                    // attributes the cut is at the first space.
                    val strLen = if (nextTagData.contains(" ")) {
                        // 속성 포함시는 끝이 공백 또는 >
                        nextTagData.indexOf(" ", 0)
                    } else {
                        nextTagData.length - 1
                    }
                    val oKey = nextTagData.substring(1, strLen)
                    // oValue is the raw text between the end of the opening tag and the start of
                    // the closing tag.
                    val oValue = xmlData.substring(xmlData.indexOf(nextTagData, xmlPosition) + nextTagData.length, xmlData.indexOf(endNextTagName, xmlPosition))

                    // 하부 태그를 파싱하여 배열이면 자신이 바로 배열이 되고, 배열로 선언된 태그 키값이 있으면 그 키값아래에 새 키를 배열로 다시 생성함
                    val oChildMap = xmlToMap(oValue)
                    if (oChildMap.isNotEmpty()) {
                        // A second element with the same key turns the earlier map and the new one
                        // into a two-item list; a third is appended to that list in place.
                        if (returnMap.containsKey(oKey)) {
                            if (returnMap[oKey] is ArrayList<*>) {
                                getArrayList(returnMap, oKey).add(oChildMap)

                            } else {
                                val newChildList = ArrayList<Any?>()
                                newChildList.add(getMap(returnMap, oKey))
                                newChildList.add(oChildMap)
                                returnMap[oKey] = newChildList
                            }
                        } else {
                            // Wrapper rule: if key "items" holds children under "item" (the key
                            // minus its last character), that list is stored directly under
                            // "items". A single child is wrapped in a one-item list, so
                            // <items><item>..</item></items> gives items -> [map].
                            if (oChildMap.containsKey(oKey.substring(0, oKey.length - 1))) {
                                if (oChildMap[oKey.substring(0, oKey.length - 1)] is ArrayList<*>) {
                                    returnMap[oKey] = oChildMap[oKey.substring(0, oKey.length - 1)]!!
                                } else {
                                    val newChildList = ArrayList<Any>()
                                    val orgObj = oChildMap[oKey.substring(0, oKey.length - 1)]
                                    newChildList.add(orgObj!!)
                                    returnMap[oKey] = newChildList
                                }
                            } else {
                                returnMap[oKey] = oChildMap
                            }
                        }
                    } else {
                        // 이미 오브젝트가 배열화 된 것이면 그냥 add함.
                        if (returnMap.containsKey(oKey)) {
                            if (returnMap[oKey] is ArrayList<*>) {
                                (returnMap[oKey] as ArrayList<Any>).add(oValue)
                            } else {
                                val newValueList = ArrayList<Any>()
                                val orgKey = getString(returnMap, oKey)
                                newValueList.add(orgKey)
                                newValueList.add(oValue)
                                returnMap[oKey] = newValueList
                            }
                        } else {
                            returnMap[oKey] = oValue
                        }
                    }
                    // Scanning resumes just after the closing tag, so the inner text is not parsed
                    // again at this level.
                    xmlPosition = xmlData.indexOf(endNextTagName, xmlPosition) + endNextTagName.length

                } else {
                    xmlPosition = xmlData.indexOf(nextTagData, xmlPosition) + nextTagData.length
                }
            } else {
                // With no '<' left, the position steps one character at a time until the loop
                // ends.
                xmlPosition++
            }
        }
        return returnMap
    }
}
