/*
 * Gives the rest of the mod reflective access to the optional KRC mod: belt and form-change item
 * checks, form slot reads and writes, ability entry points, the ability meter attribute,
 * attachment data and a few mob effects. It also reads and writes custom-data tags for summoned
 * weapons and belts. ensureInit runs init once under a class lock. init resolves classes, method
 * handles, fields and effect holders into static fields, and wraps each lookup in safe so that one
 * missing member leaves only that field null. Each reflective accessor goes through ensureInit and
 * falls back to false, null, -1, 0 or 1 instead of throwing. Belt armour items and base-form ids
 * are cached per Item in concurrent maps.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Kamen Rider Craft compatibility helper with lazy, fault-tolerant reflection.
 *
 * <p>Strategy:
 * <ul>
 *   <li>The mod loads fine whether or not KRC is present.</li>
 *   <li>All KRC access is funneled through this class.</li>
 *   <li>Every reflective call is wrapped so that a failure degrades to a safe default
 *       (usually {@code false} or {@code null}) instead of throwing.</li>
 * </ul>
 */
public final class KrcCompat {

    /**
     * Only static members are used, and the private constructor stops anyone from creating an
     * instance.
     */
    private KrcCompat() {}

    // =========================================================================
    // Quick detection (no caching, exception-safe)
    // =========================================================================

