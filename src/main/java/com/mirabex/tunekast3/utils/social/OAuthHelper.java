/*
 * Signs and sends one HTTP request with OAuth 1.0 HMAC-SHA1 and passes the response through a
 * chain of handler steps. The builder methods collect the credentials, the URL parameters and the
 * body parameters. openConnection merges them with the oauth_* values into the signature and opens
 * the connection with the Authorization header. The optional writeUrlEncodedPostData and then the
 * handle* steps run in call order. Every step shares the one urlConnection field and does nothing
 * once it is null, so a failure or a handler asking to stop turns all later steps into no-ops.
 * Failures are logged and reported to the ErrorHandler by code.
 */
package com.mirabex.tunekast3.utils.social;

import android.text.TextUtils;
import android.util.Base64;

import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic OAuth 1.0 request helper. Collects url and data parameters, signs the request with HMAC-SHA1, opens the
 * HTTP connection with the Authorization header and hands the response to chained handlers.
 */

public class OAuthHelper {

    /**
     * Receives one of the Errors codes each time a step fails; it is the only way a caller learns
     * that the chain stopped early.
     */
    public interface ErrorHandler {
        void onError(OAuthHelper helper, int errorCode);
    }

    /**
     * A step in the response chain; it gets the helper and the value read at that step.
     */
    public interface DataHandler<T> {
        /**
         * Returning true disconnects and clears the connection, so every later step in the chain
         * is skipped.
         */
        boolean stopAfterDataHandled(OAuthHelper helper, T data);
    }

    /**
     * Codes passed to ErrorHandler.onError; the values are not contiguous, with 10 for parse
     * errors and 20 for HTTP status.
     */
    public static class Errors {
        public static final int CREATE_SIGNATURE_FAIL = 0;
        public static final int INVALID_URL = 1;
        public static final int IO_OPEN_CONNECTION = 2;
        public static final int IO_INVALID_REQUEST_METHOD = 3;
        public static final int IO_CONNECT_ERROR = 4;
        public static final int IO_WRITE_POST_DATA_ERROR = 5;
        public static final int IO_GET_RESPONSE_CODE_ERROR = 6;
        public static final int IO_READ_DATA_ERROR = 7;
        public static final int DATA_JSON_ERROR = 10;
        
        public static final int HTTP_RESPONSE_CODE_NOT_SUCCESS = 20;
    }

    /**
     * Raw, unencoded query parameters; they are percent-encoded both for the signature and when
     * the query string is appended in openConnection.
     */
    private HashMap<String, String> urlParameters = new HashMap<String, String>();
    /**
     * Raw body parameters; they go into the signature and are written url-encoded by
     * writeUrlEncodedPostData.
     */
    private HashMap<String, String> dataParameters = new HashMap<String, String>();

    /**
     * Null before openConnection, and again after a failure, a handler stop or closeConnection;
     * each chain step checks it first.
     */
    private HttpURLConnection urlConnection = null;

    private ErrorHandler errorHandler;

    /**
     * Length in characters of the random nonce made once per instance.
     */
    public final static int NONCE_LENGTH = 32;

    private String method;

    private String consumerKey;
    private String consumerSecret;
    
    private String token;
    private String tokenSecret;

    private String nonce;

    private String requestTime;

    /** The OAuth version by which the requests are signed and resources accessed. */
    public static final String OAUTH_VERSION = "1.0";

    /** HMAC-SHA1 signature method. */
    public static final String HMAC_SHA1 = "HMAC-SHA1";

    /** x-www-form-urlencoded http data encoding. */
    public static final String CONTENT_URL_ENCODED = "application/x-www-form-urlencoded";

    private String baseUrl;
    private String contentType;
    private String callbackUrl;

    public static final String OAUTH_CALLBACK_HEADER = "oauth_callback";

    /**
     * The nonce and timestamp are fixed here, once per instance, so every header built by this
     * object carries the same pair.
     */
    public OAuthHelper(String url, String method, String consumerKey, String consumerSecret) {
        baseUrl = url;
        this.method = method;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;

        nonce = calculateNonce();
        // OAuth timestamps are whole seconds since the epoch, so milliseconds are divided by 1000.
        requestTime = Long.toString((Calendar.getInstance().getTimeInMillis() / 1000));
        nonce = getNonce();
    }

