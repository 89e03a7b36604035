/*
 * Checks the pack object that Packager.generateMcMeta writes into pack.mcmeta for three format
 * ranges; pack() parses the bytes with Gson and drops the description, so only the format keys,
 * their order and their values are compared.
 */
package com.fennera.core.pipeline;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PackagerTest {
    private static String pack(int minimum, int maximum) {
        byte[] mcmeta = Packager.generateMcMeta("Paths", BigDecimal.valueOf(minimum), BigDecimal.valueOf(maximum));
        var pack = JsonParser.parseString(new String(mcmeta)).getAsJsonObject().getAsJsonObject("pack");
        pack.remove("description");
        return pack.toString();
    }

    @Test
    void theMaximumFormatChoosesTheKeysAndTheMinimumIsRaisedToTheirThreshold() {
        assertEquals("{\"pack_format\":15}", pack(13, 15));
        // Per these expectations, a minimum of 15 comes out as 18 here and 34 comes out as 69
        // below.
        assertEquals("{\"pack_format\":34,\"supported_formats\":[18,34]}", pack(15, 34));
        assertEquals("{\"min_format\":69,\"max_format\":75}", pack(34, 75));
    }
}