    /**
     * Quick, exception-safe KRC detection by class name.
     * Does NOT lazy-init anything. Safe to call from any thread at any time.
     */
    public static boolean quickCheck() {
        try {
            // The one-argument Class.forName also initializes the class when it is found. Any
            // Throwable, including linkage errors, counts as absent. Nothing is stored, so each
            // call repeats the lookup.
            Class.forName("com.kelco.kamenridercraft.KamenRiderCraftCore");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // =========================================================================
    // Lazy initializer (thread-safe double-check)
    // =========================================================================

    private static volatile boolean initialized = false;
    /**
     * initOk is written before the volatile write of initialized inside the lock. A thread that
     * reads initialized as true therefore also sees the final initOk.
     */
    private static volatile boolean initOk = false;
    /**
     * Holds the simple class name and message of the Throwable that stopped init. It stays empty
     * after a successful init, and diagnose shows it only when it is not empty.
     */
    private static String initError = "";

    /**
     * Ensure KRC reflection is initialized. Returns whether KRC is available.
     * Safe to call from any thread, multiple times.
     */
    public static boolean ensureInit() {
        // Double-checked locking. The unlocked read skips the monitor after the first finished
        // attempt, and the second read inside the lock stops two threads from both running init.
        if (!initialized) {
            synchronized (KrcCompat.class) {
                if (!initialized) {
                    try {
                        // init throws mainly when one of the two item classes cannot be loaded.
                        // Every later lookup is wrapped in safe, so a failure there is logged at
                        // debug level and never reaches this catch.
                        init();
                        initOk = true;
                    } catch (Throwable t) {
                        initError = t.getClass().getSimpleName() + ": " + t.getMessage();
                        GenericHenshinMod.LOGGER.warn("KRC compat init failed: {}", initError);
                    }
                    // Set even after a failure, so a failed init is never retried and every later
                    // call returns false at once.
                    initialized = true;
                }
            }
        }
        return initOk;
    }

    /**
     * Fills the static holders in a fixed order. The two item classes come first because later
     * lookups use them as declaring or parameter types. Methods, fields, ability entry points,
     * attachment suppliers, attribute fields and effect holders follow.
     */
    private static void init() throws ClassNotFoundException {
        // Both class loads sit outside safe, so a missing class throws out of init and ensureInit
        // reports KRC as unavailable.
        riderDriverClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderDriverItem");
        riderFormChangeClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem");

        // A lookup from this class can unreflect only members it may access. The methods below
        // come from getMethod, which finds public methods only.
        MethodHandles.Lookup lookup = MethodHandles.lookup();

        // The wrappers later invoke these handles with exactly the arguments they are given. A
        // type or arity mismatch throws WrongMethodTypeException at invoke time, and each wrapper
        // catches it and returns its fallback value.
        safe(() -> getFormItemHandle = lookup.unreflect(riderDriverClass.getMethod("getFormItem", ItemStack.class, int.class)));
        safe(() -> setFormItemHandle = lookup.unreflect(riderDriverClass.getMethod("setFormItem", ItemStack.class, Item.class, int.class)));
        safe(() -> setUpdateFormHandle = lookup.unreflect(riderDriverClass.getMethod("setUpdateForm", ItemStack.class)));
        safe(() -> resetFormItemHandle = lookup.unreflect(riderDriverClass.getMethod("resetFormItem", ItemStack.class)));
        safe(() -> isCompatibleHandle = lookup.unreflect(riderFormChangeClass.getMethod("isCompatible", riderDriverClass)));

        // getField finds public fields, including inherited ones. readItemField and
        // computeBeltBaseFormIds read them from each belt item instance.
        safe(() -> helmetField = riderDriverClass.getField("helmet"));
        safe(() -> chestplateField = riderDriverClass.getField("chestplate"));
        safe(() -> leggingsField = riderDriverClass.getField("leggings"));
        safe(() -> baseFormItemField = riderDriverClass.getField("baseFormItem"));
        safe(() -> armorFormItemField = riderDriverClass.getField("armorFormItem"));
        // getDeclaredField with setAccessible allows a non-public field, but the field must be
        // declared on the driver class itself; an inherited one is not found.
        safe(() -> { extraBaseFormItemField = riderDriverClass.getDeclaredField("extraBaseFormItem"); extraBaseFormItemField.setAccessible(true); });
        safe(() -> numBaseFormItemsField = riderDriverClass.getField("numBaseFormItems"));
        safe(() -> riderNameField = riderDriverClass.getField("riderName"));

        // The slot field may also be non-public. getFormSlot reads it as an int from a form-change
        // item.
        safe(() -> { formSlotField = riderFormChangeClass.getDeclaredField("slot"); formSlotField.setAccessible(true); });

        // Ability entry points, each taking one LivingEntity. A missing class or method leaves
        // only that handle null, which diagnose then reports as false.
        safe(() -> genericRiderKickHandle = lookup.unreflect(
                Class.forName("com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks").getMethod("genericRiderKick", LivingEntity.class)));
        safe(() -> genericRiderPunchHandle = lookup.unreflect(
                Class.forName("com.kelco.kamenridercraft.abilities.punches.GenericRiderPunches").getMethod("genericRiderPunch", LivingEntity.class)));
        safe(() -> detectHitHandle = lookup.unreflect(
                Class.forName("com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection").getMethod("detectHit", LivingEntity.class)));
        safe(() -> calculateAbilityHandle = lookup.unreflect(
                Class.forName("com.kelco.kamenridercraft.abilities.AbilityUtil").getMethod("calculateAbility", LivingEntity.class, String.class)));

        // get(null) reads static fields once, at init time. The values are cast to Supplier and
        // later passed raw to getData and setData as attachment types.
        safe(() -> abilityTickSupplier = (Supplier<?>) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes").getField("ABILITY_TICK").get(null));
        safe(() -> abilityCooldownSupplier = (Supplier<?>) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes").getField("ABILITY_COOLDOWN").get(null));

        // Only the Field objects are kept for the meter attributes. Their holder values are read
        // again on every meter call.
        safe(() -> abilityMeterField = Class.forName("com.kelco.kamenridercraft.world.attribute.Attributes").getField("ABILITY_METER"));
        safe(() -> maxAbilityMeterField = Class.forName("com.kelco.kamenridercraft.world.attribute.Attributes").getField("MAX_ABILITY_METER"));

        // Effect lock detection holders / fields
        safe(() -> {
            // The Field and the Holder are set in one block. If get or the cast fails, the Field
            // is set but the effect holder stays null, and the effect helpers test only the
            // holder.
            formLockField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FORM_LOCK");
            formLockEffect = (Holder<MobEffect>) formLockField.get(null);
        });
        safe(() -> {
            formTimeoutField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FORM_TIMEOUT");
            formTimeoutEffect = (Holder<MobEffect>) formTimeoutField.get(null);
        });
        safe(() -> {
            flyingField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FLYING");
            flyingEffect = (Holder<MobEffect>) flyingField.get(null);
        });
        safe(() -> {
            glideField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("GLIDE");
            glideEffect = (Holder<MobEffect>) glideField.get(null);
        });
    }

    // -- Field Holders --
    private static Class<?> riderDriverClass;
    private static Class<?> riderFormChangeClass;

    /**
     * These holders are not volatile. They are written inside the lock before the volatile write
     * of initialized, and readers reach them only after ensureInit, which makes the writes
     * visible. A failed lookup leaves the holder null. Callers either test for null or let their
     * try block catch the resulting exception.
     */
    private static MethodHandle getFormItemHandle;
    private static MethodHandle setFormItemHandle;
    private static MethodHandle setUpdateFormHandle;
    private static MethodHandle resetFormItemHandle;
    private static MethodHandle isCompatibleHandle;

    /**
     * readItemField reads these as Item values. diagnose reports beltFields as true only when the
     * first three all resolved.
     */
    private static Field helmetField;
    private static Field chestplateField;
    private static Field leggingsField;
    private static Field baseFormItemField;
    private static Field armorFormItemField;
    private static Field extraBaseFormItemField;
    private static Field numBaseFormItemsField;
    private static Field riderNameField;

    /**
     * Read as an int through getInt, so the slot value must be a primitive int field for
     * getFormSlot to succeed.
     */
    private static Field formSlotField;

    // Ability methods
    private static MethodHandle genericRiderKickHandle;
    private static MethodHandle genericRiderPunchHandle;
    private static MethodHandle detectHitHandle;
    private static MethodHandle calculateAbilityHandle;

    // Attachment suppliers
    private static Supplier<?> abilityTickSupplier;
    private static Supplier<?> abilityCooldownSupplier;

    // Attributes
    private static Field abilityMeterField;
    private static Field maxAbilityMeterField;

    // Effect lock detection
    private static Field formLockField;
    private static Field formTimeoutField;
    /**
     * Resolved effect holders that removeFormLock and isFormLockOrTimeout compare against. A null
     * holder means its check is skipped.
     */
    private static Holder<MobEffect> formLockEffect;
    private static Holder<MobEffect> formTimeoutEffect;

    // Special effects (flying/glide)
    private static Field flyingField;
    private static Field glideField;
    private static Holder<MobEffect> flyingEffect;
    private static Holder<MobEffect> glideEffect;

    /**
     * Runs one lookup and swallows any Throwable, logging only at debug level, so one missing
     * member never stops the rest of init.
     */
    private static void safe(ReflectiveAction action) {
        try {
            action.run();
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("KRC compat partial failure: {}", t.toString());
        }
    }

    // =========================================================================
    // Belt detection
    // =========================================================================

    public static boolean isBelt(Item item) {
        // Returns false for a null item or when KRC is unavailable. Otherwise it is a class
        // instance test, so subclasses of the driver class also count as belts.
        if (item == null || !ensureInit()) return false;
        return riderDriverClass.isInstance(item);
    }

    public static boolean isFormChangeItem(Item item) {
        if (item == null || !ensureInit()) return false;
        return riderFormChangeClass.isInstance(item);
    }

    /**
     * Transformed means a driver item in the feet slot plus the exact three armour items that belt
     * names, worn in the head, chest and legs slots. Any other feet item gives false.
     */
    public static boolean isTransformed(Player player) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (boots.isEmpty() || !isBelt(boots.getItem())) return false;
        Item helmet = getBeltHelmet(boots.getItem());
        Item chest = getBeltChestplate(boots.getItem());
        Item legs = getBeltLeggings(boots.getItem());
        // If the armour fields could not be read, all three values are null, so the player is
        // never reported as transformed.
        if (helmet == null || chest == null || legs == null) return false;
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        ItemStack body = player.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack leg = player.getItemBySlot(EquipmentSlot.LEGS);
        // Items are compared by identity. Stack count and components are ignored.
        return !head.isEmpty() && head.getItem() == helmet
            && !body.isEmpty() && body.getItem() == chest
            && !leg.isEmpty() && leg.getItem() == legs;
    }

    @Nullable
    public static Item getBeltHelmet(Item belt) {
        // beltArmor returns the array in the order helmet, chestplate, leggings, at indexes 0, 1
        // and 2.
        return beltArmor(belt)[0];
    }

    @Nullable
    public static Item getBeltChestplate(Item belt) {
        return beltArmor(belt)[1];
    }

    @Nullable
    public static Item getBeltLeggings(Item belt) {
        return beltArmor(belt)[2];
    }

    /**
     * Keyed by Item. Items are registry singletons, so there is one entry per belt type. No shown
     * code removes entries.
     */
    private static final java.util.Map<Item, Item[]> BELT_ARMOR_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<Item, List<String>> BELT_BASE_FORM_IDS_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private static Item[] beltArmor(Item belt) {
        // A null belt gets a fresh all-null array that is not cached, because ConcurrentHashMap
        // rejects null keys.
        if (belt == null) return new Item[] { null, null, null };
        Item[] cached = BELT_ARMOR_CACHE.get(belt);
        if (cached != null) return cached;
        // Computed without a lock. Two threads may both build an array for the same belt, and the
        // later put wins. Both arrays are read from the same fields.
        Item[] armor = new Item[] {
            readItemField(belt, helmetField),
            readItemField(belt, chestplateField),
            readItemField(belt, leggingsField)
        };
        // The array is stored even when some entries are null. Later calls return this same array
        // instance, so callers must not write into it.
        BELT_ARMOR_CACHE.put(belt, armor);
        return armor;
    }

    @Nullable
    private static Item readItemField(Item belt, @Nullable Field field) {
        // field.get(belt) reads an instance field. A value that is not an Item, or any reflective
        // failure, becomes null.
        if (!ensureInit() || field == null || belt == null) return null;
        try {
            Object value = field.get(belt);
            return value instanceof Item item ? item : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // =========================================================================
    // Form item manipulation
    // =========================================================================

    @Nullable
    public static Item getFormItem(ItemStack belt, int formSlot) {
        // Returns null before invoking when the stack is null or empty or the handle is missing.
        // The result is cast to Item, so a non-Item result throws ClassCastException, which is
        // caught and gives null.
        if (!ensureInit() || getFormItemHandle == null || belt == null || belt.isEmpty()) return null;
        try {
            return (Item) getFormItemHandle.invoke(belt, formSlot);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * belt and formItem are passed through without null checks. Any exception from the call is
     * logged at warn level and reported as false.
     */
    public static boolean setFormItem(ItemStack belt, Item formItem, int formSlot) {
        if (!ensureInit() || setFormItemHandle == null) return false;
        try {
            setFormItemHandle.invoke(belt, formItem, formSlot);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("setFormItem failed: {}", t.toString());
            return false;
        }
    }

    /**
     * True means only that the call finished without throwing. Failures are silently turned into
     * false.
     */
    public static boolean setUpdateForm(ItemStack belt) {
        if (!ensureInit() || setUpdateFormHandle == null) return false;
        try {
            setUpdateFormHandle.invoke(belt);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 1 is the fallback slot when KRC is unavailable, the field is missing or the item is null.
     * getInt also throws when the item is not a form-change item, and that falls back to 1 as
     * well.
     */
    public static int getFormSlot(Item item) {
        if (!ensureInit() || formSlotField == null || item == null) return 1;
        try {
            return formSlotField.getInt(item);
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Turns the item in the given slot into its registry id string, in namespace:path form.
     * Returns null when getFormItem gives null.
     */
    @Nullable
    public static String getFormItemId(ItemStack belt, int formSlot) {
        Item item = getFormItem(belt, formSlot);
        if (item == null) return null;
        net.minecraft.resources.ResourceLocation loc = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        return loc == null ? null : loc.toString();
    }

    public static boolean isCompatibleForm(Item belt, Item formItem) {
        // Boolean.TRUE.equals maps a null or non-Boolean result to false. Exceptions also give
        // false.
        if (!ensureInit() || isCompatibleHandle == null || belt == null || formItem == null) return false;
        try {
            return Boolean.TRUE.equals(isCompatibleHandle.invoke(belt, formItem));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Collects registry ids of the base form item, then the armour form item, then each Item in
     * the extra list, in that order and without duplicates. Non-Item values are skipped.
     */
    public static java.util.List<String> computeBeltBaseFormIds(Item belt) {
        java.util.List<String> result = new java.util.ArrayList<>();
        if (!ensureInit() || belt == null) return result;
        // One try covers all three reads. An exception part way through, such as a null Field from
        // a failed lookup, keeps the ids gathered so far. For example, a resolved baseFormItem
        // with a null armorFormItemField returns one id.
        try {
            Object baseItem = baseFormItemField.get(belt);
            if (baseItem instanceof Item base) {
                addItemId(result, base);
            }
            Object armorFormItem = armorFormItemField.get(belt);
            if (armorFormItem instanceof Item armorForm) {
                addItemId(result, armorForm);
            }
            Object extras = extraBaseFormItemField.get(belt);
            if (extras instanceof java.util.List<?> list) {
                for (Object extra : list) {
                    if (extra instanceof Item extraForm) {
                        addItemId(result, extraForm);
                    }
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("getBeltBaseFormIds failed: {}", t.toString());
        }
        return result;
    }

    private static void addItemId(java.util.List<String> result, Item item) {
        net.minecraft.resources.ResourceLocation loc = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        if (loc != null) {
            String id = loc.toString();
            // List.contains keeps ids unique while preserving the order they were first added. A
            // base form equal to the armour form therefore gives a single entry.
            if (!result.contains(id)) result.add(id);
        }
    }

    /**
     * Returns the rider name stored on a KRC belt item.
     * Returns null if unavailable.
     */
    @Nullable
    public static String getRiderName(Item belt) {
        // A null riderNameField throws NullPointerException inside the try and so returns null. A
        // non-String value fails the cast and also returns null.
        if (!ensureInit() || belt == null) return null;
        try {
            return (String) riderNameField.get(belt);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // =========================================================================
    // Ability touchpoints
    // =========================================================================

    /**
     * Trigger a KRC ability by skill name.
     */
    public static boolean triggerAbility(LivingEntity player, String skillName) {
        // Returns true whenever the handle ran without throwing; it says nothing about what the
        // call did. The entity and skill name are passed through unchecked.
        if (!ensureInit() || calculateAbilityHandle == null) return false;
        try {
            calculateAbilityHandle.invoke(player, skillName);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Invoke KRC's generic rider kick handler for the entity.
     */
    public static boolean tickKick(LivingEntity player) {
        // Same pattern as triggerAbility. Returns true when the handle ran without throwing, and
        // false when the handle is missing or throws.
        if (!ensureInit() || genericRiderKickHandle == null) return false;
        try {
            genericRiderKickHandle.invoke(player);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Invoke KRC's generic rider punch handler for the entity.
     */
    public static boolean tickPunch(LivingEntity player) {
        // Same pattern as tickKick, using the punch handle.
        if (!ensureInit() || genericRiderPunchHandle == null) return false;
        try {
            genericRiderPunchHandle.invoke(player);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Run KRC ability hit detection for the given entity.
     */
    public static boolean tickHitDetection(LivingEntity player) {
        // Same pattern as tickKick, using the hit detection handle.
        if (!ensureInit() || detectHitHandle == null) return false;
        try {
            detectHitHandle.invoke(player);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // =========================================================================
    // Ability Meter
    // =========================================================================

    /**
     * Returns the current KRC ability meter value.
     * Returns -1 if not available / KRC not loaded.
     */
    public static double getAbilityMeter(LivingEntity player) {
        // The attribute holder is read from the static field on each call. getAttribute returning
        // null gives -1, the same value as missing KRC.
        if (!ensureInit() || abilityMeterField == null) return -1;
        try {
            @SuppressWarnings("unchecked")
            Holder<Attribute> attribute = (Holder<Attribute>) abilityMeterField.get(null);
            AttributeInstance instance = player.getAttribute(attribute);
            return instance == null ? -1 : instance.getValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Returns the maximum ability meter value. Returns -1 if not available.
     */
    public static double getMaxAbilityMeter(LivingEntity player) {
        // Same lookup as getAbilityMeter but on MAX_ABILITY_METER, returning -1 on every failure.
        if (!ensureInit() || maxAbilityMeterField == null) return -1;
        try {
            @SuppressWarnings("unchecked")
            Holder<Attribute> attribute = (Holder<Attribute>) maxAbilityMeterField.get(null);
            AttributeInstance instance = player.getAttribute(attribute);
            return instance == null ? -1 : instance.getValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    @Nullable
    public static Holder<Attribute> getAbilityMeterAttribute() {
        // Exposes the raw holder so ensureAbilityMeter can find or create the instance itself. The
        // cast is unchecked, so a wrong field type only shows up where the holder is used.
        if (!ensureInit() || abilityMeterField == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Holder<Attribute> attribute = (Holder<Attribute>) abilityMeterField.get(null);
            return attribute;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns KRC's FLYING effect holder, or null if unavailable.
     */
    @Nullable
    public static Holder<MobEffect> getFlyingEffect() {
        // The holder was read once in init. Returns null when init failed or the FLYING field
        // could not be read.
        return ensureInit() ? flyingEffect : null;
    }

    /**
     * Returns KRC's GLIDE effect holder, or null if unavailable.
     */
    @Nullable
    public static Holder<MobEffect> getGlideEffect() {
        return ensureInit() ? glideEffect : null;
    }

    /**
     * True if the given effect instance is KRC's FLYING effect.
     */
    public static boolean isFlyingEffect(@Nullable MobEffectInstance effect) {
        // The order of the checks matters. ensureInit runs first so the holder fields are set, and
        // both null checks come before MobEffectInstance.is.
        return ensureInit() && effect != null && flyingEffect != null && effect.is(flyingEffect);
    }

    /**
     * True if the given effect instance is KRC's GLIDE effect.
     */
    public static boolean isGlideEffect(@Nullable MobEffectInstance effect) {
        return ensureInit() && effect != null && glideEffect != null && effect.is(glideEffect);
    }

    /**
     * Ensures the entity has an ABILITY_METER attribute instance.
     * Raises the base value to 300 if it is lower.
     */
    public static boolean ensureAbilityMeter(LivingEntity player) {
        // Returns false when KRC or the attribute is unavailable or the entity is null. Otherwise
        // it makes sure an instance exists and that its base is at least 300.
        Holder<Attribute> attr = getAbilityMeterAttribute();
        if (attr == null || player == null) return false;
        try {
            AttributeInstance instance = player.getAttribute(attr);
            // This path relies on AttributeMap having a private field named attributes at runtime.
            // If it does not, NoSuchFieldException is caught and logged, and false is returned.
            if (instance == null) {
                // No instance exists; register one directly in the attribute map via reflection.
                java.lang.reflect.Field mapField = net.minecraft.world.entity.ai.attributes.AttributeMap.class
                        .getDeclaredField("attributes");
                mapField.setAccessible(true);
                @SuppressWarnings("unchecked")
                java.util.Map<Holder<Attribute>, AttributeInstance> map =
                        (java.util.Map<Holder<Attribute>, AttributeInstance>) mapField.get(player.getAttributes());
                // Checks the map itself before creating an instance, so an existing entry is
                // reused rather than replaced.
                instance = map.get(attr);
                if (instance == null) {
                    // The callback given to the new instance does nothing, so later changes to it
                    // are not reported back to the attribute map.
                    instance = new AttributeInstance(attr, inst -> {});
                    map.put(attr, instance);
                }
            }
            // Only raises the value. For example, a base of 120 becomes 300, while a base of 450
            // stays 450.
            if (instance.getBaseValue() < 300.0) {
                instance.setBaseValue(300.0);
            }
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("ensureAbilityMeter failed: {}", t.toString());
            return false;
        }
    }

    // =========================================================================
    // Attachments / State
    // =========================================================================

    public static int getAbilityTick(LivingEntity player) {
        // Reads the ABILITY_TICK attachment through readIntAttachment, which returns 0 on every
        // failure.
        return readIntAttachment(player, abilityTickSupplier);
    }

    public static int getAbilityCooldown(LivingEntity player) {
        return readIntAttachment(player, abilityCooldownSupplier);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean setAbilityCooldown(LivingEntity player, int value) {
        // The raw Supplier cast bypasses the generic check, so the attachment's value type is not
        // verified here. Any exception setData throws becomes false.
        if (!ensureInit() || player == null || abilityCooldownSupplier == null) return false;
        try {
            player.setData((Supplier) abilityCooldownSupplier, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Remove KRC FORM_LOCK / FORM_TIMEOUT effects if present.
     * Returns true if either effect holder is available.
     */
    public static boolean removeFormLock(LivingEntity player) {
        // Each resolved holder is removed whether or not the entity has that effect. For example,
        // with FORM_LOCK resolved and FORM_TIMEOUT missing, this removes only the lock and returns
        // true even if the entity had no lock.
        if (!ensureInit() || player == null) return false;
        boolean removed = false;
        if (formLockEffect != null) {
            player.removeEffect(formLockEffect);
            removed = true;
        }
        if (formTimeoutEffect != null) {
            player.removeEffect(formTimeoutEffect);
            removed = true;
        }
        return removed;
    }

    /**
     * Detect if a mob effect instance is FORM_LOCK or FORM_TIMEOUT.
     */
    public static boolean isFormLockOrTimeout(@Nullable MobEffectInstance effect) {
        // Tests FORM_LOCK first, then FORM_TIMEOUT. A missing holder simply skips its test.
        if (!ensureInit() || effect == null) return false;
        if (formLockEffect != null && effect.is(formLockEffect)) return true;
        if (formTimeoutEffect != null && effect.is(formTimeoutEffect)) return true;
        return false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int readIntAttachment(LivingEntity player, @Nullable Supplier<?> supplier) {
        // player is not null-checked. A null entity throws inside getData and so returns 0, the
        // same as a missing supplier, a non-Integer value or any other failure.
        if (!ensureInit() || supplier == null) return 0;
        try {
            Object obj = player.getData((Supplier) supplier);
            return obj instanceof Integer i ? i : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Diagnostic: returns a human-readable summary of KRC reflection availability.
     */
    public static String diagnose() {
        // When KRC is unavailable, the stored init error is appended in parentheses if there is
        // one, for example "KRC not detected. (ClassNotFoundException: ...)".
        if (!ensureInit()) {
            return "KRC not detected. " + (initError.isEmpty() ? "" : "(" + initError + ")");
        }
        StringBuilder sb = new StringBuilder();
        // Each flag is true when that member resolved, for example "KRC OK. driver=true
        // formItem=true kick=false ...". beltFields is true only when all three armour fields
        // resolved.
        sb.append("KRC OK. ");
        sb.append("driver=").append(riderDriverClass != null);
        sb.append(" formItem=").append(riderFormChangeClass != null);
        sb.append(" kick=").append(genericRiderKickHandle != null);
        sb.append(" punch=").append(genericRiderPunchHandle != null);
        sb.append(" hit=").append(detectHitHandle != null);
        sb.append(" ability=").append(calculateAbilityHandle != null);
        sb.append(" tickAttach=").append(abilityTickSupplier != null);
        sb.append(" cdAttach=").append(abilityCooldownSupplier != null);
        sb.append(" meter=").append(abilityMeterField != null);
        sb.append(" beltFields=").append(helmetField != null && chestplateField != null && leggingsField != null);
        sb.append(" riderNameField=").append(riderNameField != null);
        return sb.toString();
    }

    // =========================================================================
    // Data component helpers for KRC Summoned Weapons
    // =========================================================================

    private static final String GH_SUMMONED_WEAPON_KEY = "GH_Summoned_Weapon";
    /**
     * Keys in the stack's CUSTOM_DATA tag. The used flag stores the string "used", not a boolean.
     */
    private static final String GH_FORMID_KEY = "GH_Form_Id";
    private static final String GH_OPUSED_KEY = "GH_OneTime_Used_Flag_v1";
    private static final String GH_BELT_SERIAL_KEY = "GH_Belt_Serial";

    /**
     * 判断ItemStack是否为召唤武器（统一判断口径）
     *
     * @param stack ItemStack（可为空）
     * @return 是否为召唤武器
     */
    public static boolean isSummonedWeapon(ItemStack stack) {
        // Requires a CUSTOM_DATA component with the summoned key set to true. getBoolean gives
        // false for a missing key, so unmarked stacks are not summoned weapons.
        if (stack == null || stack.isEmpty()) return false;
        net.minecraft.world.item.component.CustomData cd = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        // getUnsafe exposes the component's tag without copying, so these readers only read from
        // it and never write to it.
        CompoundTag tag = cd.getUnsafe();
        return tag != null && tag.getBoolean(GH_SUMMONED_WEAPON_KEY);
    }

    /** Convenience: mark stack as summoned weapon. */
    public static void markSummoned(ItemStack stack) {
        // Writes only the flag; no form id or serial.
        markSummoned(stack, null, null);
    }

    /** Marks summoned weapon with Form_Id only. */
    public static void markSummoned(ItemStack stack, String formId) {
        markSummoned(stack, formId, null);
    }

    /**
     * Marks as summoned weapon with Form_Id and Belt_Serial.
     * Writes the flag and any non-empty ids in one component update.
     */
    public static void markSummoned(ItemStack stack, String formId, String beltSerial) {
        // Copies any existing custom data so other keys survive, then sets a new component. A null
        // or empty id leaves an earlier value in place: marking with a form id and a null serial
        // keeps any serial already on the stack.
        if (stack == null || stack.isEmpty()) return;
        net.minecraft.world.item.component.CustomData cd = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        // copyTag gives a separate mutable tag, so editing it does not touch the tag held by the
        // current component.
        CompoundTag tag = cd != null ? cd.copyTag() : new CompoundTag();
        tag.putBoolean(GH_SUMMONED_WEAPON_KEY, true);
        if (formId != null && !formId.isEmpty()) {
            tag.putString(GH_FORMID_KEY, formId);
        }
        if (beltSerial != null && !beltSerial.isEmpty()) {
            tag.putString(GH_BELT_SERIAL_KEY, beltSerial);
        }
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
            net.minecraft.world.item.component.CustomData.of(tag));
    }

    /**
     * Read Form_Id from a summoned weapon ItemStack.
     * @return Form_Id or null if not present.
     */
    public static String getSummonedFormId(ItemStack stack) {
        // getString returns an empty string for a missing key, and that is mapped to null here.
        if (stack == null || stack.isEmpty()) return null;
        net.minecraft.world.item.component.CustomData cd = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        CompoundTag tag = cd.getUnsafe();
        String id = tag == null ? null : tag.getString(GH_FORMID_KEY);
        return id == null || id.isEmpty() ? null : id;
    }

    /**
     * Read Belt_Serial from a summoned weapon ItemStack.
     */
    public static String getSummonedBeltSerial(ItemStack stack) {
        // Same read as getSummonedFormId, using the belt serial key.
        if (stack == null || stack.isEmpty()) return null;
        net.minecraft.world.item.component.CustomData cd = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        CompoundTag tag = cd.getUnsafe();
        String serial = tag == null ? null : tag.getString(GH_BELT_SERIAL_KEY);
        return serial == null || serial.isEmpty() ? null : serial;
    }

    /**
     * Checks if a belt stack is marked as used.
     */
    public static boolean isBeltUsed(ItemStack stack) {
        // Only the exact string "used" counts. Any other value under the key, or no key at all,
        // means not used.
        if (stack == null || stack.isEmpty()) return false;
        net.minecraft.world.item.component.CustomData cd = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        CompoundTag tag = cd.getUnsafe();
        return tag != null && "used".equals(tag.getString(GH_OPUSED_KEY));
    }

    /**
     * Marks a belt stack as used.
     */
    public static void markBeltUsed(ItemStack stack) {
        // Keeps other custom data and sets the key to "used". Marking twice leaves the same tag.
        if (stack == null || stack.isEmpty()) return;
        net.minecraft.world.item.component.CustomData cd = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        CompoundTag tag = cd != null ? cd.copyTag() : new CompoundTag();
        tag.putString(GH_OPUSED_KEY, "used");
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
            net.minecraft.world.item.component.CustomData.of(tag));
    }

    /**
     * Ensures a belt has a Belt_Serial, generating one if needed.
     * @return The Belt_Serial (existing or newly generated).
     */
    public static String ensureBeltSerial(ItemStack stack) {
        // A null or empty stack returns null and writes nothing.
        if (stack == null || stack.isEmpty()) return null;
        net.minecraft.world.item.component.CustomData cd = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd != null) {
            CompoundTag tag = cd.getUnsafe();
            if (tag != null) {
                String existing = tag.getString(GH_BELT_SERIAL_KEY);
                if (existing != null && !existing.isEmpty()) {
                    return existing;
                }
            }
        }
        // A random UUID string becomes the serial. Once stored, later calls return it unchanged,
        // so the serial stays stable for this stack.
        String serial = UUID.randomUUID().toString();
        // The custom data is copied only on this path. A stack with no custom data gets a new tag
        // that holds just the serial.
        CompoundTag tag = cd != null ? cd.copyTag() : new CompoundTag();
        tag.putString(GH_BELT_SERIAL_KEY, serial);
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
            net.minecraft.world.item.component.CustomData.of(tag));
        return serial;
    }

    @SuppressWarnings("unchecked")
    public static java.util.List<String> getBeltBaseFormIds(Item belt) {
        // A null belt returns an empty list that is never cached. A cache hit returns a fresh
        // copy, so editing it does not change the cache.
        if (belt == null) return new java.util.ArrayList<>();
        java.util.List<String> cached = BELT_BASE_FORM_IDS_CACHE.get(belt);
        if (cached != null) return new java.util.ArrayList<>(cached);
        // computeBeltBaseFormIds never returns null, so the first result is always stored,
        // including an empty list when the reflection reads failed.
        java.util.List<String> computed = computeBeltBaseFormIds(belt);
        if (computed != null) {
            BELT_BASE_FORM_IDS_CACHE.put(belt, computed);
        }
        return computed;
    }

    /**
     * Like Runnable but allowed to throw any Throwable, so the lambdas passed to safe can call
     * reflection methods that declare checked exceptions.
     */
    @FunctionalInterface
    private interface ReflectiveAction {
        void run() throws Throwable;
    }
}
