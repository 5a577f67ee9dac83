/*
 * Keeps a per-world set of custom crafting recipes as JSON files in a "modrecipe" folder beside
 * the world's datapacks directory, and injects them into the server's RecipeManager. On server
 * start the listener from init calls injectAllRecipes, which reloads the static customRecipes map
 * from disk and parses each entry with its registered serializer codec. saveAndRegisterRecipe
 * builds the JSON from a 9-column ingredient grid, deletes older custom recipes for the same item,
 * writes the file, injects the recipe and sends the new recipe list to all players.
 * findExistingRecipe works the other way, turning a loaded recipe back into a 9x9 grid with a grid
 * size and output count. Injection removes every recipe whose result is the same item, so the
 * injected recipe becomes the only one for it.
 */
package com.example.modrecipe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public class DynamicRecipeManager {
    /**
     * Pretty printing keeps saved recipe files readable by hand, and the same instance parses them
     * back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Maps recipe id to its saved JSON. loadAllRecipesFromDisk and saveAndRegisterRecipe fill it.
     * findExistingRecipe and getRecipeWidth read it to recover the pattern layout and
     * per-ingredient components that the parsed recipe objects don't keep. It is static and shared
     * by every call, with no synchronization.
     */
    private static final Map<ResourceLocation, JsonObject> customRecipes = new HashMap<>();

    private static File getWorldRecipeDir(MinecraftServer server) {
        // The parent of the datapacks folder is the world root, so each world gets its own
        // "modrecipe" folder and recipes don't carry over between worlds.
        return server.getWorldPath(LevelResource.DATAPACK_DIR).getParent()
                .resolve("modrecipe").toFile();
    }

    public static void init() {
        // Injection waits for ServerStartedEvent because it needs the running server's registry
        // access and recipe manager. Each call to init adds another listener.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event ->
                injectAllRecipes(event.getServer(), event.getServer().getRecipeManager()));
    }

    private static void loadAllRecipesFromDisk(MinecraftServer server) {
        // Clearing first keeps entries from a previously loaded world out of the map before this
        // world's files are read.
        customRecipes.clear();
        File dir = getWorldRecipeDir(server);
        if (!dir.exists()) {
            return;
        }

        // listFiles returns null when the path is not a readable directory, which the following
        // check handles.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                try (FileReader reader = new FileReader(file)) {
                    JsonObject json = GSON.fromJson(reader, JsonObject.class);
                    // Gson returns null for an empty file. Files without a "result" key are
                    // skipped without logging.
                    if (json != null && json.has("result")) {
                        ResourceLocation id;
                        // An explicit id wins. Otherwise the id comes from the file name minus its
                        // five-character ".json" suffix, so "stick_custom.json" becomes
                        // modrecipe:stick_custom. If two files give the same id, the later one
                        // read replaces the earlier, and listFiles does not fix that order.
                        if (json.has("custom_recipe_id")) {
                            id = ResourceLocation.parse(
                                    json.get("custom_recipe_id").getAsString());
                        } else {
                            String name = file.getName()
                                    .substring(0, file.getName().length() - 5);
                            id = ResourceLocation.fromNamespaceAndPath(
                                    "modrecipe", name);
                        }
                        customRecipes.put(id, json);
                    }
                } catch (Exception e) {
                    // The catch covers each file separately, so bad JSON or an invalid id in one
                    // file only skips that file.
                    ModRecipe.LOGGER.error(
                            "Failed to load recipe file: " + file.getName(), e);
                }
            }
        }
        ModRecipe.LOGGER.info(
                "Loaded " + customRecipes.size() + " custom recipes from disk for world.");
    }

    public static void injectAllRecipes(MinecraftServer server, RecipeManager recipeManager) {
        RegistryAccess registryAccess = server.registryAccess();
        // Reloading here makes the map match the files of the world that just started. The recipes
        // are then injected one at a time, so each one triggers a full replaceRecipes pass.
        loadAllRecipesFromDisk(server);

        for (Map.Entry<ResourceLocation, JsonObject> entry : customRecipes.entrySet()) {
            try {
                injectRecipe(recipeManager, entry.getKey(), entry.getValue(), registryAccess);
            } catch (Exception e) {
                ModRecipe.LOGGER.error(
                        "Failed to inject recipe: " + entry.getKey(), e);
            }
        }
    }

    /**
     * Injeta uma receita no RecipeManager.
     * Remove as receitas existentes que produzem o mesmo item antes de adicionar a nova.
     */
    private static void injectRecipe(RecipeManager recipeManager, ResourceLocation id, JsonObject json, RegistryAccess registryAccess) throws Exception {
        // The "type" key is required. If it is missing, get returns null and the call throws,
        // which injectAllRecipes logs and saveAndRegisterRecipe passes on to its caller.
        String typeStr = json.get("type").getAsString();
        ResourceLocation serializerId = ResourceLocation.parse(typeStr);
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(serializerId);
        
        // An id that isn't in the serializer registry gives null here. The error lists every
        // registered key so a mistyped type is easy to spot.
        if (serializer == null) {
            ModRecipe.LOGGER.error("Serializer not found for: {}. Available serializers: {}",
                typeStr, BuiltInRegistries.RECIPE_SERIALIZER.keySet());
            throw new IllegalArgumentException("Unknown recipe serializer type: " + typeStr);
        }
        
        ModRecipe.LOGGER.info("Found serializer {} for recipe {}", serializerId, id);
        
        // codec() gives a MapCodec, and the second codec() turns it into a Codec that can parse
        // the whole JsonObject. getOrThrow turns a parse error into an exception for the caller.
        Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json)
                .getOrThrow();
        
        ModRecipe.LOGGER.info("Parsed recipe {} -> {} (type: {})",
            id, recipe.getResultItem(registryAccess),
            BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()));
        
        // Runs after parsing and before the holder is built, so ingredients that carry saved
        // components are already replaced when the recipe reaches the manager.
        fixIngredientComponents(recipe, json);
        
        ItemStack targetResult = recipe.getResultItem(registryAccess);
        RecipeHolder<?> holder = new RecipeHolder<>(id, recipe);
        
        // isSameItem compares only the item, not count or components. Every existing recipe with
        // that result item is therefore dropped, both built-in ones and any earlier custom one.
        // For example, a custom stick recipe removes all other stick recipes.
        Collection<RecipeHolder<?>> existing = recipeManager.getRecipes();
        List<RecipeHolder<?>> all = new ArrayList<>();
        for (RecipeHolder<?> h : existing) {
            ItemStack existingResult = h.value().getResultItem(registryAccess);
            if (!ItemStack.isSameItem(existingResult, targetResult)) {
                all.add(h);
            }
        }
        all.add(holder);
        // The manager's whole recipe set is replaced by the filtered list plus the new holder. The
        // logged total is that list's size.
        recipeManager.replaceRecipes(all);
        
        ModRecipe.LOGGER.info("Injected recipe {} into manager (total recipes: {})", id, all.size());
    }

    /**
     * Salva uma receita customizada e a registra no RecipeManager.
     * @param ingredients Lista de ingredientes. No modo shapeless, todos os slots com itens são usados.
     *                    No modo shaped, apenas os slots dentro do gridSize x gridSize são considerados.
     */
    public static void saveAndRegisterRecipe(MinecraftServer server, ItemStack resultItem, int gridSize, boolean shapeless, int outputCount, List<ItemStack> ingredients) throws Exception {
        // Precondition for the shaped path: ingredients uses a row stride of 9 and must cover
        // index (gridSize-1)*9+gridSize-1, so a 9-wide grid needs all 81 slots.
        JsonObject json = new JsonObject();
        
        String resultRegistryName = BuiltInRegistries.ITEM.getKey(resultItem.getItem()).toString();
        RecipeManager recipeManager = server.getRecipeManager();
        RegistryAccess registryAccess = server.registryAccess();
        
        // Encontrar TODAS as receitas customizadas que produzem este item
        List<ResourceLocation> oldRecipeIds = new ArrayList<>();
        // Both "id" and "item" are checked because the result object written below always has "id"
        // and also has "item" for grids larger than 3. Every match is collected so that all older
        // custom recipes for this item are removed further down.
        for (Map.Entry<ResourceLocation, JsonObject> entry : customRecipes.entrySet()) {
            JsonObject existingResultJson = entry.getValue().getAsJsonObject("result");
            if (existingResultJson != null
                    && (existingResultJson.has("id")
                            && existingResultJson.get("id").getAsString().equals(resultRegistryName)
                    || existingResultJson.has("item")
                            && existingResultJson.get("item").getAsString().equals(resultRegistryName))) {
                oldRecipeIds.add(entry.getKey());
            }
        }
        
        // Reaproveitar o ID de uma receita customizada existente, ou gerar um automático
        String pathName = BuiltInRegistries.ITEM.getKey(resultItem.getItem()).getPath() + "_custom";
        // By default the id is modrecipe:<item path>_custom, so minecraft:stick becomes
        // modrecipe:stick_custom. An older custom id is reused when one exists; with several,
        // HashMap iteration order decides which one is first.
        ResourceLocation recipeId = ResourceLocation.fromNamespaceAndPath("modrecipe", pathName);
        if (!oldRecipeIds.isEmpty()) {
            recipeId = oldRecipeIds.get(0);
        }
        
        // Saving the id in the JSON lets loadAllRecipesFromDisk restore this exact id whatever the
        // file is named.
        json.addProperty("custom_recipe_id", recipeId.toString());

        // Grids of 4 to 9 use the table serializer types plus a tier; grids of 3 or less use the
        // standard crafting types.
        boolean isExtended = gridSize > 3;

        if (shapeless) {
            json.addProperty("type",
                    isExtended ? "extendedcrafting:shapeless_table"
                            : "minecraft:crafting_shapeless");
            JsonArray ingredientsArray = new JsonArray();
            // Shapeless mode takes every non-empty stack in list order from the whole list, not
            // only the gridSize square, and drops positions.
            for (ItemStack stack : ingredients) {
                if (!stack.isEmpty()) {
                    JsonObject ingJson = new JsonObject();
                    ingJson.addProperty("item",
                            BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());

                    DataComponentPatch patch = stack.getComponentsPatch();
                    if (!patch.isEmpty()) {
                        // An encoding error is only logged and "components" is left out, so the
                        // ingredient is saved as the plain item.
                        DataComponentPatch.CODEC.encodeStart(JsonOps.INSTANCE, patch)
                                .resultOrPartial(e -> ModRecipe.LOGGER
                                        .error("Failed to encode components: {}", e))
                                .ifPresent(comp -> ingJson.add("components", comp));
                    }

                    ingredientsArray.add(ingJson);
                }
            }
            json.add("ingredients", ingredientsArray);
        } else {
            json.addProperty("type",
                    isExtended ? "extendedcrafting:shaped_table"
                            : "minecraft:crafting_shaped");

            // Sentinels for the bounding box of filled cells: 9 is larger than any column index
            // and -1 is smaller than any, so the first filled cell sets all four bounds.
            int minRow = 9;
            int maxRow = -1;
            int minCol = 9;
            int maxCol = -1;

            // Only the top-left gridSize by gridSize square of the 9-wide layout is scanned. With
            // gridSize 3 and stacks at index 10 (row 1, col 1) and 20 (row 2, col 2), the box
            // covers rows 1-2 and cols 1-2, giving a 2x2 pattern.
            for (int r = 0; r < gridSize; r++) {
                for (int c = 0; c < gridSize; c++) {
                    int index = r * 9 + c;
                    if (!ingredients.get(index).isEmpty()) {
                        if (r < minRow) minRow = r;
                        if (r > maxRow) maxRow = r;
                        if (c < minCol) minCol = c;
                        if (c > maxCol) maxCol = c;
                    }
                }
            }

            // maxRow stays -1 only if no filled cell was found, which would leave an empty
            // pattern.
            if (maxRow == -1) {
                throw new IllegalArgumentException(
                        "A grade de receita não pode estar vazia!");
            }

            // LinkedHashMap writes keys in the order they were assigned. The identity key includes
            // components, so the same item with different components gets a different letter.
            Map<String, JsonObject> keyToItem = new LinkedHashMap<>();
            Map<String, String> identityToKey = new HashMap<>();
            char nextKey = 'A';

            JsonArray patternArray = new JsonArray();
            for (int r = minRow; r <= maxRow; r++) {
                StringBuilder rowPattern = new StringBuilder();
                for (int c = minCol; c <= maxCol; c++) {
                    int index = r * 9 + c;
                    ItemStack stack = ingredients.get(index);

                    // A space marks an empty cell. Gaps inside the box are kept, and only empty
                    // border rows and columns are trimmed off.
                    if (stack.isEmpty()) {
                        rowPattern.append(" ");
                    } else {
                        String identity = getItemIdentityKey(stack);
                        String assignedKey = identityToKey.get(identity);

                        if (assignedKey == null) {
                            // Letters are handed out from 'A' in row-major order of first
                            // appearance, so the first distinct stack in the top row gets 'A'.
                            assignedKey = String.valueOf(nextKey++);
                            identityToKey.put(identity, assignedKey);

                            JsonObject itemObj = new JsonObject();
                            itemObj.addProperty("item", BuiltInRegistries.ITEM
                                    .getKey(stack.getItem()).toString());

                            DataComponentPatch patch = stack.getComponentsPatch();
                            if (!patch.isEmpty()) {
                                DataComponentPatch.CODEC
                                        .encodeStart(JsonOps.INSTANCE, patch)
                                        .resultOrPartial(e -> ModRecipe.LOGGER.error(
                                                "Failed to encode components: {}", e))
                                        .ifPresent(
                                                comp -> itemObj.add("components", comp));
                            }

                            keyToItem.put(assignedKey, itemObj);
                        }
                        rowPattern.append(assignedKey);
                    }
                }
                // Each row has maxCol-minCol+1 characters, so all rows are the same width.
                // fixIngredientComponents and getRecipeWidth take the width from the first row.
                patternArray.add(rowPattern.toString());
            }

            json.add("pattern", patternArray);

            JsonObject keyJson = new JsonObject();
            for (Map.Entry<String, JsonObject> entry : keyToItem.entrySet()) {
                keyJson.add(entry.getKey(), entry.getValue());
            }
            json.add("key", keyJson);
        }

        // The result object stores the output count and the registry name under "id". Table grids
        // also repeat the name under "item".
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("id", resultRegistryName);
        resultJson.addProperty("count", outputCount);
        if (isExtended) {
            resultJson.addProperty("item", resultRegistryName);
        }

        // Encoding errors on the result's components are logged and the field is left out, so
        // saving still goes on.
        DataComponentPatch resultPatch = resultItem.getComponentsPatch();
        if (!resultPatch.isEmpty()) {
            DataComponentPatch.CODEC.encodeStart(JsonOps.INSTANCE, resultPatch)
                    .resultOrPartial(e -> ModRecipe.LOGGER
                            .error("Failed to encode result components: {}", e))
                    .ifPresent(comp -> resultJson.add("components", comp));
        }

        json.add("result", resultJson);

        if (isExtended) {
            // Grid size sets the tier: 4-5 gives 2, 6-7 gives 3 and 8-9 gives 4, so gridSize 5
            // becomes tier 2. findExistingRecipe maps tiers back to 5, 7 and 9, so a 4 or 6 grid
            // is reported as 5 or 7.
            int tier = 1;
            if (gridSize > 7)
                tier = 4;
            else if (gridSize > 5)
                tier = 3;
            else if (gridSize > 3)
                tier = 2;
            json.addProperty("tier", tier);
        }

        // Remover receitas antigas (limpar arquivos e memória)
        for (ResourceLocation oldId : oldRecipeIds) {
            customRecipes.remove(oldId);
            // Two file names are deleted for each old id: namespace_path and the bare path, with
            // slashes changed to underscores. For modrecipe:stick_custom these are
            // "modrecipe_stick_custom.json" and "stick_custom.json"; the second is the name a file
            // gets when its id came from the file-name fallback.
            String safeOldId = (oldId.getNamespace() + "_" + oldId.getPath()).replaceAll("[/\\\\]", "_");
            File oldFile = new File(getWorldRecipeDir(server), safeOldId + ".json");
            if (oldFile.exists()) {
                // Deleting comes before the write below, so when the old id is reused the new file
                // is not removed again.
                oldFile.delete();
            }
            String safeOldPath = oldId.getPath().replaceAll("[/\\\\]", "_");
            File oldPathFile = new File(getWorldRecipeDir(server), safeOldPath + ".json");
            if (oldPathFile.exists()) {
                oldPathFile.delete();
            }
        }

        // O arquivo é nomeado com namespace_path para salvar
        // Sempre salva em world/modrecipe
        String safeId = (recipeId.getNamespace() + "_" + recipeId.getPath()).replaceAll("[/\\\\]", "_");
        
        // Files are named namespace_path with slashes changed to underscores, so nested paths stay
        // in a single flat folder.
        File worldDir = getWorldRecipeDir(server);
        if (!worldDir.exists()) {
            // The folder may not exist yet when this is the first recipe saved in this world.
            worldDir.mkdirs();
        }

        File recipeFile = new File(worldDir, safeId + ".json");
        try (FileWriter writer = new FileWriter(recipeFile)) {
            GSON.toJson(json, writer);
        }

        // The map entry is added so that findExistingRecipe and later saves see the new JSON.
        // Unlike in injectAllRecipes, an injection error here goes to the caller.
        customRecipes.put(recipeId, json);

        // Usa o método centralizado para injetar
        injectRecipe(recipeManager, recipeId, json, registryAccess);

        // Clients keep their own copy of the recipe list, so the whole updated list is sent to
        // every player to update their recipe book and crafting results.
        ClientboundUpdateRecipesPacket syncPacket = new ClientboundUpdateRecipesPacket(recipeManager.getRecipes());
        server.getPlayerList().broadcastAll(syncPacket);
    }

    /**
     * Procura uma receita existente que produza o item dado e extrai suas informações para preencher a UI.
     * Retorna null se não encontrar.
     */
    public static ExistingRecipeInfo findExistingRecipe(RecipeManager recipeManager, ItemStack target, RegistryAccess registryAccess) {
        // Returns the first recipe, in the manager's iteration order, whose result is the same
        // item as target. Components and count are ignored in that match.
        for (RecipeHolder<?> holder : recipeManager.getRecipes()) {
            Recipe<?> recipe = holder.value();
            ItemStack result = recipe.getResultItem(registryAccess);
            if (result != null && !result.isEmpty() && ItemStack.isSameItem(result, target)) {
                ResourceLocation recipeId = holder.id();
                String serializerId = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer()).toString();
                // Shapeless is decided only by whether the serializer id contains "shapeless".
                boolean shapeless = serializerId.contains("shapeless");
                
                // Verificar se temos dados customizados para esta receita
                JsonObject recipeJson = customRecipes.get(recipeId);
                
                // Tentar determinar o tamanho da grade
                int gridSize = 3;
                // Grid size is chosen in this order: saved pattern without a tier, saved tier, a
                // reflected "tier" field on table recipes, then ingredient count. A saved pattern
                // gives max(width, height), so ["A"] gives 1, below the default of 3.
                if (recipeJson != null && recipeJson.has("pattern") && !recipeJson.has("tier")) {
                    // Na receita shaped, calcular o tamanho pela pattern
                    JsonArray pattern = recipeJson.getAsJsonArray("pattern");
                    // A saved pattern without a tier gives max(width, height), for example 3 for
                    // ["AB","CD","EF"].
                    if (pattern != null && pattern.size() > 0) {
                        int w = pattern.get(0).getAsString().length();
                        int h = pattern.size();
                        gridSize = Math.max(w, h);
                    }
                } else if (recipeJson != null && recipeJson.has("tier")) {
                    int tier = recipeJson.get("tier").getAsInt();
                    // Tiers 2, 3 and 4 map to 5, 7 and 9. Any other value falls back to 3.
                    gridSize = switch (tier) {
                        case 2 -> 5;
                        case 3 -> 7;
                        case 4 -> 9;
                        default -> 3;
                    };
                } else if (serializerId.contains("table")) {
                    // Para ExtendedCrafting, tentar extrair tier do objeto de receita original
                    try {
                        // getDeclaredField looks only at the concrete class, not its superclasses.
                        // Any failure, including a non-int value, falls back to the
                        // ingredient-count estimate.
                        Field tierField = recipe.getClass().getDeclaredField("tier");
                        tierField.setAccessible(true);
                        int tier = (int) tierField.get(recipe);
                        gridSize = switch (tier) {
                            case 2 -> 5;
                            case 3 -> 7;
                            case 4 -> 9;
                            default -> 3;
                        };
                    } catch (Exception e) {
                        // Se não conseguir extrair o tier, estimar pelo número de ingredientes
                        int ingCount = recipe.getIngredients().size();
                        // With 30 ingredients the estimate is 7, with 12 it is 5, and 9 or fewer
                        // keep the default of 3.
                        if (ingCount > 49) gridSize = 9;
                        else if (ingCount > 25) gridSize = 7;
                        else if (ingCount > 9) gridSize = 5;
                    }
                }
                
                // Criar grade de ingredientes com tamanho 9x9 para acomodar ExtendedCrafting
                List<ItemStack> ingredients = new ArrayList<>();
                // The result always has 81 slots with a row stride of 9, the same indexing
                // saveAndRegisterRecipe reads, so the grid can be passed back to it unchanged.
                for (int i = 0; i < 81; i++) {
                    ingredients.add(ItemStack.EMPTY);
                }
                
                NonNullList<Ingredient> recipeIngredients = recipe.getIngredients();
                
                if (shapeless) {
                    // Receitas shapeless não têm posição, preencher sequencialmente
                    for (int i = 0; i < Math.min(recipeIngredients.size(), 81); i++) {
                        // Only the first matching stack of each ingredient is shown. Ingredients
                        // with no stacks leave their slot empty.
                        ItemStack[] items = recipeIngredients.get(i).getItems();
                        if (items.length > 0) {
                            ItemStack stack = items[0].copy();
                            // Tentar pegar components customizados do JSON
                            applyIngredientComponents(stack, recipeJson, i, true);
                            // Shapeless ingredients fill the grid row by row, gridSize cells per
                            // row. With gridSize 3, i = 4 goes to row 1, column 1, which is slot
                            // 10.
                            ingredients.set(i / gridSize * 9 + i % gridSize, stack);
                        }
                    }
                } else {
                    // Receitas shaped - usar o tamanho correto da grade da receita
                    // Precisamos obter width da receita real para mapear corretamente
                    int width = getRecipeWidth(recipe, recipeId);
                    // The recipe's own width turns each flat index into a row and column. With
                    // width 2, i = 3 is row 1, column 1, which is slot 10. Cells outside the
                    // gridSize square are left out.
                    for (int i = 0; i < recipeIngredients.size(); i++) {
                        int r = i / width;
                        int c = i % width;
                        if (r < gridSize && c < gridSize) {
                            ItemStack[] items = recipeIngredients.get(i).getItems();
                            if (items.length > 0) {
                                ItemStack stack = items[0].copy();
                                applyIngredientComponents(stack, recipeJson, r, c);
                                // Mapear para a grade 9x9
                                ingredients.set(r * 9 + c, stack);
                            }
                        }
                    }
                }
                
                // outputCount comes from the count of the recipe's result stack.
                return new ExistingRecipeInfo(recipeId, gridSize, shapeless, result.getCount(), ingredients);
            }
        }
        // null means no loaded recipe produces this item.
        return null;
    }

    /**
     * Obtém uma chave única para um item que inclui suas DataComponentPatch.
     */
    private static String getItemIdentityKey(ItemStack stack) {
        // The identity is the item id alone, or the id plus "|" and the components' JSON. If
        // encoding fails it falls back to the id alone, which then matches the plain item.
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        DataComponentPatch patch = stack.getComponentsPatch();
        if (patch.isEmpty()) {
            return itemId;
        }
        // Usar o JSON serializado dos components como parte da chave
        return DataComponentPatch.CODEC.encodeStart(JsonOps.INSTANCE, patch)
                .result()
                .map(json -> itemId + "|" + json.toString())
                .orElse(itemId);
    }

    /**
     * Obtém a largura de uma receita shaped.
     */
    private static int getRecipeWidth(Recipe<?> recipe, ResourceLocation recipeId) {
        // Se temos o JSON salvo, extrair pela pattern
        JsonObject json = customRecipes.get(recipeId);
        // A saved pattern is used first; its rows are written with equal widths, so the first
        // row's length is the width.
        if (json != null && json.has("pattern")) {
            JsonArray pattern = json.getAsJsonArray("pattern");
            if (pattern != null && pattern.size() > 0) {
                String firstRow = pattern.get(0).getAsString();
                return firstRow.length();
            }
        }
        
        try {
            // Tentar pegar via interface ShapedRecipe
            if (recipe instanceof ShapedRecipe shaped) {
                return shaped.getWidth();
            }
            // Tentar via reflection para receitas customizadas
            Method getWidthMethod = recipe.getClass().getMethod("getWidth");
            return (int) getWidthMethod.invoke(recipe);
        } catch (Exception e) {
            try {
                Field widthField = recipe.getClass().getDeclaredField("width");
                widthField.setAccessible(true);
                return (int) widthField.get(recipe);
            } catch (Exception e2) {
                // Fallback: estimar a largura pelo número de ingredientes
                int ingCount = recipe.getIngredients().size();
                if (ingCount <= 9) return 3;
                if (ingCount <= 25) return 5;
                if (ingCount <= 49) return 7;
                return 9;
            }
        }
    }

    /**
     * Tenta aplicar components customizados a um ingrediente extraído.
     */
    private static void applyIngredientComponents(ItemStack stack, JsonObject recipeJson, int index, boolean shapeless) {
        // Without saved JSON, which is the case for recipes not stored by this class, the stack
        // keeps only its item.
        if (recipeJson == null) return;
        
        try {
            if (shapeless) {
                JsonArray ingredients = recipeJson.getAsJsonArray("ingredients");
                // index is the ingredient's position among the saved entries, which saving wrote
                // in the order of the non-empty stacks.
                if (ingredients != null && index >= 0 && index < ingredients.size()) {
                    JsonElement ingEl = ingredients.get(index);
                    if (ingEl.isJsonObject()) {
                        JsonObject ingObj = ingEl.getAsJsonObject();
                        if (ingObj.has("components")) {
                            JsonElement compEl = ingObj.get("components");
                            DataComponentPatch patch = DataComponentPatch.CODEC
                                    .parse(JsonOps.INSTANCE, compEl)
                                    .getOrThrow();
                            stack.applyComponents(patch);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A bad component entry is logged and the stack is left without its components.
            ModRecipe.LOGGER.error("Failed to apply ingredient components (shapeless)", e);
        }
    }

    /**
     * Reads the pattern character at this row and column and applies the components of its key
     * entry. Out-of-range positions, spaces and unknown keys leave the stack unchanged.
     */
    private static void applyIngredientComponents(ItemStack stack, JsonObject recipeJson, int rowInPattern, int colInPattern) {
        if (recipeJson == null) return;
        
        try {
            JsonArray pattern = recipeJson.getAsJsonArray("pattern");
            JsonObject key = recipeJson.getAsJsonObject("key");
            if (pattern == null || key == null || pattern.isEmpty()) return;
            
            if (rowInPattern < 0 || rowInPattern >= pattern.size()) return;
            String rowStr = pattern.get(rowInPattern).getAsString();
            if (colInPattern < 0 || colInPattern >= rowStr.length()) return;
            
            char keyChar = rowStr.charAt(colInPattern);
            if (keyChar == ' ') return;
            String keyStr = String.valueOf(keyChar);
            
            if (key.has(keyStr)) {
                JsonObject ingObj = key.getAsJsonObject(keyStr);
                if (ingObj.has("components")) {
                    JsonElement compEl = ingObj.get("components");
                    DataComponentPatch patch = DataComponentPatch.CODEC
                            .parse(JsonOps.INSTANCE, compEl)
                            .getOrThrow();
                    stack.applyComponents(patch);
                }
            }
        } catch (Exception e) {
            ModRecipe.LOGGER.error("Failed to apply ingredient components (shaped)", e);
        }
    }

    /**
     * Classe auxiliar para armazenar informações de uma receita existente.
     */
    public static class ExistingRecipeInfo {
        /**
         * Result of findExistingRecipe: gridSize is the grid side from 1 to 9, and ingredients is
         * an 81-slot list with a row stride of 9.
         */
        public final ResourceLocation recipeId;
        public final int gridSize;
        public final boolean shapeless;
        public final int outputCount;
        public final List<ItemStack> ingredients;
        
        public ExistingRecipeInfo(ResourceLocation recipeId, int gridSize, boolean shapeless, int outputCount, List<ItemStack> ingredients) {
            this.recipeId = recipeId;
            this.gridSize = gridSize;
            this.shapeless = shapeless;
            this.outputCount = outputCount;
            this.ingredients = ingredients;
        }
    }

    /**
     * Fixa as Ingredient de uma receita com os components observados no JSON original.
     */
    private static void fixIngredientComponents(Recipe<?> recipe, JsonObject json) {
        // A parsed ingredient built from {"item": ...} matches by item only. Here each entry with
        // saved components is replaced by Ingredient.of a copy that carries those components,
        // written back into the list that getIngredients returns.
        try {
            NonNullList<Ingredient> ingredients = recipe.getIngredients();
            String typeStr = json.get("type").getAsString();
            boolean shapeless = typeStr.contains("shapeless");
            
            if (shapeless) {
                JsonArray ingArray = json.getAsJsonArray("ingredients");
                if (ingArray == null) return;
                // Runs only to the shorter of the two lists, so extra entries on either side are
                // left alone.
                for (int i = 0; i < Math.min(ingredients.size(), ingArray.size()); i++) {
                    JsonElement el = ingArray.get(i);
                    if (el.isJsonObject() && el.getAsJsonObject().has("components")) {
                        JsonObject ingObj = el.getAsJsonObject();
                        ItemStack[] items = ingredients.get(i).getItems();
                        if (items.length > 0) {
                            ItemStack stack = items[0].copy();
                            JsonElement compEl = ingObj.get("components");
                            DataComponentPatch patch = DataComponentPatch.CODEC
                                    .parse(JsonOps.INSTANCE, compEl)
                                    .getOrThrow();
                            stack.applyComponents(patch);
                            ingredients.set(i, Ingredient.of(stack));
                        }
                    }
                }
            } else {
                JsonArray pattern = json.getAsJsonArray("pattern");
                JsonObject key = json.getAsJsonObject("key");
                if (pattern == null || key == null || pattern.isEmpty()) return;
                // Flat index is r * width + c: with width 3, row 1 and column 2 give index 5. The
                // check against the ingredient count skips positions past the end.
                int width = pattern.get(0).getAsString().length();
                for (int r = 0; r < pattern.size(); r++) {
                    String row = pattern.get(r).getAsString();
                    for (int c = 0; c < row.length(); c++) {
                        String keyStr = String.valueOf(row.charAt(c));
                        if (!keyStr.equals(" ") && key.has(keyStr)) {
                            JsonObject ingObj = key.getAsJsonObject(keyStr);
                            if (ingObj.has("components")) {
                                int index = r * width + c;
                                if (index < ingredients.size()) {
                                    ItemStack[] items = ingredients.get(index).getItems();
                                    if (items.length > 0) {
                                        ItemStack stack = items[0].copy();
                                        JsonElement compEl = ingObj.get("components");
                                        DataComponentPatch patch = DataComponentPatch.CODEC
                                                .parse(JsonOps.INSTANCE, compEl)
                                                .getOrThrow();
                                        stack.applyComponents(patch);
                                        ingredients.set(index, Ingredient.of(stack));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops the rest of this pass and is logged. The recipe is still injected
            // with whatever replacements were already made.
            ModRecipe.LOGGER.error("Failed to fix ingredient components for recipe", e);
        }
    }
}
