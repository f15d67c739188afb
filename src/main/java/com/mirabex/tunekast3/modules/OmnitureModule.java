/*
 * Builds one analytics hit from the events, eVar and prop values set through the helper calls and
 * sends it as an image request to the configured report suite on a new background thread.
 * initialize() must run before track(), since it sets the context, report suite and server that
 * track() and buildHitUrl() read. The three setters and clearVars() only write fields, and their
 * Context arguments go unused. The URL is built on the calling thread before the sending thread
 * starts, so the fields can be changed or cleared right after track() without touching that hit.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Omniture (Adobe Analytics) module: collects the events, eVar and prop that OmnitureHelper sets
 * and on track() sends them to the report suite (config omnitureRsid) on the tracking server
 * (omnitureServer) as an image request; clearVars() starts the next hit.
 */
public class OmnitureModule extends ApplicationModule implements OmnitureHelper.OmnitureExtention {

    private Context context;
    private String rsid;
    private String server;

    private String events;
    private String eVar;
    private String prop;

    @Override
    public String getName() {
        return MODULE_OMNITURE;
    }

    @Override
    public void initialize(Object... params) {
        // Parameters are read by position as context, report suite, server; fewer or differently
        // typed arguments throw here.
        context = (Context) params[0];
        rsid = (String) params[1];
        server = (String) params[2];
        LogFactory.get().i(OmnitureModule.class, "Omniture: initialize, rsid=" + rsid + ", server=" + server);
    }

    @Override
    public void setEvents(Context context, String events) {
        this.events = events;
    }

    @Override
    public void setEvar(Context context, String eVar) {
        this.eVar = eVar;
    }

    @Override
    public void setProp(Context context, String prop) {
        this.prop = prop;
    }

    @Override
    public void track(Context context) {
        // buildHitUrl dereferences server, so without this guard a missing server would throw
        // instead of skipping the hit.
        if (TextUtils.isEmpty(rsid) || TextUtils.isEmpty(server)) {
            LogFactory.get().w(OmnitureModule.class, "Omniture: no report suite or server, hit not sent");
            return;
        }
        // Snapshot of the current values: a clearVars() straight after track() does not empty this
        // hit.
        final String url = buildHitUrl();
        LogFactory.get().i(OmnitureModule.class, "Omniture: track " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // With both timeouts set, a stalled server ends the thread after at most about
                    // 15 s per phase.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // getResponseCode() performs the request; the response body is never read,
                    // only the code is logged.
                    int code = connection.getResponseCode();
                    LogFactory.get().i(OmnitureModule.class, "Omniture: hit sent, response " + code);
                } catch (Exception e) {
                    // Failures are only logged; the hit is not retried.
                    LogFactory.get().e(OmnitureModule.class, "Omniture: fail to send hit", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "OmnitureHit").start();
    }

    @Override
    public void clearVars(Context context) {
        events = null;
        eVar = null;
        prop = null;
    }

    /**
     * Image request: [scheme://]server/b/ss/rsid/0?AQB=1&ndh=1&pageName&events&v1&c1&AQE=1
     */
    String buildHitUrl() {
        String base = server.startsWith("http") ? server : "https://" + server;
        // appendEncodedPath adds the report suite unescaped, e.g. rsid "abc" gives path
        // b/ss/abc/0, while each query value is encoded. The page name is the app's package name,
        // or empty when there is no context.
        Uri.Builder builder = Uri.parse(base).buildUpon()
                .appendEncodedPath("b/ss/" + rsid + "/0")
                .appendQueryParameter("AQB", "1")
                .appendQueryParameter("ndh", "1")
                .appendQueryParameter("pageName", context != null ? context.getPackageName() : "");
        // Null or empty values leave their parameter out of the hit entirely.
        if (!TextUtils.isEmpty(events)) {
            builder.appendQueryParameter("events", events);
        }
        if (!TextUtils.isEmpty(eVar)) {
            builder.appendQueryParameter("v1", eVar);
        }
        if (!TextUtils.isEmpty(prop)) {
            builder.appendQueryParameter("c1", prop);
        }
        // AQE is appended last so the optional parameters always sit between AQB and AQE.
        builder.appendQueryParameter("AQE", "1");
        return builder.build().toString();
    }
}
