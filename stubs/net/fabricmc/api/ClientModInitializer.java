// Stand-in for Fabric Loader's client entrypoint type, which no registry here serves.
package net.fabricmc.api;

/** What Fabric calls on a mod's {@code client} entrypoint once the game is up. */
public interface ClientModInitializer {
    void onInitializeClient();
}
