// Stand-in for GregTech 5 Unofficial: a block texture layer (nothing is drawn here).
package gregtech.api.interfaces;

public interface ITexture {}
