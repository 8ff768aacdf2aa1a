// Stand-in for Applied Energistics 2: marks a method of an AE tile run on tick or NBT read/write.
package appeng.tile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import appeng.tile.events.TileEventType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TileEvent {

    TileEventType value();
}
