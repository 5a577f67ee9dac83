// Stand-in for Minecraft's RegistryAccess, which recipes take to build their result; the
// stand-in recipes need nothing from it.
package net.minecraft.core;

public interface RegistryAccess {
}
