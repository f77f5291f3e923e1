package app.screen;

import app.Game;
import app.MathUtils;
import app.game.Quest;
import app.game.Student;
import app.viewer.InputHandler;

import java.util.Vector;

import ralrarex.android.graphics.PaletteFactory;
import ralrarex.android.ui.AnimatedImage;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextBox;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.util.Localization;

public final class MenuScreen extends BaseScene
{
    //=========================================================================
    // Fields
    //=========================================================================
    /** Shared result buffer returned by computeRates. */
    private static int[] rateBuffer;

    public int row;

    /** Changes added to the Session counts, one per age group and gender. */
    public int[] itemIds;

    public int[] levels2;

    public Vector entries;

    /** Multi-line text box showing title3. */
    private TextBox textBox;

    private int lineCount;

    private int animTick;

    /** Animation counter, reset when a new image is loaded. */
    private int ageGroup;

    /** Image number for each slot. */
    private int[] assignments;

    /** Cleared to zero whenever a new image is loaded. */
    private int[] amounts;

    private int pageIndex;

    /** Loaded images; only one is kept at a time. */
    private AnimatedImage[] widgets;

    public int mode2;

    public boolean showHelp;

    /** Text shown in the text box. */
    public String title3;

    public String[] labels2;

    public int selectedRow;

    /** Screen identifier. */
    public int screenId;

    private int cursor2;

    private int anchor;

    private int countB;

    //=========================================================================
    // Static initializer
    //=========================================================================
    static
    {
        rateBuffer = new int[3];
    }

    //=========================================================================
    // Private methods
    //=========================================================================

    /**
     * Draws the counts per age group and gender with their bars, the total,
     * and the change of the total from last year.
     */
    private void drawStats(Graphics g, int[] layout, boolean drawFlag)
    {
        int x = layout[9] + 10;
        int rowY = layout[6] - 16;
        int totalH = layout[10] - 20;

        if (!Localization.isPrimary())
        {
            String title = formatLabelPadded("<0>の定期購読", Session.save.names[0]);
            TextBox.drawFitted(g, title, layout[9], rowY - 2,
                totalH, 16.0F, Graphics.rgb(30, 30, 30), 4, 33);
        }
        else
        {
            g.setColor(30, 30, 30);
            g.drawString(
                formatLabelPadded("<0>の定期購読", Session.save.names[0]),
                layout[9] + 5, rowY);
        }

        int sum = MathUtils.sum(Session.counts);
        if (mode2 == 2)
        {
            sum += MathUtils.sum(itemIds);
        }
        g.setColor(30, 30, 30);
        g.drawNumber(sum, layout[7] - 5 + (Localization.isPrimary() ? 0 : 5), rowY);

        int y = layout[6] + 8;

        for (int idx = -1; idx < 5; idx++)
        {
            if (idx >= 0)
            {
                g.setColor(60, 100, 200);
                g.drawString(Student.ageGroupNames[idx], x, y);
            }
            for (int j = 0; j < 2; j++)
            {
                int[] cols = Session.columnLayout(x + 40, layout[7] - 5, 5, j, 2);
                if (idx == -1)
                {
                    // Header row
                    Session.icons.draw(g, cols[2] - 22, y + 12, 98,
                        j);
                    g.setColor(60, 100, 200);
                    if (!Localization.isPrimary())
                    {
                        g.drawString(TextStyle.parse(",-8,"), Student.genderNames[j],
                            cols[2], y, 1);
                    }
                    else
                    {
                        g.drawString(Student.genderNames[j], cols[2], y, 2);
                    }
                }
                else
                {
                    int k = idx * 2 + j;
                    int valX = cols[0] + 18;
                    if (screenId == 35)
                    {
                        if (mode2 == 0)
                        {
                            // Changes only, shown during two spans of the animation
                            if (itemIds[k] != 0)
                            {
                                if ((8 <= ageGroup && ageGroup <= 18) || (28 <= ageGroup && ageGroup <= 48))
                                {
                                    String dstr = String.valueOf(itemIds[k]);
                                    if (itemIds[k] > 0) dstr = "+" + dstr;
                                    if (itemIds[k] > 0)
                                    {
                                        g.setColor(0, 0, 255);
                                    }
                                    else
                                    {
                                        g.setColor(255, 0, 0);
                                    }
                                    g.drawString(dstr, valX, y, 4);
                                }
                            }
                        }
                        else if (mode2 == 1 || mode2 == 2)
                        {
                            // Values with the changes applied
                            if (itemIds[k] > 0)
                            {
                                g.setColor(0, 0, 255);
                            }
                            else if (itemIds[k] < 0)
                            {
                                g.setColor(255, 0, 0);
                            }
                            else
                            {
                                g.setColor(30, 30, 30);
                            }
                            int yyy = y;
                            if (mode2 == 1)
                            {
                                yyy += 12 - Game.min(ageGroup, 12);
                            }
                            g.setClip(0.0F, (float)y, 240.0F, 12.0F);
                            g.drawNumber(Session.counts[k] + itemIds[k],
                                valX, yyy);
                            g.resetClip();
                        }
                    }
                    else
                    {
                        g.setColor(30, 30, 30);
                        g.drawNumber(Session.counts[k], valX, y);
                    }

                    valX += 2;
                    int n = Session.counts[k];
                    if (screenId == 35 && mode2 == 2)
                    {
                        n += itemIds[k];
                    }
                    if (n > 0)
                    {
                        int maxWidth = cols[1] - valX;
                        int max = 999;
                        int min = 1;
                        int barValue = n;
                        int barW = ralrarex.android.math.Interpolation.scale(
                            min, maxWidth, max, barValue, 0);
                        g.setColor(0, 0, 0);
                        g.fillRect(valX, y + 1, barW, 10.0F);
                        barW--;
                        if (barW > 0)
                        {
                            g.setColor(60, 100, 200);
                            g.fillRect(valX, y + 1, barW, 9.0F);
                        }
                    }
                }
            }

            y += 20;
        }

        y = layout[8] + 4;
        g.setColor(60, 100, 200);
        g.drawString(
            Localization.translate("昨年からの全体の伸び率"),
            layout[9] + 10, y);

        int total = sum - Session.save.values[28];
        g.setColor(30, 30, 30);
        if (total < 0) g.setColor(255, 0, 0);
        g.drawString(total < 0 ? "-" : "+",
            layout[7] - 14 - 32 - 6, y, 4);
        g.drawString(formatLabel("<0>人", Math.abs(total)),
            layout[7] - 14, y, 4);

        if (showHelp)
        {
            Session.icons.draw(g, layout[7] - 5, layout[2] - 3, 40);
            Session.icons.sprites[40].animate();
        }

        if (drawFlag)
        {
            InputHandler.refresh();
        }
    }

