// Stand-in for Mojang DataFixerUpper's MapCodec: reads a value from the fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonObject;

public interface MapCodec<A> {
    /** Reads the value; a missing or malformed field throws. */
    A decode(JsonObject input);

    default Codec<A> codec() {
        return (ops, input) -> {
            if (!input.isJsonObject()) {
                return DataResult.error("Not a JSON object: " + input);
            }
            try {
                return DataResult.success(decode(input.getAsJsonObject()));
            } catch (RuntimeException e) {
                return DataResult.error("Failed to parse " + input + ": " + e.getMessage());
            }
        };
    }
}