    private String calculateNonce() {
        return randomAlphaNumericString(NONCE_LENGTH);
    }

    /**
     * Builds the OAuth signature base string from the method, the base URL and every parameter,
     * then HMAC-SHA1 signs it. Returns null when signing throws, after reporting
     * CREATE_SIGNATURE_FAIL.
     */
    private String calculateSignature() {
        // A TreeMap sorts the already-encoded keys, which gives the byte-order parameter order the
        // base string needs.
        TreeMap<String, String> params = new TreeMap<String, String>();
        putAllAndEncode(urlParameters, params);
        putAllAndEncode(dataParameters, params);
        putOAuthParamerers(params);

        // The values are already percent-encoded, so they are joined as they stand, for example
        // "a=1&oauth_nonce=x".
        String paramsString = paramsToString(params, "", "", "", "", "=", "&", false);

        String signatureBaseString = getMethod().toUpperCase() + '&'
                + percentUrlEncode(getBaseUrl()) + '&' + percentUrlEncode(paramsString);

        // Key should be based on the secret key values
        StringBuilder keyBuilder = new StringBuilder();
        // Key is encodedConsumerSecret&encodedTokenSecret; for a secret "a b" with no token secret
        // it becomes "a%20b&", and the trailing '&' stays.
        keyBuilder.append(percentUrlEncode(getConsumerSecret()));
        keyBuilder.append('&');
        if (!TextUtils.isEmpty(getTokenSecret())) {
            keyBuilder.append(percentUrlEncode(getTokenSecret()));
        }
        String keyBase = keyBuilder.toString();

        // Sign the request
        String signature = null;
        try {
            signature = encodeToHmacSHA1(signatureBaseString, keyBase);
        } catch (NoSuchAlgorithmException e) {
            handleError(Errors.CREATE_SIGNATURE_FAIL, "calculate signature: HMAC-SHA1 algorithm not supported", e);
        } catch (InvalidKeyException e) {
            handleError(Errors.CREATE_SIGNATURE_FAIL, "calculate signature: Invalid signature key", e);
        }

        // Null here makes getAuthorizationHeader return null, and openConnection then opens
        // nothing.
        return signature;
    }

    /**
     * Adds the oauth_* protocol values, percent-encoded, into the given map. It is shared by the
     * signature and the header so both carry the same values. Token and callback are added only
     * when non-empty.
     */
    private void putOAuthParamerers(Map<String, String> params) {
        // Add OAuth parameters
        params.put("oauth_consumer_key", percentUrlEncode(getConsumerKey()));
        params.put("oauth_nonce", percentUrlEncode(getNonce()));
        params.put("oauth_signature_method", percentUrlEncode(getSignatureMethod()));
        params.put("oauth_timestamp", percentUrlEncode(getTimestamp()));
        params.put("oauth_version", percentUrlEncode(OAUTH_VERSION));

        if (!TextUtils.isEmpty(token)) {
            params.put("oauth_token", percentUrlEncode(token));
        }

        if (!TextUtils.isEmpty(callbackUrl)) {
            params.put(OAUTH_CALLBACK_HEADER, percentUrlEncode(callbackUrl));
        }

    }

    // TODO add signature calculation caching.

    private String getAuthorizationHeader() {
        // Process OAuth parameters
        TreeMap<String, String> sortedParams = new TreeMap<String, String>();
        // Only the oauth_* values go into the header; URL and body parameters are signed but are
        // sent in the query and body instead.
        putOAuthParamerers(sortedParams);

        String signature = calculateSignature();

        String authorization = null;

        if (!TextUtils.isEmpty(signature)) {
            // Because sortedParams is a TreeMap, oauth_signature lands in key order among the
            // others rather than last.
            sortedParams.put("oauth_signature", percentUrlEncode(signature));

            // Add all the OAuth headers to HTTP Authorization header
            authorization = "OAuth " + paramsToString(sortedParams, "", "", "\"", "\"", "=", ",", false);
        }

        return authorization;
    }

