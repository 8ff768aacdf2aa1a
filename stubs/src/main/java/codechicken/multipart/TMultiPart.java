// Stand-in for Forge Multipart: the base of a part that shares a block space with others.
package codechicken.multipart;

public abstract class TMultiPart {}
