// Stand-in for Kamen Rider Craft's RiderCardItem: a Decade card that takes another rider's form.
package com.kelco.kamenridercraft.item.heisei_phase_1.decade;

import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

import net.minecraft.world.item.Item;

public class RiderCardItem extends RiderFormChangeItem {
    private final Item summonForm;
    private final RiderDriverItem summonBelt;

    public RiderCardItem(Properties properties, Item summonForm, RiderDriverItem summonBelt) {
        super(properties, 1, null, null);
        this.summonForm = summonForm;
        this.summonBelt = summonBelt;
    }
}
