package ls.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public abstract class JsonUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * @throws IOException if the text is not JSON
     */
    public static JsonNode parse(String json) throws IOException {
        return mapper.readTree(json);
    }
}
