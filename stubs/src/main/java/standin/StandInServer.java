// The stand-in dedicated server: loads a mod jar as its loader would, posts the loader's events and runs console lines.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.TickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

public final class StandInServer {
    /** What differs between loaders: the events the server posts for what happens on it. */
    interface Loader {
        void started();
        void joined(ServerPlayer player);
        void left(ServerPlayer player);
        void respawned(ServerPlayer old, ServerPlayer player);
        /** The message to broadcast, or null when a listener refused the chat line. */
        Component chat(ServerPlayer player, String text);
        void grant(UUID player, String node);
        void tick();
        void stopping();
        /** Fabric: a player of its own classes; null makes the mojang-named player, connection and listener. */
        default ServerPlayer newPlayer(MinecraftServer server, UUID id, String name, SocketAddress address) { return null; }
        default ServerPlayer respawn(MinecraftServer server, ServerPlayer old) { return server.getPlayerList().respawn(old, false); }
        /** Runs a typed command line for the player, or for the console when player is null. */
        default void command(MinecraftServer server, ServerPlayer player, String line) throws Exception {
            server.getCommands().performPrefixedCommand(player == null ? server.createCommandSourceStack() : player.createCommandSourceStack(), line);
        }
        /** A loader's own console lines (Fabric: use, attack); false for any other line. */
        default boolean line(String[] words) { return false; }
    }

    static {
        // The bus logs through log4j-api; without log4j-core here, its simple logger is used without a warning.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private final PrintStream out;
    private final String version;
    private final Path dir;
    private final Path jar;
    private final URLClassLoader modLoader;
    private final MinecraftServer server;
    private final Map<Class<?>, ClassNode> accessors = new LinkedHashMap<>();
    private Class<?> listenerClass = ServerGamePacketListenerImpl.class;
    private final Loader loader;
    private boolean stopped;
    private int port = 50000;

    public StandInServer(String loaderName, String version, Path jar, Path dir, PrintStream out) throws Exception {
        this.out = out;
        this.version = version;
        this.dir = dir;
        this.jar = jar;
        this.modLoader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader());
        this.server = new MinecraftServer(version, out) {
            @Override public void playerLeft(ServerPlayer player) {
                out.println(player.getName().getString() + " left");
                loader.left(player);
            }
        };
        Thread.currentThread().setContextClassLoader(modLoader);
        loader = switch (loaderName) {
            case "neoforge" -> startNeoForge();
            case "forge" -> startForge();
            case "fabric" -> startFabric();
            default -> throw new IllegalArgumentException("Unknown loader " + loaderName);
        };
        if (!accessors.isEmpty()) listenerClass = listenerWithAccessors();
        loader.started();
        out.println("Server started: " + loaderName + " " + version);
    }

