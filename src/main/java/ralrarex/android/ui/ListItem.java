package ralrarex.android.ui;

/**
 * One entry of a sprite set's item list (SpriteSet.items): the list is sized to the categories
 * that BootForm reads from the label pack, one entry a category.
 */
public class ListItem {

    public ListItem() {
    }
}
