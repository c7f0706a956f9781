/*
 * Wraps one shared Jackson ObjectMapper with default settings to convert between objects, JSON
 * trees and JSON text. Checked Jackson exceptions are rethrown as IllegalArgumentException, so
 * callers see bad input as an unchecked argument error.
 */
package ls.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class JsonService {
    private final ObjectMapper mapper = new ObjectMapper();

    public JsonNode toJsonNode(Object source) {
        return mapper.valueToTree(source);
    }

    public String toJson(Object source) {
        try {
            return mapper.writeValueAsString(source);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Fails with IllegalArgumentException when the tree does not bind to type, for example an
     * unknown property under default settings.
     */
    public <A> A fromJsonNode(JsonNode json, Class<A> type) {
        try {
            return mapper.treeToValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <A> List<A> parseList(String json, Class<A> elementType) {
        // Building an ArrayList-of-elementType type makes Jackson bind each element to
        // elementType; plain List.class would give maps for JSON objects.
        CollectionType type = mapper.getTypeFactory().constructCollectionType(ArrayList.class, elementType);
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ObjectNode newObjectNode()
    {
        return mapper.createObjectNode();
    }

    public ArrayNode newArrayNode()
    {
        return mapper.createArrayNode();
    }

    @Nonnull
    public JsonNode parseJson(String input) {
        // Blank input, null included, maps to an empty object, so the @Nonnull result holds and
        // callers can read fields without a null check.
        if (StringUtils.isBlank(input)) {
            return mapper.createObjectNode();
        }
        try {
            return mapper.readValue(input, JsonNode.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
