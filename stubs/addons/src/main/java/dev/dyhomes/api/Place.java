// Stand-in for the companion plugin DyHomes (stubs/addons): a stored position.
package dev.dyhomes.api;

public record Place(String world, double x, double y, double z) {
}