    /**
     * First step of the chain; throws if a connection already exists, so each instance sends one
     * request. On a signing or URL failure the error is reported and urlConnection stays null.
     */
    public OAuthHelper openConnection() {
        if (urlConnection != null) {
            throw new IllegalStateException("Connection is not null. Can't reuse connection, create new request.");
        }

        String oAuthHeader = getAuthorizationHeader();

        if (!TextUtils.isEmpty(oAuthHeader)) {
            String url = baseUrl;
            // The query string is built separately from the signature and uses the base URL only,
            // since the signature already covers these parameters.
            if (urlParameters.size() > 0) {
                // build url after header creation
                TreeMap<String, String> encodedParams = new TreeMap<String, String>();
                putAllAndEncode(urlParameters, encodedParams);
                String urlParamsString = paramsToString(encodedParams, "", "", "", "", "=", "&", false);
                url += "?" + urlParamsString;
            }

            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
            } catch (MalformedURLException mue) {
                // Cleared so that the later setup steps and every chain step see the failure as
                // "no connection".
                urlConnection = null;
                handleError(Errors.INVALID_URL, "openConnection: invalid url = " + url, mue);
            }  catch (IOException e) {
                urlConnection = null;
                handleError(Errors.IO_OPEN_CONNECTION, "openConnection: open error, url = " + url, e);
            }

            if (urlConnection != null) {
                try {
                    // An invalid method name nulls the connection without disconnecting, and
                    // headers are then not set.
                    urlConnection.setRequestMethod(getMethod());
                } catch (ProtocolException pe) {
                    urlConnection = null;
                    handleError(Errors.IO_INVALID_REQUEST_METHOD, "openConnection: incorrect method = " + getMethod(),
                            pe);
                }

                if (urlConnection != null) {

                    // Content-Type is sent only when set through andContentType; otherwise the
                    // connection's default applies.
                    if (!TextUtils.isEmpty(getContentType())) {
                        urlConnection.setRequestProperty("Content-Type", getContentType());
                    }
                    urlConnection.setRequestProperty("Authorization", oAuthHeader);
                    urlConnection.setRequestProperty("Charset", "utf-8");
                }
            }
        }

