package king

import org.json.JSONObject

/** The QQ open SDK's JSON helper. */
object Utils {
    @JvmStatic
    fun parseJson(json: String): JSONObject = JSONObject(json)
}
