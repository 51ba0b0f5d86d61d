// Stand-in for the companion plugin DyHomes (stubs/addons): a player's home, which others may visit when public.
package dev.dyhomes.api;

import java.util.UUID;

public record Home(String name, UUID owner, boolean publicHome, Place location) {
}
