// Stand-in for Minecraft's DataComponentPatch: the components set on a stack, by component id,
// each kept as its JSON value.
package net.minecraft.core.component;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.LinkedHashMap;
import java.util.Map;

public record DataComponentPatch(Map<String, JsonElement> components) {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public DataResult<DataComponentPatch> parse(JsonOps ops, JsonElement input) {
            if (!input.isJsonObject()) {
                return DataResult.error("Components are not a JSON object: " + input);
            }
            // Keys and values are taken as raw JSON, whereas Minecraft's codec decodes each by its
            // registered component type and fails on unknown ones.
            Map<String, JsonElement> components = new LinkedHashMap<>();
            input.getAsJsonObject().entrySet()
                    .forEach(e -> components.put(e.getKey(), e.getValue()));
            return DataResult.success(new DataComponentPatch(components));
        }

        @Override
        public DataResult<JsonElement> encodeStart(JsonOps ops, DataComponentPatch patch) {
            JsonObject json = new JsonObject();
            patch.components.forEach(json::add);
            return DataResult.success(json);
        }
    };

    public boolean isEmpty() {
        return components.isEmpty();
    }
}
