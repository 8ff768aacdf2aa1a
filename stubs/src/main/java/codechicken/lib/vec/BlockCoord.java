// Stand-in for CodeChickenLib: an integer block position.
package codechicken.lib.vec;

public class BlockCoord {

    public int x;
    public int y;
    public int z;

    public BlockCoord(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