        return this;
    }

    /**
     * Optional step between opening and reading; it sends dataParameters as key=value pairs joined
     * by '&', percent-encoded. connect must come before getOutputStream here, and a failure in
     * either step disconnects and reports its own code.
     */
    public OAuthHelper writeUrlEncodedPostData() {
        if (urlConnection != null) {
            // Encoding happens here (encode=true) because dataParameters holds raw values; HashMap
            // order is fine since the signature sorts separately.
            String dataString = paramsToString(dataParameters, "", "", "", "", "=", "&", true);
            urlConnection.setDoOutput(true);

            try {
                urlConnection.connect();
            } catch (IOException e2) {
                urlConnection.disconnect();
                urlConnection = null;
                handleError(Errors.IO_CONNECT_ERROR, "writePostData: IO Error: Connect", e2);
                return this;
            }

            OutputStream out = null;
            try {
                out = urlConnection.getOutputStream();
                // An empty body still opens and flushes the stream, so a POST with no data is sent
                // with zero bytes.
                if (!TextUtils.isEmpty(dataString)) {
                    out.write(dataString.getBytes());
                }
                out.flush();
            } catch (IOException ioe) {
                urlConnection.disconnect();
                urlConnection = null;
                handleError(Errors.IO_WRITE_POST_DATA_ERROR, "writePostData: IO Error: Write data", ioe);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return this;
    }

    /**
     * Reads the HTTP status and passes it to the handler. If reading it throws, the connection is
     * dropped and the handler is not called.
     */
    public OAuthHelper handleResponseCode(DataHandler<Integer> onReceiveData) {
        int responseCode = 0;
        boolean isError = false;
        if (urlConnection != null) {
            try {
                responseCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                isError = true;
                urlConnection.disconnect();
                urlConnection = null;
                handleError(Errors.IO_GET_RESPONSE_CODE_ERROR, "getResponseCode: IO Error", e);
            }

            // The handler runs only after a successful read, so it never sees the placeholder
            // value 0.
            final boolean stop = !isError && onReceiveData.stopAfterDataHandled(this, responseCode);
            if (stop) {
                urlConnection.disconnect();
                urlConnection = null;
            }
        }

        return this;
    }
    
    /**
     * Reports HTTP_RESPONSE_CODE_NOT_SUCCESS and stops the chain for any status other than 200;
     * for example, a 201 also ends the chain.
     */
    public OAuthHelper handleResponseCodeBytOnlySuccess() {
        return handleResponseCode(new DataHandler<Integer>() {

            @Override
            public boolean stopAfterDataHandled(OAuthHelper helper, Integer data) {
                // The Integer is unboxed for this comparison, so values compare numerically.
                if (data != HttpURLConnection.HTTP_OK) {
                    handleError(Errors.HTTP_RESPONSE_CODE_NOT_SUCCESS, "Responce code is not success : " + data, null);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Passes the response header map to the handler; the handler's return value decides whether
     * the chain continues.
     */
    public OAuthHelper handleResponseHeaders(DataHandler<Map<String, List<String>>> dataHandler) {
        if (urlConnection != null) {
            final boolean stop = dataHandler.stopAfterDataHandled(this, urlConnection.getHeaderFields());
            if (stop) {
                urlConnection.disconnect();
                urlConnection = null;
            }
        }

        return this;
    }

    /**
     * Reads the whole response body into one string in 1024-char chunks and hands it to the
     * handler. Any failure in opening, reading or closing the stream reports IO_READ_DATA_ERROR
     * and ends the chain, and the handler is not called.
     */
    public OAuthHelper handleStringData(DataHandler<String> onReceiveData) {
        if (urlConnection != null) {
            StringBuilder sb = new StringBuilder();
            boolean isError = false;

            try {
                InputStream is = urlConnection.getInputStream();

                try {
                    InputStreamReader isr = new InputStreamReader(is);
                    try {
                        sb = new StringBuilder();
                        char[] buffer = new char[1024];
                        int n;
                        while ((n = isr.read(buffer)) != -1) {
                            sb.append(buffer, 0, n);
                        }

                    } catch (Exception e) {
                        isError = true;
                        handleError(Errors.IO_READ_DATA_ERROR, "Read error", e);
                    } finally {
                        isr.close();
                    }
                } catch (Exception e) {
                    isError = true;
                    handleError(Errors.IO_READ_DATA_ERROR, "open input stream error", e);
                } finally {
                    is.close();
                }

            } catch (Exception e) {
                isError = true;
                handleError(Errors.IO_READ_DATA_ERROR, "Open / close read stream error", e);
            }

            // On error the field is cleared so that later steps become no-ops.
            if (isError) {
                urlConnection = null;
            } else if (onReceiveData.stopAfterDataHandled(this, sb.toString())) {
                urlConnection.disconnect();
                urlConnection = null;
            }
        }

        return this;
    }

    /**
     * Parses the body as a JSON object before calling the given handler. An empty body calls the
     * handler with null. A parse failure reports DATA_JSON_ERROR and stops the chain without
     * calling the handler.
     */
    public OAuthHelper handleJSONData(final DataHandler<JSONObject> onReceiveData) {
        return handleStringData(new DataHandler<String>() {

            @Override
            public boolean stopAfterDataHandled(OAuthHelper helper, String data) {
                if (!TextUtils.isEmpty(data)) {
                    boolean isError = false;
                    JSONObject wrapper = null;

                    try {
                        wrapper = new JSONObject(data);
                    } catch (JSONException e) {
                        isError = true;
                        handleError(Errors.DATA_JSON_ERROR, "Fail to parse json = " + data, e);
                    }

                    // isError short-circuits, so the outer handler only ever receives a parsed
                    // object.
                    return isError || onReceiveData.stopAfterDataHandled(OAuthHelper.this, wrapper);
                }

                return onReceiveData.stopAfterDataHandled(OAuthHelper.this, null);
            }
        });
    }

    /**
     * Last call of a chain that ran to the end; it does nothing if an earlier step already dropped
     * the connection.
     */
    public void closeConnection() {
        if (urlConnection != null) {
            urlConnection.disconnect();
            urlConnection = null;
        }        
    }

    /**
     * Logs the message (with the exception when present) and then notifies the ErrorHandler;
     * without a handler the failure is only logged.
     */
    private void handleError(int code, String logMessage, Throwable e) {
        if (!TextUtils.isEmpty(logMessage)) {
            if (e != null) {
                LogFactory.get().e(OAuthHelper.class, logMessage, e);
            } else {
                LogFactory.get().e(OAuthHelper.class, logMessage);
            }
        }
        if (errorHandler != null) {
            errorHandler.onError(this, code);
        }
    }

    // Builder function for OAuthHelper
    public OAuthHelper andContentType(String contentType) {
        // Builder setters only take effect if called before openConnection, which reads all of
        // these values when it signs.
        this.contentType = contentType;
        return this;
    }

    public OAuthHelper withErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    /**
     * A non-empty callback is added as oauth_callback to both the header and the signed
     * parameters.
     */
    public OAuthHelper withCallback(String url) {
        callbackUrl = url;
        return this;
    }

    /**
     * A non-empty token adds oauth_token, and tokenSecret becomes the second half of the signing
     * key.
     */
    public OAuthHelper withToken(String token) {
        this.token = token;
        return this;
    }

    public OAuthHelper withTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
        return this;
    }

    public OAuthHelper withUrlParameter(String key, String value) {
        urlParameters.put(key, value);
        return this;
    }

    public OAuthHelper withDataParameter(String key, String value) {
        dataParameters.put(key, value);
        return this;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public OAuthHelper setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
        return this;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getNonce() {
        return nonce;
    }

    public String getMethod() {
        return method;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getTimestamp() {
        return requestTime;
    }

    // Util methods

    public static String encodeToHmacSHA1(String baseString, String keyBase) throws NoSuchAlgorithmException,
            InvalidKeyException {
        // Initialize the key generator
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key text is percent-encoded ASCII, so the default-charset bytes equal its
        // characters.
        SecretKeySpec secret = new SecretKeySpec(keyBase.getBytes(), mac.getAlgorithm());
        mac.init(secret);

        // Create the signature
        byte[] digest = mac.doFinal(baseString.getBytes());

        // NO_WRAP keeps the Base64 text on one line, which the single-line Authorization header
        // needs.
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * The 36 lowercase alphanumeric symbols used for the nonce, filled by the static block below:
     * digits at indexes 0 to 9, then a to z.
     */
    private static char[] symbols = new char[36];

    static {
        // 0-9
        int index = 0;
        for (char c = '0'; c <= '9'; c++) {
            symbols[index++] = c;
        }

        // a-z
        for (char c = 'a'; c <= 'z'; c++) {
            symbols[index++] = c;
        }
    }

    /**
     * Picks random symbols until the length is reached; for length 32 it gives 32 characters drawn
     * from [0-9a-z].
     */
    public static String randomAlphaNumericString(int length) {
        final Random rand = new Random();

        final StringBuilder buf = new StringBuilder(length);

        for (int i = 0; i < length; ) {
            // All symbols are single chars, so toChars returns one char and i rises by 1 each
            // pass.
            char[] chars = Character.toChars(symbols[rand.nextInt(symbols.length)]);
            buf.append(chars);
            i += chars.length;
        }

        return buf.toString();
    }

    /**
     * Joins map entries as prefix+key+suffix+separator+valuePrefix+value+valueSuffix. For
     * {a=1,b=2} with "=" and "&" this gives a=1&b=2; with quote prefixes and "," it gives
     * a="1",b="2". The result follows the map's own order.
     */
    public static String paramsToString(final Map<String, String> params, String elementPrefix, String elementSuffix,
            String valuePrefix, String valueSuffix, String keyValueSeparator, String pairsSeparator, boolean encode) {
        StringBuilder sb = new StringBuilder();

        String key, value;
        for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<String, String> entry = it.next();

            if (encode) {
                key = percentUrlEncode(entry.getKey());
                value = percentUrlEncode(entry.getValue());
            } else {
                key = entry.getKey();
                value = entry.getValue();
            }

            sb.append(elementPrefix);
            sb.append(key);
            sb.append(elementSuffix);
            sb.append(keyValueSeparator);
            sb.append(valuePrefix);
            sb.append(value);
            sb.append(valueSuffix);
            // The separator goes only between pairs, so there is none at the end and an empty map
            // gives "".
            if (it.hasNext()) {
                sb.append(pairsSeparator);
            }
        }

        return sb.toString();
    }

    /**
     * Encodes both key and value while copying; keys that collide after encoding overwrite one
     * another.
     */
    private static void putAllAndEncode(Map<String, String> from, Map<String, String> to) {
        for (Map.Entry<String, String> param : from.entrySet()) {
            to.put(percentUrlEncode(param.getKey()), percentUrlEncode(param.getValue()));
        }
    }

    /**
     * Parses a form-style reply such as "oauth_token=t&oauth_token_secret=s" into a map. Values
     * are not decoded. Pairs without exactly one '=' are dropped, for example "a=" or "a=b=c". An
     * empty or null input returns null.
     */
    public static HashMap<String, String> resultToList(String result) {
        if (!TextUtils.isEmpty(result)) {
            HashMap<String, String> resultList = new HashMap<String, String>();

            String[] paramStrings = result.split("&");

            for (String paramString : paramStrings) {
                String[] nameValuePair = paramString.split("=");

                if (nameValuePair.length == 2) {
                    resultList.put(nameValuePair[0], nameValuePair[1]);
                }
            }
            return resultList;
        } else {
            return null;
        }
    }

    // URL encoding helpers

    private static final BitSet URLENCODER = new BitSet(256);
    // Static initializer for urlencoder
    static {
        // alpha characters
        BitSet alpha = new BitSet(256);
        // Builds the unreserved set: letters, digits and "_-.~". Every byte outside it is
        // percent-encoded.
        for (int i = 'a'; i <= 'z'; i++) {
            alpha.set(i);
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            alpha.set(i);
        }

        // numeric characters
        BitSet digit = new BitSet(256);
        for (int i = '0'; i <= '9'; i++) {
            digit.set(i);
        }

        // punctuation mark
        BitSet mark = new BitSet(256);
        mark.set('_');
        mark.set('-');
        mark.set('.');
        mark.set('~');

        URLENCODER.or(alpha);
        URLENCODER.or(digit);
        URLENCODER.or(mark);
    }

    /**
     * Encode a string on a charset of choice.
     * 
     * @param content The string to encode.
     * @param charset The charset.
     * @param safeCharacters Safe character values not to be applied percent encoding.
     * @param blankAsPlus True to take spaces as '+' instead of '%20'.
     * @return The URL encoded string.
     */
    private static String apacheHttpUrlEncode(final String content, final Charset charset, final BitSet safeCharacters,
            final boolean blankAsPlus) {
        // Null passes through, so percentUrlEncode(null) returns null.
        if (content == null) {
            return null;
        }

        final StringBuilder buf = new StringBuilder();
        final ByteBuffer bb = charset.encode(content);
        while (bb.hasRemaining()) {
            // Works on the encoded bytes, not chars, so one non-ASCII char becomes several
            // escapes; for example é becomes %C3%A9.
            final int b = bb.get() & 0xff;

            if (safeCharacters.get(b)) {
                buf.append((char) b);
            } else if (blankAsPlus && b == ' ') {
                buf.append('+');
            } else {
                buf.append("%");
                // Upper-case hex digits, for example byte 0x2f becomes %2F, matching the form the
                // signature base string expects.
                char hex1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
                char hex2 = Character.toUpperCase(Character.forDigit(b & 0xF, 16));
                buf.append(hex1);
                buf.append(hex2);
            }
        }

        return buf.toString();
    }

    /**
     * Returns the percent encoded string of the input, using the UTF-8 charset.
     * 
     * @param input The raw string.
     * @return The URL encoded string.
     */
    public static String percentUrlEncode(final String input) {
        // Charset.forName is resolved on each call; the result is always ASCII, with unreserved
        // characters unchanged.
        return apacheHttpUrlEncode(input, Charset.forName("UTF-8"), URLENCODER, false);
    }

    /**
     * Constant value that matches the only algorithm encodeToHmacSHA1 uses, and is sent as
     * oauth_signature_method.
     */
    public String getSignatureMethod() {
        return HMAC_SHA1;
    }
}
