// Stand-in for Kamen Rider Craft's item catalogue: a belt per rider the mods tell apart, their armour,
// form items, Decade's rider cards, Wizard's ring and the weapons of the default weapon mappings.
package com.kelco.kamenridercraft.item;

import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;
import com.kelco.kamenridercraft.item.heisei_phase_1.decade.RiderCardItem;
import com.kelco.kamenridercraft.item.heisei_phase_2.wizard.WizardRingItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Catalogue {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "kamenridercraft");

    private Catalogue() {}

    private static DeferredHolder<Item, Item> item(String id) { return ITEMS.register(id, () -> new Item(new Item.Properties().stacksTo(1))); }

    private static <T extends Item> DeferredHolder<Item, T> add(String id, Supplier<T> item) { return ITEMS.register(id, item); }

    private static RiderFormChangeItem form(int slot, String one, String two, DeferredHolder<Item, RiderDriverItem> belt) {
        return new RiderFormChangeItem(new Item.Properties(), slot, one, two).addBelt(belt.get());
    }

    private static RiderDriverItem belt(String rider, String head, String chest, String legs) {
        return new RiderDriverItem(rider, new Item.Properties()).armor(get(head), get(chest), get(legs));
    }

    static {
        for (String rider : new String[]{"kuuga", "agito", "ryuki", "faiz", "blade", "kabuto", "decade", "w"}) {
            item(rider + "head");
            item(rider + "troso");
            item(rider + "legs");
        }
        for (String rider : new String[]{"wizard", "zi_o"}) {
            item(rider + "_head");
            item(rider + "_troso");
            item(rider + "_legs");
        }
    }

    /** Each belt after its armour; the forms come after the belts they name. */
    static final DeferredHolder<Item, RiderDriverItem> ARCLE = add("arcle", () -> belt("kuuga", "kuugahead", "kuugatroso", "kuugalegs"));
    static final DeferredHolder<Item, RiderDriverItem> ALTER_RING = add("alter_ring", () -> belt("agito", "agitohead", "agitotroso", "agitolegs"));
    static final DeferredHolder<Item, RiderDriverItem> V_BUCKLE_RYUKI = add("v_buckle_ryuki", () -> belt("ryuki", "ryukihead", "ryukitroso", "ryukilegs"));
    static final DeferredHolder<Item, RiderDriverItem> FAIZ_DRIVER = add("faiz_driver", () -> belt("faiz", "faizhead", "faiztroso", "faizlegs"));
    static final DeferredHolder<Item, RiderDriverItem> BLAY_BUCKLE = add("blay_buckle", () -> belt("blade", "bladehead", "bladetroso", "bladelegs"));
    static final DeferredHolder<Item, RiderDriverItem> KABUTO_ZECTER = add("kabuto_zecter", () -> belt("kabuto", "kabutohead", "kabutotroso", "kabutolegs"));
    static final DeferredHolder<Item, RiderDriverItem> DECADRIVER = add("decadriver", () -> belt("decade", "decadehead", "decadetroso", "decadelegs"));
    static final DeferredHolder<Item, RiderDriverItem> WDRIVER = add("wdriver", () -> belt("w", "whead", "wtroso", "wlegs"));
    static final DeferredHolder<Item, RiderDriverItem> WIZARDRIVER = add("wizardriver", () -> belt("wizard", "wizard_head", "wizard_troso", "wizard_legs"));
    static final DeferredHolder<Item, RiderDriverItem> ZIKU_DRIVER_ZI_O = add("ziku_driver_zi_o", () -> belt("zi_o", "zi_o_head", "zi_o_troso", "zi_o_legs"));

    static {
        String[] weapons = {"dragon_rod", "pegasus_bowgun", "titan_sword", "storm_halberd", "flame_saber", "shining_caliber",
                "ride_booker", "faiz_phone", "kabuto_kunai", "ziku_driver_blade"};
        for (String w : weapons) item(w);
        for (String[] f : new String[][]{{"kuuga", "mighty"}, {"kuuga", "dragon"}, {"kuuga", "pegasus"}, {"kuuga", "titan"}, {"kuuga", "rising_dragon"},
                {"kuuga", "rising_pegasus"}, {"kuuga", "rising_titan"}}) {
            add(f[0] + "_" + f[1], () -> form(1, null, null, ARCLE));
        }
        for (String f : new String[]{"ground", "flame", "storm", "trinity", "shining", "burning"}) add("agito_" + f, () -> form(1, null, null, ALTER_RING));
        add("ryuki_advent_deck", () -> form(1, null, null, V_BUCKLE_RYUKI));
        add("faiz_mission_memory", () -> form(1, null, null, FAIZ_DRIVER));
        add("change_beetle", () -> form(1, null, null, BLAY_BUCKLE));
        DeferredHolder<Item, RiderFormChangeItem> kabutoForm = add("kabuto_rider_form", () -> form(1, "clock_up", "kabuto_kick", KABUTO_ZECTER));
        add("decade_card", () -> form(1, null, null, DECADRIVER));
        add("cyclone_memory", () -> form(1, null, "joker_memory_kick", WDRIVER));
        add("joker_memory", () -> form(2, null, "joker_memory_kick", WDRIVER));
        add("flame_style_ring", () -> (WizardRingItem) new WizardRingItem(new Item.Properties(), "wizard_kick_flame").addBelt(WIZARDRIVER.get()));
        add("zi_o_ridewatch", () -> form(1, null, null, ZIKU_DRIVER_ZI_O));
        add("agito_card", () -> card(null, ALTER_RING));
        add("blade_card", () -> card(null, BLAY_BUCKLE));
        add("faiz_card", () -> card(null, FAIZ_DRIVER));
        add("kabuto_card", () -> card(kabutoForm.get(), KABUTO_ZECTER));
        add("w_card", () -> card(null, WDRIVER));
        add("zi_o_card", () -> card(null, ZIKU_DRIVER_ZI_O));
        // the rare items MobChampionsLink drops from champions
        for (String rare : ("kuuga_ultimate kuuga_rising_ultimate kuuga_super_rising_ultimate n_daguva_zeba_ultimate agito_miracle"
                + " exceed_gills xtreme_memory cyclone_cyclone_memory joker_joker_memory prism_memory k_touch decade_complete_card"
                + " decade_violent_emotion_card complete_card_decade_21 tajaspinner purple_medals_sealed medagaburyu goda_ooodriver"
                + " hyper_muteki_gashat maximum_mighty_x_gashat mighty_brothers_xx_gashat mighty_novel_x_gashat genius_full_bottle"
                + " dragon_magma_full_bottle unfinished_genius_full_bottle evol_x_full_bottle grand_zi_o_ridewatch ohma_zi_o_ridewatch"
                + " zi_o_trinity_ridewatch geiz_majesty_ridewatch").split(" ")) item(rare);
    }

    private static RiderCardItem card(Item form, DeferredHolder<Item, RiderDriverItem> belt) {
        return (RiderCardItem) new RiderCardItem(new Item.Properties(), form, belt.get()).addBelt(DECADRIVER.get());
    }

    /** After registration, each belt learns its base forms (they are registered after the belts). */
    public static void linkBaseForms() {
        base(ARCLE, "kuuga_mighty");
        base(ALTER_RING, "agito_ground");
        base(V_BUCKLE_RYUKI, "ryuki_advent_deck");
        base(FAIZ_DRIVER, "faiz_mission_memory");
        base(BLAY_BUCKLE, "change_beetle");
        base(KABUTO_ZECTER, "kabuto_rider_form");
        base(DECADRIVER, "decade_card");
        base(WDRIVER, "cyclone_memory", "joker_memory");
        base(WIZARDRIVER, "flame_style_ring");
        base(ZIKU_DRIVER_ZI_O, "zi_o_ridewatch");
    }

    private static void base(DeferredHolder<Item, RiderDriverItem> belt, String base, String... extras) {
        Item[] extraItems = new Item[extras.length];
        for (int i = 0; i < extras.length; i++) extraItems[i] = get(extras[i]);
        belt.get().baseForms(get(base), extraItems);
    }

    private static Item get(String id) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("kamenridercraft", id));
    }
}
