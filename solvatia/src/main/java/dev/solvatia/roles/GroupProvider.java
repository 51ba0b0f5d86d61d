package dev.solvatia.roles;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Where role sync learns a player's permission groups. */
public interface GroupProvider {
    /** Either the player's groups, or unknown with a reason (reason empty means known). */
    record Result(Set<String> groups, String reason) {
        public static Result known(Set<String> groups) { return new Result(Set.copyOf(groups), ""); }
        public static Result unknown(String reason) { return new Result(Set.of(), reason); }
    }

    boolean available();
    /** context holds the query context (key to value); empty asks for the global groups. */
    Result groups(UUID uuid, Map<String, String> context);
}