    /** NeoForge: game version and config dir, the mixin configs named in neoforge.mods.toml, the @Mod class, then NeoForge's events. */
    private Loader startNeoForge() throws Exception {
        net.neoforged.fml.loading.FMLLoader.setVersionInfo(new net.neoforged.fml.loading.FMLLoader.VersionInfo(version));
        FMLPaths.CONFIGDIR.set(dir.resolve("config"));
        // The configs are found with a regular expression on the raw text, so only a config key
        // written directly after its [[mixins]] header is seen; NeoForge parses the TOML, where
        // other keys or another order are allowed.
        Matcher configs = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(text("META-INF/neoforge.mods.toml"));
        while (configs.find()) applyMixins(configs.group(1));
        // Each @Mod class is built with its no-argument constructor only, where NeoForge can also
        // pass the mod's event bus, container or dist to a constructor that takes them.
        construct("Lnet/neoforged/fml/common/Mod;");
        // NeoForge for game 1.20.1 still had Forge's package names, so its events are Forge's.
        if (version.equals("1.20.1")) {
            ForgeHost.prepare(version, dir.resolve("config"));
            return new ForgeHost(server, version);
        }
        IEventBus bus = NeoForge.EVENT_BUS;
        return new Loader() {
            public void started() {
                PermissionAPI.initialize(bus.post(new PermissionGatherEvent.Nodes()).getNodes());
                bus.post(new ServerStartingEvent(server));
                // RegisterCommandsEvent is posted here after ServerStartingEvent; in NeoForge it
                // comes first, when the server's command set is built while resources load.
                bus.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            }
            public void joined(ServerPlayer player) { bus.post(new PlayerEvent.PlayerLoggedInEvent(player)); }
            public void left(ServerPlayer player) { bus.post(new PlayerEvent.PlayerLoggedOutEvent(player)); }
            public void respawned(ServerPlayer old, ServerPlayer player) {
                bus.post(new PlayerEvent.Clone(player, old, true));
                bus.post(new PlayerEvent.PlayerRespawnEvent(player, false));
            }
            public Component chat(ServerPlayer player, String text) {
                ServerChatEvent event = bus.post(new ServerChatEvent(player, text, Component.literal(text)));
                return event.isCanceled() ? null : event.getMessage();
            }
            public void grant(UUID player, String node) { PermissionAPI.grant(player, node); }
            // Both the phased TickEvent and ServerTickEvent's Pre and Post are posted each tick,
            // so listeners written for either API are called, where a NeoForge build has only one
            // of the two.
            public void tick() {
                bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
                bus.post(new ServerTickEvent.Pre(server));
                bus.post(new ServerTickEvent.Post(server));
                bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            }
            public void stopping() { bus.post(new ServerStoppingEvent(server)); }
        };
    }

    /** Forge: game version and config dir, the mixin configs named in the manifest's MixinConfigs, the @Mod class, then ForgeHost posts Forge's events. */
    private Loader startForge() throws Exception {
        ForgeHost.prepare(version, dir.resolve("config"));
        String configs;
        try (InputStream in = modLoader.findResource("META-INF/MANIFEST.MF").openStream()) { configs = new java.util.jar.Manifest(in).getMainAttributes().getValue("MixinConfigs"); }
        for (String config : configs == null ? new String[0] : configs.split(",")) applyMixins(config.trim());
        construct("Lnet/minecraftforge/fml/common/Mod;");
        return new ForgeHost(server, version);
    }

    /** Fabric: the mixin configs named in fabric.mod.json, then FabricHost runs the server entrypoint. */
    private Loader startFabric() throws Exception {
        JSONObject mod = new JSONObject(text("fabric.mod.json"));
        for (Object config : mod.optJSONArray("mixins", new JSONArray())) applyMixins(config instanceof JSONObject o ? o.getString("config") : (String) config);
        return new FabricHost(server, mod, dir.resolve("config"), modLoader, out);
    }

