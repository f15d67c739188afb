/* Stand-in for axhive's repackaged Apache HttpClient (com.axhive.apachehttp): only the members
   TuneKast3 calls, handed on to Apache HttpClient 4.5 (org.apache.httpcomponents:httpclient). */
package com.axhive.apachehttp.impl.client;

public class LaxRedirectStrategy extends org.apache.http.impl.client.LaxRedirectStrategy {
}
