// Stand-in for Minecraft 1.7.10: a domain and a path ("domain:path").
package net.minecraft.util;

public class ResourceLocation {

    private final String domain, path;

    public ResourceLocation(String domain, String path) {
        // A null domain throws here; Minecraft uses "minecraft" for a null or empty domain.
        this.domain = domain.toLowerCase();
        this.path = path;
    }

    /** getResourcePath */
    public String func_110623_a() {
        return path;
    }

    /** getResourceDomain */
    public String func_110624_b() {
        return domain;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.domain.equals(domain) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * domain.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return domain + ":" + path;
    }
}
