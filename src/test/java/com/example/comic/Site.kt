package com.example.comic

import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers

/** A local site for the tests: [pages] answers each request (404 for null); [requests] keeps them all. */
class Site(private val pages: (RecordedRequest) -> MockResponse?) {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return pages(request) ?: MockResponse(404, Headers.headersOf(), "")
            }
        }
        server.start()
    }

    fun url(path: String = "") = server.url(path).toString().removeSuffix("/")
}

fun page(body: String, vararg headers: String) = MockResponse(200, Headers.headersOf(*headers), body)
