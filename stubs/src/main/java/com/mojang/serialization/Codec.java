// Stand-in for Mojang DataFixerUpper's Codec, for JSON only.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface Codec<A> {
    DataResult<A> parse(JsonOps ops, JsonElement input);

    default DataResult<JsonElement> encodeStart(JsonOps ops, A value) {
        return DataResult.error("No encoder for " + value);
    }
}
