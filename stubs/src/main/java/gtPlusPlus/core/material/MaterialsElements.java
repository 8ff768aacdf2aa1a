// Stand-in for GT++: element materials.
package gtPlusPlus.core.material;

public class MaterialsElements {

    public static class STANDALONE {

        public static final Material ADVANCED_NITINOL = new Material("AdvancedNitinol");
        public static final Material RHUGNOR = new Material("Rhugnor");
    }
}
