package com.sollevel.net.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A container for HTTP headers.
 */
public class HttpHeaders implements Serializable {
    /**
     * A fixed value keeps earlier serialized forms readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -4953781862024963243L;

    /**
     * Names match exactly as given, case-sensitive. Each list keeps values in insertion order,
     * duplicates included. The lists are mutated in place, so every access takes this object's
     * lock; the concurrent map alone does not guard the lists.
     */
    private final ConcurrentMap<String, List<String>> headers =
            new ConcurrentHashMap<String, List<String>>();

    /**
     * Add a header to this container.
     *
     * @param name The name of the header to be added.
     * @param value The value of the header to be added.
     */
    public synchronized void addHeader(String name, String value) {
        List<String> values = headers.get(name);
        if (values != null) {
            values.add(value);
        } else {
            values = new ArrayList<String>();
            values.add(value);
            headers.put(name, values);
        }
    }

    /**
     * Obtain the first associated value for the given header field.
     *
     * @param name The name of the header to be retrieved.
     * @return the first value of the specified header.
     */
    public synchronized String getHeader(String name) {
        List<String> values = headers.get(name);
        // Returns null both for an unknown name and for an empty list.
        return (values != null&& !values.isEmpty()) ? values.get(0) : null;
    }

    /**
     * Obtain all values for the given header field. A list is returned even if
     * there are no matches. The result is an unmodifiable list copy.
     *
     * @param name The name of the header whose values are being retrieved.
     * @return An unmodifiable list of the values of the specified header.
     */
    public synchronized List<String> getHeaders(String name) {
        // A copy is returned, so later changes never show through, and an unknown name gives an
        // empty list rather than null.
        List<String> list = new ArrayList<String>();
        List<String> values = headers.get(name);

        if (values != null) {
            for (String value : values) {
                list.add(value);
            }
        }

        return Collections.unmodifiableList(list);
    }

    /**
     * Get a collection of all available request headers. Specifically, this
     * returns a map of header name to values pairs, where each value is a list
     * of values for the given header. The result is an unmodifiable map copy.
     *
     * @return An unmodifiable map of header names to a list of their values.
     */
    public synchronized Map<String, List<String>> getHeaders() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();

        /*
         * Go through the headers, making a deep copy that includes not only
         * the original headers, but their corresponding values.
         */
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            List<String> deepCopy = new ArrayList<String>();
            // Each value list is copied as well, so callers cannot observe or alter the internal
            // lists.
            deepCopy.addAll(e.getValue());

            map.put(e.getKey(), Collections.unmodifiableList(deepCopy));
        }

        return Collections.unmodifiableMap(map);
    }

    /**
     * Remove the given header field that corresponds to the {@code name}
     * parameter.
     *
     * @param name The name of the header to be removed.
     */
    public synchronized void removeHeader(String name) {
        headers.remove(name);
    }

    /**
     * Remove a specific header and value (if present) from the list of entries.
     *
     * @param name The name of the header to be cleared.
     * @param value The specific value from the header be removed.
     */
    public synchronized void removeHeader(String name, String value) {
        List<String> headerValues = headers.get(name);
        if (headerValues != null) {
            // Only the first equal value is removed. If that empties the list, the name is
            // dropped, so lookups treat it as absent.
            headerValues.remove(value);
            if (headerValues.isEmpty()) {
                headers.remove(name);
            }
        }
    }

    @Override
    public synchronized String toString() {
        StringBuffer result = new StringBuffer();
        // Works on a snapshot, with name order unspecified. Prints one line per value, e.g.
        // "Accept=a\nAccept=b\n".
        for (Map.Entry<String, List<String>> entry : getHeaders().entrySet()) {
            for (String value : entry.getValue()) {
                result.append(entry.getKey() + "=" + value + "\n");
            }
        }
        return result.toString();
    }
}
