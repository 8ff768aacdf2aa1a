// Stand-in for Applied Energistics 2: a container with no slots, owner of crafting tables made in code.
package appeng.container;

import net.minecraft.inventory.Container;

public class ContainerNull extends Container {}