    /**
     * Computes two rates for the quest at the given level, each kept within 5..95
     * (the second one becomes 100 at the top), and a flag for the first rate:
     * -1 at the bottom, 1 at the top, else 0.
     *
     * @return the shared buffer {first rate, second rate, flag}
     */
    private int[] computeRates(Quest quest, int level)
    {
        int adj = 150 * Game.max(level - 5, 0) / 100;
        int[] rt = rateBuffer;

        int a = Session.baseScore() + adj;
        int reward = quest.computeReward();
        int min = Game.max(reward - (reward / 5 + 30), 0);
        int max = Game.max(reward + (reward / 10 + 20), 0);
        int n = (a - min) * 100 / (max - min);
        n = Game.clamp(level < 5 ? n * ralrarex.android.math.Interpolation.scale(75, 100, 5, level, 0) / 100 : n, 5, 95);
        if (min - 20 <= n)
        {
            n = Game.max(n, 5);
        }

        rt[0] = n;

        n = 0;

        if (rt[0] <= 5)
        {
            n = -1;
        }
        else if (rt[0] >= 95)
        {
            n = 1;
        }

        rt[2] = n;

        int medium = 0;
        if (Session.save.values[36] == 0)
        {
            medium = 30;
        }
        else
        {
            if (Session.save.values[37] == 1) medium += 5;
            if (Session.save.values[37] == 2) medium += 7;
            if (Session.save.values[37] == 3) medium += 10;
        }

        a = medium + (adj + Session.baseScore());
        reward = quest.computeReward();
        min = Game.max(reward - (reward / 5 + 30), 0);
        max = Game.max(reward + (reward / 10 + 20), 0);
        n = (a - min) * 100 / (max - min);

        n = Game.clamp(level < 5 ? n * ralrarex.android.math.Interpolation.scale(75, 100, 5, level, 0) / 100 : n, 5, 95);
        rt[1] = n;
        if (min - 20 <= rt[1])
        {
            rt[1] = Game.max(rt[1], 5);
        }

        if (rt[1] >= 95) rt[1] = 100;

        return rt;
    }

