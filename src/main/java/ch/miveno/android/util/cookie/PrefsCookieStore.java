/*
 * Cookies live in an insertion-ordered map keyed by name, "@", domain and path. They are mirrored
 * into SharedPreferences under the same key, each as one tab-separated string of name, value,
 * domain, path and max-age. Until setPreferences is called, the store works in memory only. get
 * and getURIs both read through getCookies, which drops expired cookies first. Every method is
 * synchronized on the store.
 */
package ch.miveno.android.util.cookie;

import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies in preferences, so a session lasts across starts of the app. A cookie is
 * handed to the host of its domain until it expires.
 */
public class PrefsCookieStore implements CookieStore {
    /**
     * add removes an entry before putting it again, so getCookies lists cookies in the order they
     * were last added.
     */
    private final Map<String, HttpCookie> cookies = new LinkedHashMap<>();
    /**
     * The given preferences must hold only cookies: setPreferences parses every entry as one, and
     * removeAll clears the whole file.
     */
    private SharedPreferences preferences;

    /** Loads the cookies kept there; later changes are written there. */
    public synchronized void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
        cookies.clear();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Limit -1 keeps trailing empty fields, so an empty path still yields five parts. For
            // example "a\tb\th\t\t60" gives a, b, h, "" and 60.
            String[] parts = String.valueOf(entry.getValue()).split("\t", -1);
            HttpCookie cookie = new HttpCookie(parts[0], parts[1]);
            cookie.setDomain(parts[2]);
            cookie.setPath(parts[3].isEmpty() ? null : parts[3]);
            cookie.setMaxAge(Long.parseLong(parts[4]));
            cookies.put(entry.getKey(), cookie);
        }
    }

    private static String key(HttpCookie cookie) {
        // Example: name sid, domain h and path / give the key "sid@h/".
        return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // A cookie without a domain takes the host of the URI it came with, so its key and the
        // matching in get have a domain to use.
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }
        String key = key(cookie);
        // Removing first lets a cookie replace one with the same key. An expired cookie only
        // deletes the old entry, which is how a server removes a cookie.
        cookies.remove(key);
        if (!cookie.hasExpired()) {
            cookies.put(key, cookie);
        }
        if (preferences != null) {
            // The stored entry is removed and rewritten in one editor, so an expired cookie leaves
            // nothing stored under its key.
            SharedPreferences.Editor editor = preferences.edit().remove(key);
            if (!cookie.hasExpired()) {
                editor.putString(key, cookie.getName() + "\t" + cookie.getValue() + "\t" + cookie.getDomain() + "\t"
                        + (cookie.getPath() == null ? "" : cookie.getPath()) + "\t" + cookie.getMaxAge());
            }
            editor.apply();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        String host = uri.getHost();
        for (HttpCookie cookie : getCookies()) {
            // A cookie matches when its domain equals the host, ignoring case, or when
            // HttpCookie.domainMatches accepts it, for example a leading-dot domain covering a
            // subdomain of the host.
            if (host != null && (host.equalsIgnoreCase(cookie.getDomain())
                    || HttpCookie.domainMatches(cookie.getDomain(), host))) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        // Expired cookies are pruned from the map on each read. The list returned is a new one, so
        // callers cannot change the map through it.
        for (Iterator<HttpCookie> it = cookies.values().iterator(); it.hasNext(); ) {
            if (it.next().hasExpired()) {
                it.remove();
            }
        }
        return new ArrayList<>(cookies.values());
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            // Gives one http URI per cookie, so cookies sharing a domain produce equal URIs.
            result.add(URI.create("http://" + cookie.getDomain() + "/"));
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = cookies.remove(key(cookie)) != null;
        if (removed && preferences != null) {
            preferences.edit().remove(key(cookie)).apply();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = !cookies.isEmpty();
        cookies.clear();
        if (preferences != null) {
            preferences.edit().clear().apply();
        }
        return removed;
    }
}
