/*
 * Works out which punch and kick abilities the form on a worn belt provides, and reads or triggers
 * them, reaching every form-item class only by name through reflection. Lazily run init methods
 * load classes and method or field handles into static fields. The public entry points run the
 * inits they need first and in order, because later inits and the private helpers read handles set
 * by earlier ones. readAbilitiesForPlayer collects form ids from the feet slot, maps each to a
 * form item through the item registry and reads its slot abilities, using hardcoded kicks as a
 * fallback. Reflection failures are swallowed and surface as null, false or the unchanged generic
 * id.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FormAbilityHelper {

    /**
     * Handles for the form change item class and its two slot getters; initRfci fills them, and a
     * non-null rfciClass is its already-loaded check.
     */
    private static Class<?> rfciClass;
    private static Method getSlotOneAbilityMethod;
    private static Method getSlotTwoAbilityMethod;
    private static Class<?> riderCardItemClass;
    private static java.lang.reflect.Field summonFormField;
    private static java.lang.reflect.Field summonBeltField;
    private static java.lang.reflect.Field beltBaseFormItemField;
    private static Class<?> wizardRingItemClass;
    private static java.lang.reflect.Field wizardSpecialField;
    private static Class<?> wRiderKicksClass;
    private static Method jokerMemoryKickMethod;
    private static Class<?> wizardRiderKicksClass;
    private static Method flameWizardKickMethod;

    /**
     * Vanilla handles for reading the feet slot and for looking items up in the built-in item
     * registry, filled by initMinecraft; equipmentSlotFeet holds the FEET enum constant passed to
     * getItemBySlot.
     */
    private static Class<?> livingEntityClass;
    private static Method getItemBySlotMethod;
    private static Object equipmentSlotFeet;
    private static Class<?> builtInRegistriesClass;
    private static Object itemRegistry;
    private static Method registryGetMethod;
    private static Method resourceLocationParseMethod;
    private static Class<?> itemStackClass;
    private static Method itemStackIsEmptyMethod;
    private static Method itemStackGetItemMethod;
    private static Method itemStackGetUUIDMethod;

    /**
     * Handles into this mod's KrcCompat and HenshinConfig, filled by initGHCompat, which reads
     * itemStackClass from initMinecraft for two of its signatures.
     */
    private static Class<?> krcCompatClass;
    private static Method ensureBeltSerialMethod;
    private static Method isBeltMethod;
    private static Method isFormChangeItemMethod;
    private static Method getBeltBaseFormIdsMethod;
    private static Method getRiderNameMethod;
    private static Method getFormItemIdMethod;

    private static Class<?> henshinConfigClass;
    private static Method henshinLastFormMethod;

    /**
     * Client-side handles, loaded only when a client entry point asks for them.
     */
    private static Class<?> clientGameEventsClass;
    private static java.lang.reflect.Field switchCurrentFormIdField;

    private static Class<?> clientAbilityUtilClass;
    private static Method returnAbilityIconMethod;

    private static Class<?> minecraftClass;
    private static Method minecraftGetInstanceMethod;
    private static java.lang.reflect.Field minecraftPlayerField;

    /**
     * Icons keyed by ability name; entries are only ever added, so a failed lookup stays cached as
     * NULL_MARKER.
     */
    private static final Map<String, Object> ICON_CACHE = new ConcurrentHashMap<>();
    // Cached in place of a missing icon, since the map cannot hold null.
    private static final Object NULL_MARKER = new Object();

    private FormAbilityHelper() {
    }

    /**
     * Synchronized so that concurrent first calls load the handles once; later calls return true
     * straight away without another lookup.
     */
    private static synchronized boolean initRfci() {
        if (rfciClass != null) return true;
        try {
            rfciClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem");
            getSlotOneAbilityMethod = rfciClass.getMethod("getSlotOneAbility");
            getSlotTwoAbilityMethod = rfciClass.getMethod("getSlotTwoAbility");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The two rider card fields are private and opened with setAccessible, while baseFormItem is
     * read as a public field of the driver class.
     */
    private static synchronized boolean initRiderCardItem() {
        if (riderCardItemClass != null) return true;
        try {
            riderCardItemClass = Class.forName("com.kelco.kamenridercraft.item.heisei_phase_1.decade.RiderCardItem");
            summonFormField = riderCardItemClass.getDeclaredField("summonForm");
            summonFormField.setAccessible(true);
            summonBeltField = riderCardItemClass.getDeclaredField("summonBelt");
            summonBeltField.setAccessible(true);
            Class<?> driverClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderDriverItem");
            beltBaseFormItemField = driverClass.getField("baseFormItem");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static synchronized boolean initWizardRingItem() {
        if (wizardRingItemClass != null) return true;
        try {
            wizardRingItemClass = Class.forName("com.kelco.kamenridercraft.item.heisei_phase_2.wizard.WizardRingItem");
            wizardSpecialField = wizardRingItemClass.getField("SPECIAL");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Both kick methods are static and take a LivingEntity; if either class or method is missing,
     * the whole init returns false.
     */
    private static boolean initDirectKicks() {
        if (wRiderKicksClass != null) return true;
        try {
            wRiderKicksClass = Class.forName("com.kelco.kamenridercraft.abilities.kicks.WRiderKicks");
            jokerMemoryKickMethod = wRiderKicksClass.getMethod("jokerMemoryKick",
                    Class.forName("net.minecraft.world.entity.LivingEntity"));

            wizardRiderKicksClass = Class.forName("com.kelco.kamenridercraft.abilities.kicks.WizardRiderKicks");
            flameWizardKickMethod = wizardRiderKicksClass.getMethod("flameWizardKick",
                    Class.forName("net.minecraft.world.entity.LivingEntity"));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Only the two special ids below are handled; any other id, a failed init or an exception
     * thrown by the kick returns false.
     */
    public static boolean directTriggerSpecial(Object livingEntity, String specialValue) {
        if (livingEntity == null || specialValue == null) return false;
        try {
            if ("joker_memory_kick".equals(specialValue) && initDirectKicks()) {
                jokerMemoryKickMethod.invoke(null, livingEntity);
                return true;
            }
            if ("wizard_kick_flame".equals(specialValue) && initDirectKicks()) {
                flameWizardKickMethod.invoke(null, livingEntity);
                return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * registryGetMethod is looked up on the registry object's runtime class and takes a
     * ResourceLocation, which is later built from an id string by parse.
     */
    private static synchronized boolean initMinecraft() {
        if (livingEntityClass != null) return true;
        try {
            livingEntityClass = Class.forName("net.minecraft.world.entity.LivingEntity");
            getItemBySlotMethod = livingEntityClass.getMethod("getItemBySlot",
                    Class.forName("net.minecraft.world.entity.EquipmentSlot"));
            equipmentSlotFeet = Class.forName("net.minecraft.world.entity.EquipmentSlot").getField("FEET").get(null);
            itemStackClass = Class.forName("net.minecraft.world.item.ItemStack");
            itemStackIsEmptyMethod = itemStackClass.getMethod("isEmpty");
            itemStackGetItemMethod = itemStackClass.getMethod("getItem");
            builtInRegistriesClass = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
            itemRegistry = builtInRegistriesClass.getField("ITEM").get(null);
            Class<?> rlClass = Class.forName("net.minecraft.resources.ResourceLocation");
            resourceLocationParseMethod = rlClass.getMethod("parse", String.class);
            registryGetMethod = itemRegistry.getClass().getMethod("get", rlClass);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Must run after initMinecraft, since itemStackClass has to be set for the ensureBeltSerial
     * and getFormItemId lookups.
     */
    private static synchronized boolean initGHCompat() {
        if (krcCompatClass != null) return true;
        try {
            krcCompatClass = Class.forName("com.example.generichenshin.compat.KrcCompat");
            ensureBeltSerialMethod = krcCompatClass.getMethod("ensureBeltSerial", itemStackClass);
            Class<?> itemClass = Class.forName("net.minecraft.world.item.Item");
            isBeltMethod = krcCompatClass.getMethod("isBelt", itemClass);
            isFormChangeItemMethod = krcCompatClass.getMethod("isFormChangeItem", itemClass);
            getBeltBaseFormIdsMethod = krcCompatClass.getMethod("getBeltBaseFormIds", itemClass);
            getRiderNameMethod = krcCompatClass.getMethod("getRiderName", itemClass);
            getFormItemIdMethod = krcCompatClass.getMethod("getFormItemId", itemStackClass, int.class);

            henshinConfigClass = Class.forName("com.example.generichenshin.config.HenshinConfig");
            henshinLastFormMethod = henshinConfigClass.getMethod("lastForm", UUID.class, String.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * getClientAbility returns null unless this init succeeds.
     */
    private static boolean initClient() {
        if (clientGameEventsClass != null) return true;
        try {
            clientGameEventsClass = Class.forName("com.example.generichenshin.client.ClientGameEvents");
            switchCurrentFormIdField = clientGameEventsClass.getDeclaredField("switchCurrentFormId");
            switchCurrentFormIdField.setAccessible(true);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean initClientAbilityUtil() {
        if (clientAbilityUtilClass != null) return true;
        try {
            clientAbilityUtilClass = Class.forName("com.kelco.kamenridercraft.abilities.ClientAbilityUtil");
            returnAbilityIconMethod = clientAbilityUtilClass.getMethod("returnAbilityIcon", String.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Parses the id and looks it up in the item registry, keeping the item only if it is a form
     * change item, a wizard ring or a rider card. A null or empty id, a parse error or any other
     * kind of item gives null. Needs the handles from initMinecraft and initGHCompat.
     */
    private static Object getFormItemById(String formItemId) {
        if (formItemId == null || formItemId.isEmpty()) return null;
        try {
            Object rl = resourceLocationParseMethod.invoke(null, formItemId);
            Object item = registryGetMethod.invoke(itemRegistry, rl);
            if (item != null && (Boolean) isFormChangeItemMethod.invoke(null, item)) return item;
            if (item != null && initWizardRingItem() && wizardRingItemClass.isInstance(item)) return item;
            if (item != null && initRiderCardItem() && riderCardItemClass.isInstance(item)) return item;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * isSlotTwo selects the kick slot and false the punch slot, matching the {punch, kick} order
     * used by readAbilitiesForPlayer. Form change items answer from their slot getter, and an
     * empty string counts as absent.
     */
    private static String readAbilityFromFormItem(Object formItem, boolean isSlotTwo) {
        if (formItem == null) return null;
        try {
            Object fc = null;
            if (initRfci() && rfciClass.isInstance(formItem)) {
                String ability = (String) (isSlotTwo ? getSlotTwoAbilityMethod.invoke(formItem) : getSlotOneAbilityMethod.invoke(formItem));
                if (ability != null && !ability.isEmpty()) return ability;
            }
            if (initWizardRingItem() && wizardRingItemClass.isInstance(formItem)) {
                try {
                    Object specialValue = wizardSpecialField.get(formItem);
                    if (specialValue != null && !specialValue.toString().isEmpty()) {
                        // A wizard ring holds a single SPECIAL value, so it is sorted into a slot
                        // by substring. For example, a value containing Strike is returned
                        // unlowered for the kick slot, while one containing punch goes to the
                        // punch slot.
                        String sv = specialValue.toString().toLowerCase();
                        if (isSlotTwo && (sv.contains("kick") || sv.contains("strike"))) return specialValue.toString();
                        if (!isSlotTwo && sv.contains("punch")) return specialValue.toString();
                    }
                } catch (Throwable e) {
                }
            }
            // Rider cards: use the summoned form, else the summoned belt's base form.
            if (initRiderCardItem() && riderCardItemClass.isInstance(formItem)) {
                // The summoned form is resolved by recursing on it as a form item; a null result
                // falls through to the summoned belt's base form item.
                fc = summonFormField.get(formItem);
                if (fc != null) {
                    String ability = readAbilityFromFormItem(fc, isSlotTwo);
                    if (ability != null) return ability;
                }
                Object driver = summonBeltField.get(formItem);
                if (driver != null) {
                    fc = beltBaseFormItemField.get(driver);
                    if (fc != null) {
                        String ability = readAbilityFromFormItem(fc, isSlotTwo);
                        if (ability != null) return ability;
                    }
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    private static boolean initClientMinecraft() {
        if (minecraftClass != null) return true;
        try {
            minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            minecraftGetInstanceMethod = minecraftClass.getMethod("getInstance");
            minecraftPlayerField = minecraftClass.getField("player");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Reads Minecraft.getInstance().player, giving null when the client class cannot load or no
     * instance is present.
     */
    private static Object getClientPlayer() {
        if (!initClientMinecraft()) return null;
        try {
            Object mc = minecraftGetInstanceMethod.invoke(null);
            if (mc == null) return null;
            return minecraftPlayerField.get(mc);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A belt counts as Decade when the worn item's class name or its rider name contains decade,
     * ignoring case; an empty feet slot or any exception gives false.
     */
    private static boolean isDecadeBelt(Object player) {
        try {
            Object feetStack = getItemBySlotMethod.invoke(player, equipmentSlotFeet);
            if (feetStack != null && !(Boolean) itemStackIsEmptyMethod.invoke(feetStack)) {
                Object item = itemStackGetItemMethod.invoke(feetStack);
                String className = item.getClass().getName().toLowerCase();
                if (className.contains("decade")) return true;
                Object riderName = getRiderNameMethod.invoke(null, item);
                return riderName != null && riderName.toString().toLowerCase().contains("decade");
            }
        } catch (Throwable e) {
        }
        return false;
    }

    private static boolean isDecadeClient() {
        Object player = getClientPlayer();
        return player != null && isDecadeBelt(player);
    }

    /**
     * True when the client player's form has a punch ability, read through getClientAbility(2);
     * Decade belts always give false.
     */
    public static boolean shouldHidePunch() {
        if (isDecadeClient()) return false;
        return getClientAbility(2) != null;
    }

    public static boolean shouldHideKick() {
        if (isDecadeClient()) return false;
        return getClientAbility(1) != null;
    }

    /**
     * Picks the form id for the worn belt: the form HenshinConfig remembers for this player and
     * belt serial, otherwise the belt's first base form id. A non-belt, an empty slot, a null
     * serial or any exception gives null.
     */
    private static String resolveServerFormId(Object player) {
        try {
            Object stack = getItemBySlotMethod.invoke(player, equipmentSlotFeet);
            if (stack == null || (Boolean) itemStackIsEmptyMethod.invoke(stack)) return null;
            Object item = itemStackGetItemMethod.invoke(stack);
            if (!(Boolean) isBeltMethod.invoke(null, item)) return null;

            String serial = (String) ensureBeltSerialMethod.invoke(null, stack);
            if (serial == null) return null;
            UUID playerId = (UUID) livingEntityClass.getMethod("getUUID").invoke(player);

            String last = (String) henshinLastFormMethod.invoke(null, playerId, serial);
            if (last != null && !last.isEmpty()) return last;

            List<?> baseIds = (List<?>) getBeltBaseFormIdsMethod.invoke(null, item);
            return baseIds != null && !baseIds.isEmpty() ? baseIds.get(0).toString() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    private static String getRiderNameFromBelt(Object stack) {
        try {
            Object item = itemStackGetItemMethod.invoke(stack);
            Object name = getRiderNameMethod.invoke(null, item);
            return name != null ? name.toString() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Fills only the kick slot, and only while it is still null, so an ability read from a form
     * item wins. Example: cyclone_joker matches the first test and gets joker_memory_kick, and the
     * second test then sees a filled slot. flame_agito contains agito and no wizard, so it matches
     * neither test.
     */
    private static void applyHardcodedAbility(String formId, String[] abs) {
        if (formId == null) return;
        String fi = formId.toLowerCase();
        if ((fi.contains("cyclone") || fi.contains("joker") || fi.contains("w_card")
                || fi.contains("w_cyclone") || fi.contains("w_joker")) && abs[1] == null) {
            abs[1] = "joker_memory_kick";
        }
        if ((fi.contains("wizard") || (fi.contains("flame") && !fi.contains("agito")) || fi.contains("wizard_card")) && abs[1] == null) {
            abs[1] = "wizard_kick_flame";
        }
    }

    // Returns {punch ability, kick ability} for the belt the player is wearing.
    private static String[] readAbilitiesForPlayer(Object player) {
        // Both slots start as null and stay null for an empty feet slot, a non-belt or any
        // exception.
        String[] abilities = new String[]{null, null};
        try {
            Object feetStack = getItemBySlotMethod.invoke(player, equipmentSlotFeet);
            if (feetStack == null || (Boolean) itemStackIsEmptyMethod.invoke(feetStack)) return abilities;
            Object item = itemStackGetItemMethod.invoke(feetStack);
            if (!(Boolean) isBeltMethod.invoke(null, item)) return abilities;

            String riderName = getRiderNameFromBelt(feetStack);
            // A rider name containing w but not wizard, ignoring case, takes the multi-form path.
            boolean isWRider = riderName != null && riderName.toLowerCase().contains("w")
                    && !riderName.toLowerCase().contains("wizard");
            boolean isDecade = isDecadeBelt(player);

            if (isWRider || isDecade) {
                // These belts combine several form items, so every slot is checked.
                List<String> forms = new ArrayList<>();
                // Slot indices 0 to 7 are probed; a failure on one index skips only that index,
                // and a duplicate id is kept once.
                for (int i = 0; i < 8; i++) {
                    try {
                        Object fi = getFormItemIdMethod.invoke(null, feetStack, Integer.valueOf(i));
                        if (fi != null && !forms.contains(fi.toString())) forms.add(fi.toString());
                    } catch (Throwable e) {
                    }
                }
                // The server-side form id is added after the slot ids, so it only supplies a slot
                // that none of them filled.
                String sf = resolveServerFormId(player);
                if (sf != null && !forms.contains(sf)) forms.add(sf);

                for (String form : forms) {
                    Object formItem = getFormItemById(form);
                    String p = readAbilityFromFormItem(formItem, false);
                    String k = readAbilityFromFormItem(formItem, true);
                    // The first form to supply a slot wins. Because applyHardcodedAbility runs
                    // after each form, a hardcoded kick from an earlier form fills the slot before
                    // a later form's read kick can.
                    if (abilities[0] == null && p != null) abilities[0] = p;
                    if (abilities[1] == null && k != null) abilities[1] = k;
                    applyHardcodedAbility(form, abilities);
                }
            } else {
                // For a null sf, getFormItemById returns null, both slots stay null and the
                // hardcoded fallback is skipped.
                String sf = resolveServerFormId(player);
                Object formItem = getFormItemById(sf);
                abilities[0] = readAbilityFromFormItem(formItem, false);
                abilities[1] = readAbilityFromFormItem(formItem, true);
                if (sf != null) applyHardcodedAbility(sf, abilities);
            }
        } catch (Throwable e) {
        }
        return abilities;
    }

    /**
     * Maps rider_kick to the kick slot and rider_punch to the punch slot. Any other id, a failed
     * init, a null argument, no found ability or an exception returns genericId unchanged.
     */
    public static String resolveServerAbility(Object player, String genericId) {
        if (!initRfci() || !initMinecraft() || !initGHCompat()) return genericId;
        if (player == null || genericId == null) return genericId;
        try {
            String[] abilities = readAbilitiesForPlayer(player);
            String result = null;
            boolean isKick = "rider_kick".equals(genericId);
            boolean isPunch = "rider_punch".equals(genericId);
            if (isKick) result = abilities[1];
            else if (isPunch) result = abilities[0];
            if (result == null) return genericId;
            // With a found ability, a Decade belt gets that ability and any other belt gets null.
            return isDecadeBelt(player) ? result : null;
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.debug("resolveServerAbility failed: {}", e.toString());
            return genericId;
        }
    }

    /**
     * A which of 1 selects the kick slot and 2 the punch slot; other values return null.
     */
    public static String getClientAbility(int which) {
        if (!initRfci() || !initMinecraft() || !initGHCompat() || !initClient()) return null;
        try {
            Object player = getClientPlayer();
            if (player == null) return null;
            String[] abilities = readAbilitiesForPlayer(player);
            if (which == 1) return abilities[1];
            if (which == 2) return abilities[0];
        } catch (Throwable e) {
        }
        return null;
    }

    public static Object getAbilityIcon(String abilityName) {
        if (abilityName == null || abilityName.isEmpty()) return null;
        Object cached = ICON_CACHE.get(abilityName);
        // A hit returns at once, and NULL_MARKER maps back to null so that a known miss is not
        // looked up again.
        if (cached != null) return cached == NULL_MARKER ? null : cached;
        if (!initClientAbilityUtil()) {
            ICON_CACHE.put(abilityName, NULL_MARKER);
            return null;
        }
        try {
            Object icon = returnAbilityIconMethod.invoke(null, abilityName);
            if (icon == null) {
                ICON_CACHE.put(abilityName, NULL_MARKER);
                return null;
            }
            ICON_CACHE.put(abilityName, icon);
            return icon;
        } catch (Throwable e) {
            ICON_CACHE.put(abilityName, NULL_MARKER);
            return null;
        }
    }

    /**
     * True only for the four generic ability ids; null gives false.
     */
    public static boolean isGenericKickOrPunch(String abilityId) {
        return "rider_kick".equals(abilityId) || "rider_punch".equals(abilityId)
                || "ground_rider_punch".equals(abilityId) || "flipped_rider_kick".equals(abilityId);
    }
}