    /**
     * Lays out a cell through Session, passing this screen and its tick.
     */
    private int[] layoutCell(TextStyle comp, Graphics g, String str, int key, int val, int off, boolean defaultTabW, int title, boolean shift)
    {
        return Session.layoutCell(comp, g, str, key, val, off, defaultTabW, title, shift, this, animTick);
    }

    /**
     * Lays out a cell through Session, passing this screen and its tick.
     */
    private int[] layoutCellAt(TextStyle comp, Graphics g, String str, int key, int val, int off, boolean defaultTabW, boolean shiftChar)
    {
        return Session.layoutCell(comp, g, str, key, val, off, defaultTabW, shiftChar, this, animTick);
    }

    /**
     * Lays out a cell with the default offset 4 and value 1.
     */
    private int[] layoutCellSimple(TextStyle comp, Graphics g, String str, int key, int val, boolean useMini, boolean shiftChar)
    {
        return layoutCell(comp, g, str, key, val, 4, useMini, 1, shiftChar);
    }

    /**
     * Lays out text through Session, passing this screen and its tick.
     */
    private int[] layoutText(Graphics g, String str, int key, int off, int val, boolean title, int useMini, boolean shiftChar)
    {
        return Session.layoutText(g, str, key, off, val, title, useMini, shiftChar, this, animTick);
    }

    /**
     * Lays out text with the default value 2 and 1.
     */
    private int[] layoutTextSimple(Graphics g, String str, int key, int val, boolean title, boolean shiftChar)
    {
        return layoutText(g, str, key, val, 2, title, 1, shiftChar);
    }

    /**
     * Creates the text screen (id 14) for the given message and name.
     */
    public static MenuScreen create(int cubNum, String squadName)
    {
        Game app = Game.getInstance();

        String postfix = app.format(app.messages[cubNum], squadName);
        MenuScreen obj = new MenuScreen();
        obj.screenId = 14;
        obj.anchor = 0;
        obj.countB = 0;
        obj.cursor2 = 0;
        obj.title3 = postfix;
        obj.textBox = new TextBox((byte)0);
        obj.textBox.setSize(146.0f, 106.0f);
        if (!Localization.isPrimary())
        {
            obj.textBox.setMargin(8);
            obj.textBox.setIndent(10);
        }
        else
        {
            obj.textBox.setMargin(6);
        }
        obj.textBox.setColor(
            Graphics.rgb(37, 35, 54));
        obj.textBox.setText(postfix);
        obj.textBox.layout();
        obj.selectedRow = 0;
        int height = obj.textBox.getHeight();
        height += !Localization.isPrimary() ? 8 : 6;
        int rowCount = height / 18;
        rowCount += 5;
        obj.lineCount = rowCount / 6;

        return obj;
    }

    /**
     * Loads the image for the given slot, releasing any other loaded image.
     */
    private void loadImage(int tmpk)
    {
        int tmp = assignments[tmpk];
        if (widgets[tmp] == null)
        {
            for (int i = 0; i < widgets.length; i++)
            {
                if (widgets[i] != null) widgets[i].dispose();
                widgets[i] = null;
            }
            widgets[tmp] = new AnimatedImage("img" + tmp + ".inf", "seb" + tmp + ".inf");
            widgets[tmp].setPalette(PaletteFactory.create(1, 2));

            ageGroup = 0;

            if (amounts != null)
            {
                for (int i = 0; i < amounts.length; i++)
                {
                    amounts[i] = 0;
                }
            }

            if (screenId == 10)
            {
                if (tmp == 0) pageIndex = 8;
                if (tmp == 7) pageIndex = 8;
                if (tmp == 5) pageIndex = 8;
                if (tmp == 1) pageIndex = 9;
            }
        }
    }
}