    /** Asks the config's plugin which mixins apply and loads them; they are not woven. Accessors of the game listener are implemented by listenerWithAccessors. */
    private void applyMixins(String configName) throws Exception {
        JSONObject config = new JSONObject(text(configName));
        String pkg = config.getString("package");
        IMixinConfigPlugin plugin = config.has("plugin") ? (IMixinConfigPlugin) modLoader.loadClass(config.getString("plugin")).getConstructor().newInstance() : null;
        List<String> names = new ArrayList<>();
        for (String key : List.of("mixins", "server")) if (config.has(key)) config.getJSONArray(key).forEach(name -> names.add((String) name));
        // Of the plugin's methods only onLoad, getRefMapperConfig, getMixins and shouldApplyMixin
        // are called; Mixin also calls acceptTargets, preApply and postApply.
        if (plugin != null) {
            plugin.onLoad(pkg);
            plugin.getRefMapperConfig();
            if (plugin.getMixins() != null) names.addAll(plugin.getMixins());
        }
        for (String name : names) {
            String mixin = pkg + "." + name;
            ClassNode node = classNode(mixin);
            for (String target : targets(node)) {
                if (plugin != null && !plugin.shouldApplyMixin(target, mixin)) continue;
                out.println("Mixin " + mixin + " -> " + target);
                Class<?> type = Class.forName(mixin, false, modLoader);
                boolean accessor = node.methods.stream().anyMatch(m -> annotation(m.invisibleAnnotations, m.visibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;") != null);
                if (type.isInterface() && accessor && Class.forName(target, false, modLoader).isAssignableFrom(ServerGamePacketListenerImpl.class)) accessors.put(type, node);
            }
        }
    }

    private static List<String> targets(ClassNode node) {
        List<String> targets = new ArrayList<>();
        AnnotationNode mixin = annotation(node.invisibleAnnotations, node.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        for (int i = 0; mixin != null && mixin.values != null && i < mixin.values.size(); i += 2) {
            for (Object target : (List<?>) mixin.values.get(i + 1)) targets.add(target instanceof Type type ? type.getClassName() : (String) target);
        }
        return targets;
    }

    private static AnnotationNode annotation(List<AnnotationNode> invisible, List<AnnotationNode> visible, String desc) {
        for (List<AnnotationNode> list : List.of(invisible == null ? List.<AnnotationNode>of() : invisible, visible == null ? List.<AnnotationNode>of() : visible)) {
            for (AnnotationNode annotation : list) if (annotation.desc.equals(desc)) return annotation;
        }
        return null;
    }

    /** Constructs every class of the jar carrying the given annotation, with its no-argument constructor. */
    private void construct(String annotationDesc) throws Exception {
        try (JarFile file = new JarFile(jar.toFile())) {
            for (JarEntry entry : file.stream().toList()) {
                if (!entry.getName().endsWith(".class")) continue;
                ClassNode node = new ClassNode();
                try (InputStream in = file.getInputStream(entry)) { new ClassReader(in).accept(node, ClassReader.SKIP_CODE); }
                if (annotation(node.invisibleAnnotations, node.visibleAnnotations, annotationDesc) == null) continue;
                out.println("Constructing " + node.name.replace('/', '.'));
                Class.forName(node.name.replace('/', '.'), true, modLoader).getConstructor().newInstance();
            }
        }
    }

    /** A subclass of the game listener that implements the accessor interfaces, each accessor returning its named field. */
    private Class<?> listenerWithAccessors() throws Exception {
        String name = "standin/GameListenerWithAccessors", superName = Type.getInternalName(ServerGamePacketListenerImpl.class);
        String init = Type.getConstructorDescriptor(ServerGamePacketListenerImpl.class.getConstructor(MinecraftServer.class, Connection.class, ServerPlayer.class));
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, superName, accessors.keySet().stream().map(Type::getInternalName).toArray(String[]::new));
        MethodVisitor code = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", init, null, null);
        for (int slot = 0; slot < 4; slot++) code.visitVarInsn(Opcodes.ALOAD, slot);
        code.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", init, false);
        code.visitInsn(Opcodes.RETURN);
        code.visitMaxs(0, 0);
        for (ClassNode node : accessors.values()) {
            for (MethodNode method : node.methods) {
                AnnotationNode accessor = annotation(method.invisibleAnnotations, method.visibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
                if (accessor == null) continue;
                // An accessor with no explicit field name, or one returning a primitive or void,
                // is refused here, where Mixin infers the field name from the method name and also
                // supports setters and primitive fields.
                if (accessor.values == null || Type.getReturnType(method.desc).getSort() != Type.OBJECT) throw new IllegalStateException("Unsupported accessor " + node.name + "." + method.name);
                code = writer.visitMethod(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
                code.visitVarInsn(Opcodes.ALOAD, 0);
                code.visitLdcInsn(accessor.values.get(accessor.values.indexOf("value") + 1));
                code.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(StandInServer.class), "field", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
                code.visitTypeInsn(Opcodes.CHECKCAST, Type.getReturnType(method.desc).getInternalName());
                code.visitInsn(Opcodes.ARETURN);
                code.visitMaxs(0, 0);
            }
        }
        byte[] bytes = writer.toByteArray();
        return new ClassLoader(modLoader) {
            Class<?> define() { return defineClass(null, bytes, 0, bytes.length); }
        }.define();
    }

    /** Reads a field by name, declared on the object's class or a superclass; what generated accessors call. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private ClassNode classNode(String className) throws IOException {
        ClassNode node = new ClassNode();
        URL url = modLoader.findResource(className.replace('.', '/') + ".class");
        if (url == null) throw new IllegalStateException("Mixin class not found: " + className);
        try (InputStream in = url.openStream()) { new ClassReader(in).accept(node, ClassReader.SKIP_CODE); }
        return node;
    }

    private String text(String resource) throws IOException {
        URL url = modLoader.findResource(resource);
        if (url == null) throw new IllegalStateException("Missing " + resource + " in " + jar);
        try (InputStream in = url.openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** Runs one console line; see the README for the syntax. */
    public void line(String line) {
        String[] words = line.trim().split(" ", 3);
        String rest = line.trim().contains(" ") ? line.trim().substring(words[0].length() + 1) : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                case "console" -> loader.command(server, null, rest);
                case "op" -> server.getPlayerList().op(uuid(words[1]), 4);
                case "grant" -> loader.grant(uuid(words[1]), words[2]);
                case "tick" -> {
                    for (int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; n > 0; n--) { server.runTasks(); loader.tick(); }
                }
                case "respawn" -> {
                    ServerPlayer old = online(words[1]);
                    loader.respawned(old, loader.respawn(server, old));
                }
                case "quit" -> ((Connection) field(online(words[1]).connection, "connection")).disconnect(Component.literal("Disconnected"));
                case "stop" -> { loader.stopping(); stopped = true; out.println("Server stopped"); }
                default -> {
                    if (loader.line(words)) return;
                    ServerPlayer player = online(words[0]);
                    String said = rest.startsWith("say ") ? rest.substring(4) : null;
                    if (rest.startsWith("/")) loader.command(server, player, rest);
                    else if (said == null) out.println("Unknown line: " + line);
                    else {
                        Component message = loader.chat(player, said);
                        // The line goes out to every player as a system message of the form <name>
                        // text, where the game sends it as a player chat message.
                        if (message != null) for (ServerPlayer other : server.getPlayerList().getPlayers()) other.sendSystemMessage(Component.literal("<" + words[0] + "> " + message.getString()));
                    }
                }
            }
        } catch (Exception | LinkageError error) {
            out.println("Error: " + error);
            error.printStackTrace();
        }
    }

    private void join(String name, String ip) throws Exception {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalStateException(name + " is already online");
        // "local": the in-memory channel address of an integrated (singleplayer or LAN) server's host.
        SocketAddress address = ip.equals("local") ? new SocketAddress() { public String toString() { return "local:" + name; } }
                : new InetSocketAddress(InetAddress.getByName(ip), port++);
        ServerPlayer player = loader.newPlayer(server, uuid(name), name, address);
        if (player == null) {
            player = new ServerPlayer(server, uuid(name), name);
            listenerClass.getConstructor(MinecraftServer.class, Connection.class, ServerPlayer.class).newInstance(server, new Connection(address), player);
        }
        server.getPlayerList().placeNewPlayer(player);
        out.println(name + " joined from " + ip);
        loader.joined(player);
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** The current player object of that name, or null. */
    public ServerPlayer player(String name) { return server.getPlayerList().getPlayerByName(name); }

    public ClassLoader modLoader() { return modLoader; }

    public boolean stopped() { return stopped; }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: java -jar standin-server.jar <loader> <game-version> <mod.jar> [server-dir]");
            System.exit(2);
        }
        StandInServer server = null;
        try {
            server = new StandInServer(args[0], args[1], Path.of(args[2]), Path.of(args.length > 3 ? args[3] : "."), System.out);
        } catch (Exception | LinkageError error) {
            Throwable cause = error;
            while (cause.getCause() != null) cause = cause.getCause();
            System.out.println("Start refused: " + cause.getMessage());
            error.printStackTrace();
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) server.line(line);
        if (!server.stopped) server.line("stop");
        System.exit(0);
    }
}
