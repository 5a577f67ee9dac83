package com.example.modrecipe;

import net.neoforged.fml.common.Mod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's entry class, constructed by the loader. */
@Mod("modrecipe")
public class ModRecipe {
    public static final Logger LOGGER = LoggerFactory.getLogger("modrecipe");

    public ModRecipe() {
        DynamicRecipeManager.init();
    }
}
