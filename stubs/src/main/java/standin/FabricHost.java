// The stand-in server's Fabric mode: runs the server entrypoint of fabric.mod.json and fires the Fabric API's events.
package standin;


import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import me.lucko.fabric.api.permissions.v0.Permissions;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2535;
import net.minecraft.class_2556;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_7471;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.json.JSONObject;

final class FabricHost implements StandInServer.Loader {
    private final MinecraftServer server;
    private final PrintStream out;
    private final class_2170 commands = new class_2170();
    /**
     * One shared world is passed to every use and attack callback, where Fabric passes the world
     * the player is actually in.
     */
    private final class_1937 world = new class_1937();

    /** Sets the config dir, then constructs each `server` entrypoint and calls onInitializeServer. */
    FabricHost(MinecraftServer server, JSONObject mod, Path configDir, ClassLoader modLoader, PrintStream out) throws Exception {
        this.server = server;
        this.out = out;
        FabricLoader.getInstance().setConfigDir(configDir);
        // Only the server entrypoints are run, and an object entry is read for its value alone;
        // Fabric Loader also runs the main entrypoints first and honors an entry's adapter.
        for (Object entrypoint : mod.getJSONObject("entrypoints").getJSONArray("server")) {
            String name = entrypoint instanceof JSONObject o ? o.getString("value") : (String) entrypoint;
            out.println("Constructing " + name);
            ((DedicatedServerModInitializer) Class.forName(name, true, modLoader).getConstructor().newInstance()).onInitializeServer();
        }
    }

    public void started() {
        // The registry access argument is null here, where Fabric passes the server's registry
        // access, so a callback that reads it gets null.
        CommandRegistrationCallback.EVENT.invoker().register(commands.method_9235(), null, class_2170.class_5364.field_25421);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
    }

    public ServerPlayer newPlayer(MinecraftServer server, UUID id, String name, SocketAddress address) {
        class_3222 player = new class_3222(server, id, name);
        new class_3244(server, new class_2535(address), player);
        return player;
    }

    public void joined(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(((class_3222) player).field_13987, new PacketSender() { }, server);
    }

    public void left(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(((class_3222) player).field_13987, server);
    }

    public ServerPlayer respawn(MinecraftServer server, ServerPlayer old) {
        return server.method_3760().method_14556((class_3222) old, false);
    }

    public void respawned(ServerPlayer old, ServerPlayer player) {
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn((class_3222) old, (class_3222) player, false);
    }

    public Component chat(ServerPlayer player, String text) {
        boolean allowed = ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new class_7471(text), (class_3222) player, new class_2556.class_7602());
        return allowed ? Component.literal(text) : null;
    }

    public void grant(UUID player, String node) {
        Permissions.grant(player, node);
    }

    public void tick() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    public void stopping() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    /** Through the intermediary dispatcher (mixins are not woven here). */
    public void command(MinecraftServer server, ServerPlayer player, String line) throws Exception {
        String raw = line.startsWith("/") ? line.substring(1) : line;
        class_2168 source = player == null ? new class_2168(server.createCommandSourceStack()) : ((class_3222) player).method_5671();
        commands.method_9249(commands.method_9235().parse(raw, source), raw);
    }

    /** `use NAME` and `attack NAME`: the player uses or attacks a block, an item entity and (use) the item in hand. */
    public boolean line(String[] words) {
        if (words.length < 2 || !List.of("use", "attack").contains(words[0])) return false;
        if (!(server.getPlayerList().getPlayerByName(words[1]) instanceof class_3222 player)) throw new IllegalArgumentException(words[1] + " is not online");
        class_1268 hand = class_1268.field_5808;
        class_1542 item = new class_1542(UUID.randomUUID());
        if (words[0].equals("use")) out.println("[use " + words[1] + "] block=" + UseBlockCallback.EVENT.invoker().interact(player, world, hand, new class_3965())
                + " entity=" + UseEntityCallback.EVENT.invoker().interact(player, world, hand, item, new class_3966())
                + " item=" + UseItemCallback.EVENT.invoker().interact(player, world, hand).method_5467());
        else out.println("[attack " + words[1] + "] block=" + AttackBlockCallback.EVENT.invoker().interact(player, world, hand, new class_2338(), new class_2350())
                + " entity=" + AttackEntityCallback.EVENT.invoker().interact(player, world, hand, item, new class_3966()));
        return true;
    }
}
