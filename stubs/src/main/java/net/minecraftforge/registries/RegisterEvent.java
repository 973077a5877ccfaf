// Stand-in of the host (Minecraft / Forge) for this project: the mod-bus event on which DeferredRegisters create their objects.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
}
