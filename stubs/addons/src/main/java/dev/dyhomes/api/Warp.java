// Stand-in for the companion plugin DyHomes (stubs/addons): a warp anyone may use.
package dev.dyhomes.api;

public record Warp(String name, Place location) {
}
