/*
 * Tests whether foliage lies within 2 blocks horizontally and 1 below to 2 above a container.
 */
package com.Cydetec.airdrop;

final class FoliageClearance {
    private FoliageClearance() {}
    static boolean nearContainer(int foliageX, int foliageY, int foliageZ, int containerX, int containerY, int containerZ) {
        // The long casts keep the differences from overflowing near the int limits.
        return Math.abs((long) foliageX - containerX) <= 2 && Math.abs((long) foliageZ - containerZ) <= 2 && (long) foliageY - containerY >= -1 && (long) foliageY - containerY <= 2;
    }
}
