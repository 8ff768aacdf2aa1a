// Stand-in for CodeChickenLib: an integer block position.
package codechicken.lib.vec;

/**
 * Holds no fields, unlike CodeChickenLib's x, y and z.
 */
public class BlockCoord {}
