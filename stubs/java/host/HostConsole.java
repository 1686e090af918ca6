// Stand-in for the host (Minecraft with NeoForge): loads the mods, runs an integrated server with one
// player and the client in this process, and reads typed lines from standard input.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class HostConsole {
    public static final String PLAYER_NAME = "Player";
    public static final UUID PLAYER_UUID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
    /** The mods of the other jars, loaded before those of this jar's neoforge.mods.toml. */
    private static final String[] DEPENDENCY_MODS = {"com.kelco.kamenridercraft.KamenRiderCraftCore", "mobchampions.MobChampions"};
    private static final Map<String, Integer> KEYS = Map.of("left.shift", 340, "right.shift", 344, "left.control", 341,
            "right.control", 345, "space", 32, "escape", 256);

    private final Path gameDir;
    private final List<ModContainer> mods = new ArrayList<>();
    private final Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final KeyMapping keyAttack = new KeyMapping("key.attack", -100, "key.categories.gameplay");
    private final KeyMapping keyUse = new KeyMapping("key.use", -99, "key.categories.gameplay");
    private MinecraftServer server;
    private ServerPlayer player;
    private LocalPlayer clientPlayer;
    private boolean deathSeen;

    private HostConsole(Path gameDir) { this.gameDir = gameDir.toAbsolutePath(); }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--dir")) dir = Path.of(args[i + 1]);
        HostConsole host = start(dir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            if (line.trim().equals("quit")) break;
            host.run(line.trim());
        }
        host.quit();
        System.exit(0);
    }

    /** Loads the mods, starts the server and logs the player in. */
    public static HostConsole start(Path gameDir) {
        HostConsole host = new HostConsole(gameDir);
        host.loadMods();
        host.startServer();
        return host;
    }

    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }
    public Path gameDir() { return gameDir; }
    public List<KeyMapping> keyMappings() { return keyMappings; }
    public Map<ResourceLocation, LayeredDraw.Layer> guiLayers() { return guiLayers; }

    // ---------------------------------------------------------------- loading

    private void loadMods() {
        FMLPaths.setGameDir(gameDir);
        // The distribution is fixed to CLIENT, so mods always run as in single player with the
        // integrated server in this process; a dedicated-server launch would give
        // DEDICATED_SERVER.
        FMLEnvironment.dist = Dist.CLIENT;
        for (Class<?> c : new Class<?>[]{Items.class, EntityType.class, net.minecraft.world.effect.MobEffects.class,
                net.minecraft.world.entity.ai.attributes.Attributes.class, net.minecraft.core.particles.ParticleTypes.class,
                net.minecraft.sounds.SoundEvents.class, net.minecraft.world.damagesource.DamageTypes.class}) {
            init(c);
        }
        List<String> classes = new ArrayList<>();
        // as NeoForge does: only the dependency mods that are installed (on the class path)
        for (String dep : DEPENDENCY_MODS) if (HostConsole.class.getClassLoader().getResource(dep.replace('.', '/') + ".class") != null) classes.add(dep);
        classes.addAll(modClassesOfThisJar());
        for (String name : classes) construct(name);
        for (Map.Entry<ResourceKey<?>, Registry<?>> e : BuiltInRegistries.REGISTRY.entrySet()) {
            @SuppressWarnings("unchecked")
            ResourceKey<? extends Registry<?>> key = (ResourceKey<? extends Registry<?>>) e.getKey();
            postToMods(new RegisterEvent(key, e.getValue()));
        }
        postToMods(new RegisterPayloadHandlersEvent());
        postToMods(new EntityAttributeModificationEvent());
        List<Runnable> work = new ArrayList<>();
        postToMods(new FMLCommonSetupEvent(work));
        work.forEach(Runnable::run);
        postToMods(new RegisterKeyMappingsEvent(keyMappings));
        postToMods(new RegisterGuiLayersEvent(guiLayers));
        work.clear();
        postToMods(new FMLClientSetupEvent(work));
        work.forEach(Runnable::run);
    }

    private static void init(Class<?> c) {
        try {
            Class.forName(c.getName(), true, c.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As NeoForge does: the mod ids of neoforge.mods.toml, each matched to its @Mod class in the same jar. */
    private static List<String> modClassesOfThisJar() {
        try {
            URL toml = HostConsole.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
            if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
            List<String> ids = new ArrayList<>();
            try (InputStream in = toml.openStream()) {
                String section = "";
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    if (line.trim().startsWith("[")) section = line.trim();
                    Matcher m = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(line);
                    if (section.equals("[[mods]]") && m.find()) ids.add(m.group(1));
                }
            }
            Path root = Path.of(toml.toURI()).getParent().getParent();
            Map<String, String> byId = new LinkedHashMap<>();
            try (var files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    if (!new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                    String name = root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
                    Mod mod = Class.forName(name, false, HostConsole.class.getClassLoader()).getAnnotation(Mod.class);
                    if (mod != null) byId.put(mod.value(), name);
                }
            }
            List<String> out = new ArrayList<>();
            for (String id : ids) {
                if (!byId.containsKey(id)) throw new IllegalStateException("No @Mod class for mod id " + id);
                out.add(byId.get(id));
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mods of this jar", e);
        }
    }

    private void construct(String className) {
        try {
            Class<?> c = Class.forName(className);
            ModContainer container = new ModContainer(c.getAnnotation(Mod.class).value());
            ModLoadingContext.get().setActiveContainer(container);
            Constructor<?> ctor = c.getConstructors()[0];
            Object[] args = new Object[ctor.getParameterCount()];
            Class<?>[] types = ctor.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                // Any parameter other than IEventBus or ModContainer is handed the Dist; NeoForge
                // refuses a mod constructor parameter type it does not support.
                args[i] = types[i] == IEventBus.class ? container.getEventBus() : types[i] == ModContainer.class ? container : FMLEnvironment.dist;
            }
            ctor.newInstance(args);
            mods.add(container);
            ModList.get().add(container);
            ModLoadingContext.get().setActiveContainer(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + className, e.getCause() != null ? e.getCause() : e);
        }
    }

    private void postToMods(Event event) {
        for (ModContainer m : mods) m.getEventBus().post(event);
    }

    // ---------------------------------------------------------------- server and player

    /** Opens the world: commands registered, ServerStartingEvent, then the player logs in. */
    public void startServer() {
        server = new MinecraftServer(gameDir.resolve("world"));
        Commands commands = server.getCommands();
        // Only /gamemode survival and creative are built in; vanilla also has adventure and
        // spectator and registers its full command set.
        commands.getDispatcher().register(Commands.literal("gamemode")
                .then(Commands.literal("survival").executes(ctx -> setGameMode(ctx.getSource(), GameType.SURVIVAL)))
                .then(Commands.literal("creative").executes(ctx -> setGameMode(ctx.getSource(), GameType.CREATIVE))));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        // Only ServerStartingEvent is posted; NeoForge also posts ServerAboutToStartEvent before
        // it and ServerStartedEvent once the server is running.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        login();
    }

    private static int setGameMode(CommandSourceStack source, GameType mode) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        source.getPlayerOrException().setGameMode(mode);
        source.getPlayerOrException().sendSystemMessage(Component.literal("Set own game mode to " + mode.name().toLowerCase(Locale.ROOT)));
        return 1;
    }

    private Path playerData() { return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("playerdata").resolve(PLAYER_UUID + ".dat"); }

    public void login() {
        ServerLevel level = server.overworld();
        player = new ServerPlayer(server, level, PLAYER_NAME, PLAYER_UUID);
        player.setPos(0.5, 64, 0.5);
        loadPlayer();
        server.getPlayerList().getPlayers().add(player);
        level.addFreshEntity(player);
        ClientLevel clientLevel = new ClientLevel(level);
        clientPlayer = new LocalPlayer(clientLevel, PLAYER_NAME, PLAYER_UUID);
        clientPlayer.setId(player.getId());
        clientLevel.addPlayer(clientPlayer);
        Minecraft.getInstance().connect(server, clientLevel, clientPlayer);
        syncClient();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        System.out.println("[login] " + PLAYER_NAME + " joined the world");
    }

    public void logout() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayer();
        server.getPlayerList().getPlayers().remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        if (Minecraft.getInstance().screen != null) Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().connect(null, null, null);
        clientPlayer = null;
        System.out.println("[logout] " + PLAYER_NAME + " left the world");
    }

    /** Closes the world: ServerStoppingEvent, the player's data saved, the level unloaded. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        logout();
        // Only the overworld's LevelEvent.Unload is posted and no ServerStoppedEvent follows; a
        // NeoForge server unloads each of its levels, Nether and End included, then posts
        // ServerStoppedEvent.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(server.overworld()));
    }

    public void quit() {
        stopServer();
        System.out.println("[quit] bye");
    }

    private void savePlayer() {
        // Only inventory slots, the selected slot and the game mode are kept; vanilla player data
        // also stores position, health, effects, attributes and NeoForge attachments, so these are
        // not restored on relog here.
        CompoundTag tag = new CompoundTag();
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (!inv.getItem(i).isEmpty()) tag.put("slot" + i, inv.getItem(i).save(player.registryAccess()));
        }
        tag.putInt("selected", inv.selected);
        tag.putString("gameMode", player.gameMode().name());
        try {
            Files.createDirectories(playerData().getParent());
            try (FileOutputStream out = new FileOutputStream(playerData().toFile())) {
                NbtIo.writeCompressed(tag, out);
            }
        } catch (IOException e) {
            System.out.println("[error] cannot save player data: " + e);
        }
    }

    private void loadPlayer() {
        if (!Files.exists(playerData())) return;
        try (FileInputStream in = new FileInputStream(playerData().toFile())) {
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            Inventory inv = player.getInventory();
            inv.selected = tag.getInt("selected");
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (tag.contains("slot" + i)) inv.setItem(i, ItemStack.parse(player.registryAccess(), tag.get("slot" + i)).orElse(ItemStack.EMPTY));
            }
            player.setGameMode(GameType.valueOf(tag.getString("gameMode")));
        } catch (IOException | IllegalArgumentException e) {
            System.out.println("[error] cannot read player data: " + e);
        }
    }

    /** What the network carries to the client each tick: the player's own state, copied. */
    private void syncClient() {
        if (clientPlayer == null) return;
        clientPlayer.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        clientPlayer.setHealth(player.getHealth());
        clientPlayer.tickCount = player.tickCount;
        clientPlayer.setGameModeView(player.gameMode());
        Inventory from = player.getInventory();
        Inventory to = clientPlayer.getInventory();
        to.selected = from.selected;
        for (int i = 0; i < from.items.size(); i++) to.items.set(i, from.items.get(i).copy());
        for (int i = 0; i < from.armor.size(); i++) to.armor.set(i, from.armor.get(i).copy());
        to.offhand.set(0, from.offhand.get(0).copy());
        clientPlayer.getActiveEffectsMap().clear();
        clientPlayer.getActiveEffectsMap().putAll(player.getActiveEffectsMap());
        // Every attachment is copied to the client on each call; in NeoForge the client gets
        // attachment data only when it is synced to it.
        clientPlayer.attachmentsView().clear();
        clientPlayer.attachmentsView().putAll(player.attachmentsView());
        clientPlayer.detectEquipmentUpdates();
    }

    /** A dead player: the client sees the death, the world goes on 20 ticks, then the player respawns at the world spawn. */
    private void checkDeath() {
        if (player == null || !player.isDeadOrDying()) {
            deathSeen = false;
            return;
        }
        if (deathSeen) return;
        deathSeen = true;
        System.out.println("[death] " + PLAYER_NAME + " died");
        if (clientPlayer != null) NeoForge.EVENT_BUS.post(new LivingDeathEvent(clientPlayer, clientPlayer.damageSources().generic()));
        // the death screen's respawn button comes after 20 ticks, in which the dead player still ticks
        for (int i = 0; i < 20; i++) server.tickServer();
        // Respawns with no click and always at 0.5 64 0.5; Minecraft waits for the death screen's
        // Respawn button and uses the player's respawn point, else the world spawn.
        player.respawn(0.5, 64, 0.5);
        syncClient();
        System.out.println("[respawn] " + PLAYER_NAME + " at 0.5 64.0 0.5");
    }

    // ---------------------------------------------------------------- the game loop

    public void tick() {
        // Server and client tick in turn on one thread here; in Minecraft the integrated server
        // ticks on its own thread, so their order is not fixed.
        server.tickServer();
        checkDeath();
        syncClient();
        // Pre and Post fire back to back; Minecraft runs its client tick, with input, screen and
        // level updates, between them.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // ---------------------------------------------------------------- typed lines

    /** Runs one typed line; what the game shows is printed. */
    public void run(String line) {
        try {
            dispatch(line.trim());
        } catch (RuntimeException e) {
            System.out.println("[error] " + line + ": " + e);
        }
        checkDeath();
        syncClient();
    }

    private void dispatch(String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player), line.substring(1));
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "give" -> {
                ItemStack stack = new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                System.out.println("[give] " + stack);
                player.getInventory().add(stack);
            }
            case "wear" -> player.setItemSlot(EquipmentSlot.valueOf(a[1].toUpperCase(Locale.ROOT)), stack(a[2]));
            case "hold" -> player.setItemInHand(a.length > 2 && a[2].equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, stack(a[1]));
            case "use" -> use(InteractionHand.MAIN_HAND);
            case "spawn" -> spawn(a[1], a.length > 2 ? Double.parseDouble(a[2]) : 3.0);
            case "target" -> ((Mob) entity(a[1])).setTarget(player);
            case "attack" -> player.attack(entity(a[1]));
            case "hurt" -> player.hurt(source(a.length > 2 ? entity(a[2]) : null), Float.parseFloat(a[1]));
            case "kill" -> kill(a.length > 1 ? entity(a[1]) : player);
            case "effect" -> effect(a);
            case "key" -> key(a[1], a[2]);
            case "mouse" -> mouse(a[1], a[2]);
            case "scroll" -> scroll(Double.parseDouble(a[1]));
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
            }
            case "hud" -> hud();
            case "screen" -> openConfigScreen(a[1]);
            case "click" -> Minecraft.getInstance().screen.widgets().get(Integer.parseInt(a[1])).onPress();
            case "loot" -> loot(Path.of(a[1]), a.length > 2 && a[2].equals("noorigin"));
            case "tp" -> player.teleportTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "state" -> state();
            case "entities" -> entities();
            case "relog" -> {
                logout();
                login();
            }
            default -> System.out.println("[error] unknown line: " + line);
        }
    }

    private static Item item(String id) {
        ResourceLocation loc = ResourceLocation.parse(id);
        if (!id.contains(":") && !BuiltInRegistries.ITEM.containsKey(loc)) loc = ResourceLocation.fromNamespaceAndPath("kamenridercraft", id);
        if (!BuiltInRegistries.ITEM.containsKey(loc)) throw new IllegalArgumentException("unknown item " + id);
        return BuiltInRegistries.ITEM.get(loc);
    }

    private static ItemStack stack(String id) { return id.equals("empty") ? ItemStack.EMPTY : new ItemStack(item(id)); }

    private Entity entity(String id) {
        Entity e = server.overworld().getEntity(Integer.parseInt(id));
        if (e == null) throw new IllegalArgumentException("no entity #" + id);
        return e;
    }

    /** Right-click with the item: PlayerInteractEvent.RightClickItem, then the item's own use unless cancelled. */
    private void use(InteractionHand hand) {
        // No spectator or cooldown check comes first; Minecraft's useItem returns before the event
        // for a spectator or for an item on cooldown.
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        ItemStack held = player.getItemInHand(hand);
        InteractionResultHolder<ItemStack> result = held.use(player.level(), player, hand);
        // Creative mode does not restore the stack here; Minecraft's useItem puts back the
        // original count and damage of a creative player's stack after use.
        if (result.getObject() != held) player.setItemInHand(hand, result.getObject());
        else if (held.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
    }

    private void spawn(String typeId, double dist) {
        ResourceLocation loc = ResourceLocation.parse(typeId);
        if (!typeId.contains(":") && !BuiltInRegistries.ENTITY_TYPE.containsKey(loc)) loc = ResourceLocation.fromNamespaceAndPath("kamenridercraft", typeId);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(loc)) throw new IllegalArgumentException("unknown entity " + typeId);
        Entity e = BuiltInRegistries.ENTITY_TYPE.get(loc).create(server.overworld());
        Vec3 look = Vec3.directionFromRotation(0, player.getYRot());
        e.moveTo(player.getX() + look.x * dist, player.getY(), player.getZ() + look.z * dist, player.getYRot() + 180, 0);
        if (server.overworld().addFreshEntity(e)) {
            System.out.printf(Locale.ROOT, "[spawn] #%d %s at %.1f %.1f %.1f%n", e.getId(), loc, e.getX(), e.getY(), e.getZ());
        }
    }

    private DamageSource source(Entity attacker) {
        if (attacker instanceof Player p) return player.damageSources().playerAttack(p);
        if (attacker instanceof LivingEntity l) return player.damageSources().mobAttack(l);
        return player.damageSources().generic();
    }

    private void kill(Entity e) {
        if (e instanceof LivingEntity l) l.hurt(l.damageSources().genericKill(), Float.MAX_VALUE);
        else e.kill();
    }

    private void effect(String[] a) {
        ResourceLocation loc = ResourceLocation.parse(a[1]);
        var holder = BuiltInRegistries.MOB_EFFECT.getHolder(loc).orElseThrow(() -> new IllegalArgumentException("unknown effect " + a[1]));
        player.addEffect(new MobEffectInstance(holder, a.length > 2 ? Integer.parseInt(a[2]) : 600, a.length > 3 ? Integer.parseInt(a[3]) : 0));
    }

    private static int keyCode(String name) {
        if (KEYS.containsKey(name)) return KEYS.get(name);
        if (name.length() == 1) return Character.toUpperCase(name.charAt(0));
        throw new IllegalArgumentException("unknown key " + name);
    }

    private void key(String name, String action) {
        int code = keyCode(name);
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && !action.equals("up")) {
            if (code == 256) screen.onClose(); // an open screen takes the key: Escape closes it, the config screen has no other
            return;
        }
        if (!action.equals("up")) press(code, true);
        if (!action.equals("down")) press(code, false);
    }

    private static void press(int code, boolean down) {
        InputConstants.setKeyDown(code, down);
        // Only KeyMapping.set is called here; Minecraft's key handler also calls KeyMapping.click
        // on a press, which is what consumeClick counts.
        KeyMapping.set(code, down);
    }

    /** Mouse buttons: InputEvent.InteractionKeyMappingTriggered on a press; an uncancelled right press uses the item. */
    private void mouse(String button, String action) {
        boolean left = button.equals("left");
        KeyMapping mapping = left ? keyAttack : keyUse;
        if (!action.equals("up")) {
            press(mapping.getKey(), true);
            // Fired once per press and for the main hand only; Minecraft repeats use every four
            // ticks while the key is held and fires again for the off hand when the main hand does
            // nothing.
            InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(left ? 0 : 1, mapping, InteractionHand.MAIN_HAND);
            NeoForge.EVENT_BUS.post(event);
            // Uncancelled, a left press does nothing and a right press goes straight to the held
            // item; Minecraft first acts on the entity or block under the crosshair.
            if (!event.isCanceled() && !left) use(InteractionHand.MAIN_HAND);
        }
        if (!action.equals("down")) press(mapping.getKey(), false);
    }

    /** The mouse wheel: InputEvent.MouseScrollingEvent; uncancelled, it moves the hotbar selection. */
    private void scroll(double dy) {
        InputEvent.MouseScrollingEvent event = new InputEvent.MouseScrollingEvent(0, dy);
        NeoForge.EVENT_BUS.post(event);
        // Any non-zero dy moves exactly one slot; Minecraft sums scroll amounts and moves only
        // when the sum reaches a whole step.
        if (!event.isCanceled() && dy != 0) {
            Inventory inv = player.getInventory();
            inv.selected = Math.floorMod(inv.selected - (int) Math.signum(dy), 9);
            player.detectEquipmentUpdates();
        }
    }

    private void hud() {
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance().getWindow().getGuiScaledWidth(), Minecraft.getInstance().getWindow().getGuiScaledHeight());
        // Only mod-registered layers are drawn, once per hud line; Minecraft draws them among its
        // own layers every frame.
        for (LayeredDraw.Layer layer : guiLayers.values()) layer.render(graphics, DeltaTracker.ONE);
        System.out.println("[hud] done");
    }

    /** The mod list's config button: the mod's IConfigScreenFactory builds the screen over the mod list. */
    private void openConfigScreen(String what) {
        if (!what.equals("config")) throw new IllegalArgumentException("unknown screen " + what);
        ModContainer container = ModList.get().getModContainerById("generic_henshin").orElseThrow();
        Screen modList = new Screen(Component.literal("Mods")) {};
        Minecraft.getInstance().setScreen(modList);
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow(() -> new IllegalStateException("no config screen"));
        Minecraft.getInstance().setScreen(factory.createScreen(container, modList));
        List<?> widgets = Minecraft.getInstance().screen.widgets();
        for (int i = 0; i < widgets.size(); i++) System.out.println("[screen] " + i + ": " + widgets.get(i));
    }

    /** Applies the loot function(s) of a JSON file to one apple at the player's position (with no ORIGIN when asked). */
    private void loot(Path file, boolean noOrigin) {
        JsonElement root;
        try {
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
        JsonArray functions = root.isJsonArray() ? root.getAsJsonArray()
                : root.getAsJsonObject().has("functions") ? root.getAsJsonObject().getAsJsonArray("functions") : new JsonArray();
        if (root.isJsonObject() && root.getAsJsonObject().has("function")) functions.add(root);
        ItemStack stack = new ItemStack(Items.APPLE);
        LootContext context = new LootContext(server.overworld()).with(LootContextParams.THIS_ENTITY, player);
        if (!noOrigin) context.with(LootContextParams.ORIGIN, player.position());
        for (JsonElement f : functions) {
            JsonObject o = f.getAsJsonObject();
            ResourceLocation id = ResourceLocation.parse(o.get("function").getAsString());
            LootItemFunctionType<?> type = BuiltInRegistries.LOOT_FUNCTION_TYPE.get(id);
            if (type == null) throw new IllegalArgumentException("unknown loot function " + id);
            LootItemFunction function = type.codec().decode(JsonOps.INSTANCE, o).getOrThrow();
            stack = function.apply(stack, context);
        }
        System.out.println("[loot] result: " + stack);
    }

    private void state() {
        System.out.printf(Locale.ROOT, "[state] health %.1f/%.1f, game mode %s, selected slot %d%n", player.getHealth(), player.getMaxHealth(),
                player.gameMode().name().toLowerCase(Locale.ROOT), player.getInventory().selected);
        BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.fromNamespaceAndPath("kamenridercraft", "ability_meter")).ifPresent(meter -> {
            var inst = player.getAttribute(meter);
            if (inst != null) System.out.printf(Locale.ROOT, "[state] ability meter %.1f%n", inst.getValue());
        });
        for (MobEffectInstance e : player.getActiveEffects()) System.out.println("[state] effect " + e);
        for (Item it : BuiltInRegistries.ITEM) if (player.getCooldowns().isOnCooldown(it))
            System.out.printf(Locale.ROOT, "[state] cooldown %s %.0f%%%n", BuiltInRegistries.ITEM.getKey(it), 100 * player.getCooldowns().getCooldownPercent(it, 0));
        for (EquipmentSlot slot : EquipmentSlot.values()) System.out.println("[state] " + slot.name().toLowerCase(Locale.ROOT) + ": " + player.getItemBySlot(slot));
        Inventory inv = player.getInventory();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (!inv.getItem(i).isEmpty()) System.out.println("[state] slot " + i + ": " + inv.getItem(i));
    }

    private void entities() {
        for (Entity e : server.overworld().getAllEntities()) {
            StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "[entity] #%d %s at %.1f %.1f %.1f", e.getId(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getX(), e.getY(), e.getZ()));
            if (e instanceof net.minecraft.world.entity.item.ItemEntity item) sb.append(' ').append(item.getItem());
            if (e instanceof LivingEntity l) {
                sb.append(String.format(Locale.ROOT, " health %.1f/%.1f", l.getHealth(), l.getMaxHealth()));
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    if (!l.getItemBySlot(slot).isEmpty()) sb.append(' ').append(slot.name().toLowerCase(Locale.ROOT)).append('=').append(BuiltInRegistries.ITEM.getKey(l.getItemBySlot(slot).getItem()));
                }
                for (MobEffectInstance eff : l.getActiveEffects()) sb.append(" effect=").append(eff);
            }
            System.out.println(sb);
        }
    }
}
