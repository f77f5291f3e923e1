package map;

/**
 * A map class that BootForm names in its list of classes created once at start-up (to load them
 * early); nothing else uses a member of it.
 */
public final class TileGroup {
}
