/*
 * Sends HTTP GET and POST requests through OkHttp and turns a Response into a JSON string for a
 * JavaScript side. GetRequest and PostRequest each start an AsyncTask. Its doInBackground builds
 * the request from a URL and a JSON object of headers, plus a JSON body for POST, then enqueues
 * the request and returns at once. The callback later gets the real Response, or on an IOException
 * the response that HttpRequest.MakeMockFailed builds for the URL. ParseResponseForJavaScript
 * consumes the body of such a Response.
 */
package com.ralvorix.WLION.util

import android.os.AsyncTask
import org.json.JSONException
import org.json.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class HttpRequest_WLION {

    companion object {

        @JvmStatic
        fun GetRequest(url: String, jsonHeaders: String, callback: ((Response) -> Unit)?): Any {
            // Returns the task that AsyncTask.execute gives back, not the response. The response
            // reaches only the callback, which OkHttp invokes on its own background thread, and a
            // null callback drops it.
            return Get(url, jsonHeaders, callback).execute()
        }

        @JvmStatic
        fun PostRequest(url: String, jsonHeaders: String, jsonBody: String, callback: ((Response) -> Unit)?): Any {
            return Post(url, jsonHeaders, jsonBody, callback).execute()
        }

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun ParseResponseForJavaScript(response: Response): String {
            // string() consumes the body, so this Response cannot be read again, and the !! throws
            // if the body is null.
            val data = response.body()!!.string()
            val headers = response.headers()

            for (i in 1..headers.size()) {
                Logger.d("HTTP request", "Header HTTP ${headers.toString()}")
            }

            val jsonHeader = JSONObject()
            for (i in 0..headers.size() - 1) {
                // Names are lowercased and put replaces earlier values, so two Set-Cookie headers
                // leave only the last value under set-cookie.
                jsonHeader.put(headers.name(i).toLowerCase(), headers.value(i))
            }
            jsonHeader.put("status", response.code())

            Logger.d("HTTP request", "response HTTP  ${jsonHeader.toString()}")


            val result = JSONObject()
            // Only 200 counts as success: 201 or 204 give Status false.
            result.put("Status", response.code() == 200)

            // Data and ResponseHeader are form-URL-encoded UTF-8, so a body of a b&c arrives as
            // a+b%26c and must be decoded before use.
            result.put("Data", URLEncoder.encode(data, StandardCharsets.UTF_8.name()).replace("'", "%27"))
            result.put("ResponseHeader", URLEncoder.encode(jsonHeader.toString(), StandardCharsets.UTF_8.name()))

            Logger.d("HTTP request", "Response ${result.toString()}")

            return result.toString()
        }
    }

    private class Get(val url: String,
                      val jsonHeaders: String,
                      val callback: ((Response) -> Unit)?) : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String): String {
            val client = OkHttpClient()

            // jsonHeaders must parse as a JSON object or JSONObject throws. Each value is sent as
            // its toString, so {"X-Id":5} sends X-Id: 5.
            val headerJson = JSONObject(jsonHeaders)
            val builder = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json")

            // addHeader appends, so a Content-Type key in jsonHeaders adds a second Content-Type
            // header beside application/json.
            headerJson.keys().forEach { key: String -> builder.addHeader(key, headerJson.get(key).toString()) }

            val request = builder.build()

            client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            callback?.invoke(response)
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            Logger.d("Http Request", "Response Get failed: $e")
                            callback?.invoke(HttpRequest.MakeMockFailed(url))
                        }
                    })

            return ""
        }
    }

    private class Post(val url: String,
                       val jsonHeaders: String,
                       val jsonBody: String,
                       val callback: ((Response) -> Unit)?) : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg params: String): String {
            val client = OkHttpClient()

            val jsonType = MediaType.parse("application/json")
            val headerJson = JSONObject(jsonHeaders)
            // jsonBody is sent as given and is not checked to be valid JSON.
            val body = RequestBody.create(jsonType, jsonBody)
            val builder = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")

            headerJson.keys().forEach { key: String -> builder.addHeader(key, headerJson.get(key).toString()) }

            val request = builder.build()

            client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            callback?.invoke(response)
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            Logger.d("Http Request", "Response Post failed: $e")
                            callback?.invoke(HttpRequest.MakeMockFailed(url))
                        }
                    })

            return ""
        }
    }
}
