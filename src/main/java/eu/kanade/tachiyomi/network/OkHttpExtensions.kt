package eu.kanade.tachiyomi.network

import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import rx.Observable

/**
 * A Call executes only once, so each subscription runs a fresh clone.
 */
fun Call.asObservable(): Observable<Response> = Observable.fromCallable { clone().execute() }

fun Call.asObservableSuccess(): Observable<Response> {
  return asObservable().map { response ->
    if (!response.isSuccessful) {
      // Closing before throwing releases the connection; the caller never sees this response.
      response.close()
      throw HttpException(response.code)
    }
    response
  }
}

suspend fun Call.await(): Response {
  return suspendCancellableCoroutine { continuation ->
    enqueue(
      object : Callback {
        override fun onResponse(call: Call, response: Response) {
          // A coroutine cancelled meanwhile drops the response, so its body is closed.
          continuation.resume(response) { _, value, _ -> value.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
          // Don't bother with resuming the continuation if it is already cancelled.
          if (continuation.isCancelled) return
          continuation.resumeWithException(e)
        }
      },
    )

    // Cancelling the coroutine cancels the HTTP call; failures from cancel are swallowed.
    continuation.invokeOnCancellation {
      try {
        cancel()
      } catch (ex: Throwable) {
        // Ignore cancel exception
      }
    }
  }
}

suspend fun Call.awaitSuccess(): Response {
  val response = await()
  if (!response.isSuccessful) {
    response.close()
    throw HttpException(response.code)
  }
  return response
}

suspend fun <T> Observable<T>.awaitSingle(): T {
  // Only the first emitted value is taken; completing without one fails with
  // NoSuchElementException. Cancellation unsubscribes from the source.
  return suspendCancellableCoroutine { continuation ->
    val sub = take(1).subscribe(
      { value -> continuation.resume(value) },
      { error -> if (!continuation.isCancelled) continuation.resumeWithException(error) },
      { if (continuation.isActive) continuation.resumeWithException(NoSuchElementException("No value received")) },
    )
    continuation.invokeOnCancellation { sub.unsubscribe() }
  }
}
