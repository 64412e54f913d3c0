/*
 * Sends form-encoded POST and plain GET requests through OkHttp for callers that supply headers
 * and body as JSON strings, then converts responses into a JSON string for a JavaScript consumer.
 * Each public entry point starts an AsyncTask whose background step only builds the request and
 * enqueues it. The result arrives later through the caller's callback, on OkHttp's callback
 * thread. Network failures are turned into a synthetic 500 response, so the callback always
 * receives a Response.
 */
package com.ralvorix.WLION.util

import android.os.AsyncTask

import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlin.jvm.JvmStatic

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONObject

class HttpRequest {

    /**
     * Each instance handles one request; a new OkHttpClient is created for every call.
     */
    private class Post(val url: String,
                       val jsonHeaders: String,
                       val jsonBody: String,
                       val callback: ((response: Response) -> Unit)?) : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg params: String): String {
            val ok = OkHttpClient()

            // jsonBody must be a JSON object; each top-level key becomes key=value joined by "&",
            // both URL-encoded in UTF-8, e.g. {"a":1,"b":"x y"} gives "a=1&b=x+y".
            val jsonCred = JSONObject(this.jsonBody)
            var item = ""
            for (key in jsonCred.keys()) {
                var value = jsonCred.get(key).toString()
                if (item != "") item += "&"
                item += "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }

            // No media type is given to the body; the Content-Type header added below declares it
            // as form data.
            val body = RequestBody.create(null, item)
            val request = Request.Builder()
                    .url(this.url)
                    .post(body)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .apply {
                        // Every top-level key in jsonHeaders is appended with addHeader, after
                        // Content-Type, so a Content-Type entry here adds a second value rather
                        // than replacing the first.
                        val headerJson = JSONObject(jsonHeaders)
                        headerJson.keys().forEach { key: String -> addHeader(key, headerJson.get(key).toString()) }
                    }
                    .build()

            // enqueue returns immediately; the callback fires later on OkHttp's thread, so the
            // callback must switch threads itself before touching UI.
            ok.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Logger.d("Http Request", "Response Post failed: ${e.toString()}")
                    // On IO failure the callback gets a synthetic 500 response so callers handle
                    // one path.
                    callback?.invoke(HttpRequest.MakeMockFailed(this@Post.url))
                }

                override fun onResponse(call: Call, response: Response) {
                    callback?.invoke(response)

                }
            })

            // The AsyncTask result is always empty; the actual outcome is delivered only through
            // the callback.
            return ""
        }
    }

    /**
     * Works like Post but sends no body; jsonHeaders must still be a valid JSON object string.
     */
    private class Get(val url: String,
                      val jsonHeaders: String,
                      val callback: ((response: Response) -> Unit)?) : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg params: String): String {
            val ok = OkHttpClient()

            val request = Request.Builder()
                    .url(this.url)
                    .get()
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .apply {
                        val headerJson = JSONObject(jsonHeaders)
                        headerJson.keys().forEach { key: String -> addHeader(key, headerJson.get(key).toString()) }
                    }
                    .build()

            ok.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Logger.d("Http Request", "Response Get failed: ${e.toString()}")
                    callback?.invoke(HttpRequest.MakeMockFailed(this@Get.url))
                }

                override fun onResponse(call: Call, response: Response) {
                    callback?.invoke(response)
                }
            })

            return ""
        }
    }


    companion object {
        @JvmStatic @Suppress("UNUSED")
        fun PostRequest(url: String, jsonHeaders: String, jsonBody: String, callback: ((response: Response) -> Unit)?): Any {
            // Returns the AsyncTask started by execute, not the response.
            return Post(url, jsonHeaders, jsonBody, callback).execute()
        }

        @JvmStatic @Suppress("UNUSED")
        fun GetRequest(url: String, jsonHeaders: String, callback: ((response: Response) -> Unit)?): Any {
            return Get(url, jsonHeaders, callback).execute()
        }

        @JvmStatic @Suppress("UNUSED")
        fun ParseResponseForJavaScript(response: Response): String {
            // The body can only be read once, so this must be the first read of the response body.
            val body = response.body()!!.string()

            val headers = response.headers()
            for (i in 1..headers.size()) {
                Logger.d("HTTP request", "Header HTTP ${headers.toString()}")
            }

            val jsonHeader = JSONObject()
            for (i in 0..headers.size() - 1) {
                // Header names are lowercased; when a name repeats, JSONObject.put keeps only the
                // last value.
                jsonHeader.put(headers.name(i).toLowerCase(), headers.value(i))
            }
            // A "status" header would be overwritten by the numeric code.
            jsonHeader.put("status", response.code())

            Logger.d("HTTP request", "response HTTP  ${jsonHeader.toString()}")

            val totalResponse = JSONObject();
            // Status is true only for exactly 200, so a 204 or 201 response reports false.
            totalResponse.put("Status", response.code() == 200);
            // Both the body and the header JSON are URL-encoded, and apostrophes appear as %27, so
            // the consumer must decode them before use.
            totalResponse.put("Data", URLEncoder.encode(body, StandardCharsets.UTF_8.name()).replace("'", "%27"))
            totalResponse.put("ResponseHeader", URLEncoder.encode(jsonHeader.toString(), StandardCharsets.UTF_8.name()))

            Logger.d("HTTP request", "Response ${totalResponse.toString()}")
            return totalResponse.toString()
        }

        @JvmStatic @Suppress("UNUSED")
        fun MakeMockFailed(url: String): Response {
            // The synthetic response carries code 500 and an empty JSON object body of "{}", which
            // matches the shape that ParseResponseForJavaScript expects.
            val request = Request.Builder().url("https://some-url.com").build()

            return Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_2)
                    .code(500).message("{}")
                    .body(ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), "{}"))
                    .build()
        }
    }

}
