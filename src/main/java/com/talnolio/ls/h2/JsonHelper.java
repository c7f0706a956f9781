package com.talnolio.ls.h2;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import ls.support.AdminOnly;
import ls.util.JsonService;

import org.apache.commons.lang3.StringUtils;

@AdminOnly
public abstract class JsonHelper {

    private static final JsonService jsonReader = new JsonService();

    @AdminOnly
    public static Long jsonGetLong(String json, String selector) {
        JsonNode node = findNode(json, selector);
        // Gives null for a missing path. A present non-numeric node gives 0.
        return node.isMissingNode() ? null : node.longValue();
    }

    @AdminOnly
    public static Long[] jsonGetLongArray(String json, String selector) {
        JsonNode node = findNode(json, selector);
        // A missing path gives an empty array, not null.
        if (node.isMissingNode()) { return new Long[0]; }
        // A single number becomes a one-element array. Otherwise the node's elements are read, and
        // non-numeric elements become 0.
        if (node.isNumber()) {
            return new Long[] { node.longValue() };
        }
        List<Long> result = new ArrayList<>();
        for (JsonNode element : node) {
            result.add(element.longValue());
        }
        return result.toArray(new Long[0]);
    }

    @AdminOnly
    public static String[] jsonGetStringArray(String json) {
        if (StringUtils.isBlank(json)) {
            return new String[0];
        }
        return new JsonService().parseList(json, String.class).toArray(new String[0]);
    }

    private static JsonNode findNode(String json, String selector) {
        JsonNode node = jsonReader.parseJson(json);
        // "a -> b" walks field a, then field b. path never returns null, so a missing step yields
        // MissingNode.
        String[] path = selector.split("->");
        for (String part: path) {
            node = node.path(part.trim());
        }
        return node;
    }

}
