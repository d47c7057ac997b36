/*
 * Checks JellyfinClient's static address rules directly. It covers how typed text becomes a server
 * base, which typed values are refused, how a URL is tested as lying under a base or sharing its
 * origin, and how dot segments are resolved before that test.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.media.JellyfinClient;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Server address rules of the Jellyfin page and of the local relay that casts its films. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class JellyfinClientTest {
    @Test
    public void typedAddressesBecomeTheServerBase() {
        assertEquals("http://192.168.1.10:8096", JellyfinClient.normalizeServerBase(" 192.168.1.10:8096/web/index.html "));
        // The host is lower-cased, the https scheme kept and the trailing slash dropped, while the
        // path keeps its case.
        assertEquals("https://media.test/jellyfin", JellyfinClient.normalizeServerBase("https://Media.test/jellyfin/"));
        // Empty text, a non-HTTP scheme and user info are all refused with the same message the
        // address dialog shows.
        for (String bad : new String[] {"", "ftp://media.test", "http://user:pw@media.test"}) {
            try {
                JellyfinClient.normalizeServerBase(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("请输入有效的 Jellyfin 服务器地址", expected.getMessage());
            }
        }
    }

    @Test
    public void pagesAndRelayedUrlsMustStayUnderTheServer() throws Exception {
        URL base = new URL("http://media.test:8096/jellyfin");
        assertTrue(JellyfinClient.isSameServer(base, new URL("http://media.test:8096/jellyfin/web/index.html")));
        // The base path matches on whole segments: /jellyfinx is not under /jellyfin, and a
        // different port is another server.
        assertFalse(JellyfinClient.isSameServer(base, new URL("http://media.test:8096/jellyfinx/web/")));
        assertFalse(JellyfinClient.isSameServer(base, new URL("http://media.test:8097/jellyfin/web/")));
        // An explicit default port 443 counts as the same origin as no port.
        assertTrue(JellyfinClient.isSameOrigin(new URL("https://media.test"), new URL("https://media.test:443/x")));
        // Dot segments are resolved before the relay's path check, so they cannot climb out.
        assertEquals("http://media.test/secret", JellyfinClient.normalizeUrl("http://media.test/jellyfin/../secret#frag"));
    }
}
