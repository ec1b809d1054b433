// The stand-in server's Forge mode: posts Forge's events on MinecraftForge.EVENT_BUS, in the form the game version's Forge has.
package standin;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fmlserverevents.FMLServerStartingEvent;
import net.minecraftforge.fmlserverevents.FMLServerStoppingEvent;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;

final class ForgeHost implements StandInServer.Loader {
    private final IEventBus bus = MinecraftForge.EVENT_BUS;
    private final MinecraftServer server;
    /** Forge for game 1.17.1 had its server lifecycle events in net.minecraftforge.fmlserverevents. */
    private final boolean fmlServerEvents;

    /** What the loader knows before any mod class loads: the game version and the config dir. */
    static void prepare(String version, Path configDir) {
        FMLLoader.setVersionInfo(new FMLLoader.VersionInfo(version));
        FMLPaths.CONFIGDIR.set(configDir);
    }

    ForgeHost(MinecraftServer server, String version) {
        this.server = server;
        this.fmlServerEvents = version.equals("1.17.1");
    }

    public void started() {
        PermissionGatherEvent.Nodes nodes = new PermissionGatherEvent.Nodes();
        bus.post(nodes);
        PermissionAPI.initialize(nodes.getNodes());
        bus.post(fmlServerEvents ? new FMLServerStartingEvent(server) : new ServerStartingEvent(server));
        bus.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    public void joined(ServerPlayer player) { bus.post(new PlayerEvent.PlayerLoggedInEvent(player)); }

    public void left(ServerPlayer player) { bus.post(new PlayerEvent.PlayerLoggedOutEvent(player)); }

    public void respawned(ServerPlayer old, ServerPlayer player) { bus.post(new PlayerEvent.PlayerRespawnEvent(player)); }

    public Component chat(ServerPlayer player, String text) {
        ServerChatEvent event = new ServerChatEvent(player, text);
        return bus.post(event) ? null : Component.literal(event.getMessage());
    }

    public void grant(UUID player, String node) { PermissionAPI.grant(player, node); }

    /** Each tick as START and END: listeners of ServerTickEvent check the phase, later ones listen to Post only. */
    public void tick() {
        bus.post(new TickEvent.ServerTickEvent.Pre());
        bus.post(new TickEvent.ServerTickEvent.Post());
    }

    public void stopping() {
        Event event = fmlServerEvents ? new FMLServerStoppingEvent(server) : new ServerStoppingEvent(server);
        bus.post(event);
    }
}
