package ralrarex.android.hook;

/**
 * A hook point installed into resource reading (PaletteFactory.setHook). Marker interface: it
 * carries no members.
 */
public interface Hook {
}
