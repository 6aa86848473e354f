/*
 * Holds one shared byte array in a package-visible static field.
 */
package unnamed;

public final class AssetBuffer {

    static byte[] data;
}
