// Stand-in for Applied Energistics 2: a machine that acts on a grid.
package appeng.api.networking.security;

import appeng.api.networking.IGridHost;

public interface IActionHost extends IGridHost {}
