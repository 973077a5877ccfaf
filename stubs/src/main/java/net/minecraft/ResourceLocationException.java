// Stand-in of the host (Minecraft / Forge) for this project: thrown when a resource location string is invalid.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
