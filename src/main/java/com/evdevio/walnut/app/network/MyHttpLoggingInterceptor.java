/*
 * Intercepts each OkHttp call, logs the request, forwards it unchanged down the chain, then logs
 * the response before returning it. The level is read once per call, so calling setLevel during a
 * call does not change what that call logs. Bodies are read only at BODY. The request body is
 * copied into a scratch buffer, while the response body is buffered in its own source. isPlaintext
 * decides whether each body is printed as text or reported as binary.
 */
package com.evdevio.walnut.app.network;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * OkHttp interceptor that writes each request and response, line by line, to a Logger. Request
 * lines go to log(message); response lines go to log(message, chain), so the logger can relate a
 * response header to the URL of the request that got it. How much is written depends on the
 * level: the request and status lines (BASIC), plus every header (HEADERS), plus text bodies
 * (BODY).
 */
public final class MyHttpLoggingInterceptor implements Interceptor {

    /**
     * Fallback charset for a body with no content type, or one whose type names no charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum Level {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    public interface Logger {
        void log(String message);

        void log(String message, Interceptor.Chain chain);
    }

    private final Logger logger;
    /**
     * Volatile, so a level set on one thread is seen by calls on other threads; NONE by default,
     * which passes calls straight through.
     */
    private volatile Level level = Level.NONE;

    public MyHttpLoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    public MyHttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Copied to a local so the whole call uses one level.
        Level level = this.level;
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }

        // BODY implies headers; HEADERS alone logs headers but no bodies.
        boolean logBody = level == Level.BODY;
        boolean logHeaders = logBody || level == Level.HEADERS;

        RequestBody requestBody = request.body();
        String requestLine = "--> " + request.method() + ' ' + request.url();
        // Without headers, the body size goes on the request line instead; contentLength is -1
        // when the size is unknown.
        if (!logHeaders && requestBody != null) {
            requestLine += " (" + requestBody.contentLength() + "-byte body)";
        }
        logger.log(requestLine);

        if (logHeaders) {
            Headers headers = request.headers();
            for (int i = 0; i < headers.size(); i++) {
                logger.log(headers.name(i) + ": " + headers.value(i));
            }
            // The body's own content type is printed only when no Content-Type header was already
            // printed above.
            if (requestBody != null && requestBody.contentType() != null
                    && headers.get("Content-Type") == null) {
                logger.log("Content-Type: " + requestBody.contentType());
            }

            if (!logBody || requestBody == null) {
                logger.log("--> END " + request.method());
            } else if (requestBody.isDuplex() || requestBody.isOneShot()) {
                // Writing such a body here would use it up before it is sent.
                logger.log("--> END " + request.method() + " (body omitted)");
            } else {
                Buffer buffer = new Buffer();
                // The body is written into a separate buffer, so the request still writes its own
                // body when it is sent.
                requestBody.writeTo(buffer);
                if (isPlaintext(buffer)) {
                    logger.log(buffer.readString(charsetOf(requestBody.contentType())));
                    logger.log("--> END " + request.method() + " (" + requestBody.contentLength() + "-byte body)");
                } else {
                    logger.log("--> END " + request.method() + " (binary "
                            + requestBody.contentLength() + "-byte body omitted)");
                }
            }
        }

        // The timing covers everything below this interceptor, including the network exchange.
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // Logged against the chain and rethrown, so the caller sees the same failure.
            logger.log("<-- HTTP FAILED: " + e, chain);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        // Example: code 404 with an empty message prints the code, then the URL and the duration
        // with no doubled space. response.request() is the request that produced the response, so
        // after a followed redirect this URL can differ from the request line.
        logger.log("<-- " + response.code()
                + (response.message().isEmpty() ? "" : " " + response.message())
                + ' ' + response.request().url() + " (" + tookMs + "ms)", chain);

        if (logHeaders) {
            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                logger.log(headers.name(i) + ": " + headers.value(i), chain);
            }

            if (!logBody || responseBody == null) {
                logger.log("<-- END HTTP", chain);
            } else {
                // The whole body is buffered; the caller still reads it from the same source.
                BufferedSource source = responseBody.source();
                // Asks the source to load the whole body, so the size and text logged below
                // describe the complete body.
                source.request(Long.MAX_VALUE);
                Buffer buffer = source.buffer();
                if (isPlaintext(buffer)) {
                    if (buffer.size() != 0) {
                        // clone() reads from a copy, leaving the buffered bytes for the caller; an
                        // empty body prints only the END line.
                        logger.log(buffer.clone().readString(charsetOf(responseBody.contentType())), chain);
                    }
                    logger.log("<-- END HTTP (" + buffer.size() + "-byte body)", chain);
                } else {
                    logger.log("<-- END HTTP (binary " + buffer.size() + "-byte body omitted)", chain);
                }
            }
        }
        return response;
    }

    private static Charset charsetOf(MediaType contentType) {
        // charset(UTF8) returns the type's charset parameter, or UTF-8 when it has none.
        return contentType != null ? contentType.charset(UTF8) : UTF8;
    }

    /**
     * True when the first characters of the buffer hold no control characters other than
     * whitespace, so it is taken for text.
     */
    private static boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            // At most 64 bytes are copied, so the check costs the same for any body size and the
            // original buffer is not consumed.
            buffer.copyTo(prefix, 0, Math.min(buffer.size(), 64));
            // At most 16 code points are checked; an empty buffer skips the loop and counts as
            // text.
            for (int i = 0; i < 16 && !prefix.exhausted(); i++) {
                int codePoint = prefix.readUtf8CodePoint();
                // Tab, newline and carriage return are control characters but also whitespace, so
                // they pass; a NUL byte fails.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            // A multi-byte character cut off by the prefix: not valid text.
            return false;
        }
    }
}
