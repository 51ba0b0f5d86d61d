// Stand-in for the companion plugin DyClaim (stubs/addons): a claimed chunk.
package dev.dyclaim.api;

public final class Claim {
    private final String world;
    private final int chunkX;
    private final int chunkZ;
    private final String ownerName;

    public Claim(String world, int chunkX, int chunkZ, String ownerName) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.ownerName = ownerName;
    }

    public String getWorld() { return world; }

    public int getChunkX() { return chunkX; }

    public int getChunkZ() { return chunkZ; }

    public String getOwnerName() { return ownerName; }
}
