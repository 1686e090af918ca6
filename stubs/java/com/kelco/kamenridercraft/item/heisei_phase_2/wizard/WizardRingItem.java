// Stand-in for Kamen Rider Craft's WizardRingItem: a Wizard form ring with its special.
package com.kelco.kamenridercraft.item.heisei_phase_2.wizard;

import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

public class WizardRingItem extends RiderFormChangeItem {
    public final String SPECIAL;

    public WizardRingItem(Properties properties, String special) {
        super(properties, 1, null, special);
        this.SPECIAL = special;
    }
}
