package dev.solvatia.giveaway;

import dev.solvatia.config.GiveawaySettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * What GiveawayService needs from the bot and the plugin.
 */
public interface GiveawayHost {
    /**
     * Compared by value: the service keeps work only while the host still reports an equal context.
     */
    record Context(boolean connected, long session, String guild, GiveawaySettings settings) {}

    /** A non-member (present false) is a user who is not in the guild. */
    record Member(boolean present, boolean bot, String name, Set<String> roles) {}

    Object presentationVersion();
    Context context();
    Member member(String guild, String actor) throws Exception;
    boolean linked(String actor) throws Exception;
    /** Returns the id of the posted message. */
    String publish(GiveawayStore.Giveaway g, BooleanSupplier current) throws Exception;
    void update(GiveawayStore.Giveaway g, List<GiveawayStore.Winner> winners, BooleanSupplier current) throws Exception;
    void warning();

    /** A shuffled copy; the input is left as it was. */
    static <T> List<T> shuffled(Collection<? extends T> items, Random random) {
        List<T> copy = new ArrayList<>(items);
        Collections.shuffle(copy, random);
        return copy;
    }
}
