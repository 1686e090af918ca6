// Stand-in for Mob Champions' MobChampionDataAttachment: a champion's rank and its random source.
package mobchampions.attachments;

import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public final class MobChampionDataAttachment {
    public enum Rank { COMMON, UNCOMMON, RARE, EPIC, LEGENDARY }

    private static final Map<Entity, MobChampionDataAttachment> DATA = new WeakHashMap<>();
    private static final int[] WEIGHTS = {50, 25, 15, 7, 3};

    private final Rank rank;
    private final Random random;

    private MobChampionDataAttachment(Rank rank, Random random) {
        this.rank = rank;
        this.random = random;
    }

    public static Optional<MobChampionDataAttachment> getData(Entity entity) { return Optional.ofNullable(DATA.get(entity)); }

    /** Rolls a rank by weight (common 50, uncommon 25, rare 15, epic 7, legendary 3). */
    public static void makeChampion(Entity entity) {
        Random random = new Random();
        int roll = random.nextInt(100);
        int i = 0;
        while (roll >= WEIGHTS[i]) roll -= WEIGHTS[i++];
        setChampion(entity, Rank.values()[i], random);
    }

    public static void setChampion(Entity entity, Rank rank, Random random) { DATA.put(entity, new MobChampionDataAttachment(rank, random)); }

    public Rank getRank() { return rank; }
    public Random getRandom() { return random; }
}
