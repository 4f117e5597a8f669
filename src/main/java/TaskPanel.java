/*
 * Shows a titled panel of named counts as horizontal bars against a fixed maximum, with an
 * optional action button, countdown timer, scrolling log and status line, all read from a
 * DataRecord. The constructor reads the record, calls buildLayout to create and nest the
 * subpanels, then passes initial entries through addEntry, log lines through appendLog and the
 * status through setStatus. addEntry keeps names, sizes and colors as parallel vectors indexed by
 * row, updates total and peak, and calls recolor before asking the inner BarChart to repaint.
 * BarChart draws from those shared vectors into an offscreen buffer and moves each bar toward its
 * target length over several repaints. A mouse press on a row turns its name into a command for
 * the DisplayHandler.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

// A panel showing a list of named values, each with a bar.

public class TaskPanel extends CommandPanel implements MouseListener
  {
    /**
     * Being an inner class, it reads the outer panel's row vectors, theme, peak, digits and
     * animation flags directly; all drawing goes through an offscreen image sized to the
     * component.
     */
    public class BarChart extends Component
      {
        public BarChart()
          {
            super();
            icon = null;
            cachedWidth = -1;
            cachedHeight = -1;
            buffer = null;
            bufferGraphics = null;
            painting = false;
            dirty = false;
            displayed = new Hashtable();
            zero = new Integer(0);

            // A null background makes AWT use the parent's background.
            setBackground(null);
          }

        /**
         * Stores into the outer panel's barWidth and barHeight, which preferredSize uses as the
         * width and the minimum height.
         */
        public void setBarSize(int width, int height)
          {
            barWidth = width;
            barHeight = height;
          }

        public Dimension minimumSize()
          {
            return preferredSize();
          }

        /**
         * Height is 20 pixels per row plus 20 more once any row exists, but never below barHeight;
         * 3 rows give 80, and with a barHeight of 100 the result stays 100.
         */
        public Dimension preferredSize()
          {
            return new Dimension(barWidth,
                Math.max(barHeight, names.size() * 20 + (names.size() > 0 ? 20 : 0)));
          }

        /**
         * A repaint requested while paint is running only marks the chart dirty; paint then
         * schedules one follow-up through the context when it ends, instead of a repaint being
         * queued mid-draw.
         */
        public void repaint()
          {
            if (painting)
                dirty = true;
            else
                super.repaint();
          }

        /**
         * Skips AWT's default clear before painting; the buffer copied in paint covers the whole
         * area.
         */
        public void update(Graphics g)
          {
            paint(g);
          }

        public void paint(Graphics g)
          {
            // dirty is cleared first so that only changes made during this pass (bar steps in
            // drawRow or repaint calls) trigger the follow-up at the end.
            painting = true;
            dirty = false;

            Dimension d = getSize();
            int width = d.width;
            int height = d.height;

            // With no size there is nothing to draw.
            if (width <= 0 || height <= 0)
              {
                painting = false;
                return;
              }

            // The buffer is rebuilt only on first use or after a size change, and the old Graphics
            // is disposed before it is replaced.
            if (buffer == null || width != cachedWidth || height != cachedHeight)
              {
                buffer = createImage(width, height);
                if (bufferGraphics != null)
                    bufferGraphics.dispose();
                bufferGraphics = buffer.getGraphics();

                cachedWidth = width;
                cachedHeight = height;
              }

            bufferGraphics.setColor(theme.getForegroundColor());

            // Without an image path the background is a flat fill in the foreground color;
            // otherwise a filled background is drawn with a watermark image loaded from a
            // StringTable prefix plus the path, placed at the top-left.
            if (theme.getImagePath() == null)
                bufferGraphics.fillRect(0, 0, width, height);
            else
              {
                BoardView.fillBackground(bufferGraphics, 0, 0, width, height, Color.white,
                    theme.getForegroundColor());

                Image watermark = context.loadImage(
                    new StringBuffer(StringTable.get(1058)).append(theme.getImagePath()).toString());

                bufferGraphics.drawImage(watermark, 0, 0, this);
              }

            bufferGraphics.setFont(BoardView.textFont);
            bufferGraphics.drawString("", 0, 0);
            bufferGraphics.setFont(BoardView.createFont(false, false, 12));

            // Each row is shifted down 20*i+5 pixels, so row 2 starts at y=45; the finally block
            // undoes the shift even if drawRow throws, keeping later rows aligned. mousePressed
            // inverts the same formula.
            for (int i = 0; i < names.size(); i++)
              {
                String name = (String)names.elementAt(i);
                int current = ((Integer)sizes.elementAt(i)).intValue();
                Color[] colorPalette = (Color[])colors.elementAt(i);

                bufferGraphics.translate(0, 20 * i + 5);

                try
                  {
                    drawRow(bufferGraphics, name, current, digits, colorPalette);
                  }
                finally
                  {
                    bufferGraphics.translate(0, -(20 * i + 5));
                  }
              }

            g.drawImage(buffer, 0, 0, this);

            painting = false;

            // Set when any bar has not reached its target; the scheduled repaint keeps the
            // animation going until every bar settles.
            if (dirty)
                context.scheduleRepaint(this, -1.0F);
          }

        /**
         * Draws one row in local coordinates: the name at the left, the value right-aligned, a
         * 100-pixel gray track, the animated bar over it and, in the over-limit case, an icon.
         */
        private final void drawRow(Graphics g, String name, int current, int digits, Color[] shade)
          {
            g.setColor(theme.getFocusColor());

            if (theme.isStretched())
                g.setFont(BoardView.createFont(true, false, 12));

            g.drawString(name, 4, 18);

            int size = getSize().width;
            // Right-aligns the value at about 7 pixels per digit with a 5-pixel margin; at width
            // 240 a value of 42 starts at 240-14-5=221.
            int x = size - 7 * digits(current) - 5;

            g.setFont(BoardView.createFont(false, false, 12));
            g.drawString(String.valueOf(current), x, 18);

            g.setColor(Color.gray);

            // The track position uses the digit count of maxValue, not of this value, so every
            // track lines up; with maxValue 500 and width 240 it spans 107 to 207, 7 pixels before
            // the widest value column at 214.
            x = size - 7 * digits - 5 - 107;
            g.fillRect(x, 11, 100, 7);

            // Target length as a percentage of the peak; with peak 8 and current 6 it is 75, and
            // with no positive peak it is 0.
            int length = (peak > 0 ? (100 * current / peak) : 0);
            Integer last = (Integer)displayed.get(name);

            if (last == null)
                last = zero;

            int difference = length - last.intValue();

            // The drawn length moves a fifth of the remaining gap per paint, and at least one:
            // from 0 toward 75 it goes 15, 27, 36 and so on, ending in single steps. Each step is
            // stored per name and marks the chart dirty so another paint follows.
            if (difference != 0)
              {
                length = last.intValue() + Math.max(Math.abs(difference) / 5, 1) * (difference < 0 ? -1 : 1);
                displayed.put(name, new Integer(length));

                dirty = true;
              }

            BoardView.drawBar(g, x, 11, length, 7, shade);

            // The icon appears only for an animated panel that is over the limit, on a fully grown
            // bar holding the primary colors; shade is compared by identity with the array the
            // theme returns.
            if (animated && overLimit && length == 100 && shade == theme.getPrimaryColors())
              {
                // Loaded once: the vertical offset comes from an image property named by a
                // StringTable entry and falls back to 0 on any exception, and a separate Image is
                // built from the loaded image's source.
                if (icon == null)
                  {
                    Image unstretchedIcon = context.loadImage(
                       new StringBuffer(StringTable.get(1058)).append(theme.getName()).toString());

                    if (unstretchedIcon != null)
                      {
                        try
                          {
                            iconOffset = ((Integer)context.getImageProperties(unstretchedIcon).get(StringTable.get(1064))).intValue();
                          }
                        catch (Exception ignored)
                          {
                            iconOffset = 0;
                          }

                        // Create a separate copy of the image from its source.

                        icon = Toolkit.getDefaultToolkit().createImage(unstretchedIcon.getSource());
                      }
                  }

                g.drawImage(icon, x, 11 + iconOffset, this);
              }
          }

        private Image icon;

        private int cachedWidth;
        private int cachedHeight;
        private Image buffer;
        private Graphics bufferGraphics;

        /**
         * Shared between paint and repaint: painting stops repaint from going through mid-draw,
         * and dirty carries a pending request to the end of paint.
         */
        private volatile boolean painting;
        private volatile boolean dirty;

        /**
         * Maps each row name to the bar length in percent last drawn, so the animation continues
         * across paints; a name with no entry starts from zero.
         */
        private Hashtable displayed;
        private Integer zero;

        private int iconOffset;
      }

    /**
     * Counts decimal digits for layout, capped at 4, so 1000 and above all count as 4; 0 and
     * negative numbers count as 1.
     */
    private static int digits(int number)
      {
        return (number < 10 ? 1 : (number < 100 ? 2 : (number < 1000 ? 3 : 4)));
      }

    /**
     * Built from StringTable pieces around total and maxValue; nothing is set when maxValue is 0
     * or below, and one extra piece is appended when an action button exists.
     */
    private final void updateSummary()
      {
        if (maxValue > 0)
            summaryField.setText(
              new StringBuffer(StringTable.get(853)).append(
                total).append(StringTable.get(164)).append(maxValue).append(StringTable.get(855)).append(
                actionButton == null ? "" : StringTable.get(857)).toString());
      }

    /**
     * Needs titleField, actionButton, maxTime, logLines and statusLines set first, so the
     * constructor calls it only after reading the record; applyTheme runs last because it styles
     * the parts made here.
     */
    private final void buildLayout()
      {
        summaryField = new MenuItem("", MenuItem.SUMMARY);

        topPanel = new CommandPanel(new BorderLayout(5, 5)).setFilled(true);

        hasHeader = false;

        // The title and summary are placed only when there is a title or an action button;
        // hasHeader records whether the top panel got anything, and without it the header is left
        // out of mainPanel.
        if (titleField.getText().length() > 0 || actionButton != null)
          {
            topPanel.add(StringTable.get(209), titleField);
            topPanel.add(StringTable.get(108), summaryField);

            hasHeader = true;
          }

        if (actionButton != null)
          {
            topPanel.add(StringTable.get(698), actionButton);
            hasHeader = true;
          }

        // A timer exists only when maxTime is positive, and it is started here with the base,
        // maximum and step times.
        if (maxTime > 0L)
          {
            timerField = new MenuItem("", MenuItem.TIMER);
            timerField.start(context, baseTime, maxTime, stepTime);
            topPanel.add(StringTable.get(203), timerField);

            hasHeader = true;
          }

        headerPanel = new Panel(new BorderLayout(4, 6));

        // topPanel sits under one key, and four empty MenuItems are added under the other keys
        // around it.
        headerPanel.add(StringTable.get(108), topPanel);
        headerPanel.add(StringTable.get(197), new MenuItem(null));
        headerPanel.add(StringTable.get(203), new MenuItem(null));
        headerPanel.add(StringTable.get(698), new MenuItem(null));
        headerPanel.add(StringTable.get(209), new MenuItem(null));

        chart = new BarChart();
        chart.addMouseListener(this);

        // The log and status views exist only for a positive line count; later code checks them
        // for null.
        if (logLines > 0)
            logPanel = new BoardView(context, 200, 1000, false, false, false);

        if (statusLines > 0)
            statusPanel = new BoardView(context, 200, 1000, false, false, false);

        mainPanel = new CommandPanel(new BorderLayout(5, 0)).setFilled(true);

        if (hasHeader)
            mainPanel.add(StringTable.get(197), headerPanel);

        mainPanel.add(StringTable.get(108), chart);

        Container centerPanel = new CommandPanel(new BorderLayout(5, 0));

        if (logPanel != null)
            centerPanel.add(StringTable.get(108), logPanel);

        if (statusPanel != null)
            centerPanel.add(StringTable.get(203), statusPanel);

        // centerPanel is attached only when it has a child.
        if (logPanel != null || statusPanel != null)
            mainPanel.add(StringTable.get(203), centerPanel);

        // FlowLayout keeps mainPanel centered at its preferred size rather than stretched to fill
        // the panel.
        setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
        add(mainPanel);

        applyTheme();
      }

    /**
     * Field order matters: the vectors, maxValue, digits and line counts must be set before
     * buildLayout and addEntry, because the chart, summary and applyTheme read them.
     */
    public TaskPanel(AnimationListener context, DisplayHandler commandSink, DataRecord record,
        ColorScheme theme)
      {
        super();
        chart = null;
        finished = false;

        this.context = context;
        this.commandSink = commandSink;
        this.theme = theme;

        baseTime = 1000 * record.getInt(StringTable.get(863));

        // If any of these reads throws a RuntimeException, maxTime falls back to baseTime and
        // stepTime to a fifth of it, so a baseTime of 30000 gives 6000; animated keeps whatever
        // was set before the failure.
        try
          {
            maxTime = 1000 * record.getInt(StringTable.get(879));
            stepTime = 1000 * record.getInt(StringTable.get(901));

            animated = record.getBoolean(StringTable.get(926));
          }
        catch (RuntimeException ignored)
          {
            maxTime = baseTime;
            stepTime = baseTime / 5L;

            overLimit = false;
          }

        titleField = new MenuItem(record.getString(StringTable.get(941)));

        DataRecord actionEntry = record.getChild(StringTable.get(722));
        String actionLabel = actionEntry.getString(StringTable.get(214));

        // The button is created only when the child record has a label; otherwise actionButton
        // stays null, which other methods test for.
        if (actionLabel != null)
          {
            actionButton = new ActionButton(context, actionLabel);

            actionButton.setCommand(null, actionEntry.getString(StringTable.get(225)));
            actionButton.setTooltip(actionEntry.getString(StringTable.get(219)));
          }

        sizes = new Vector();
        names = new Vector();
        colors = new Vector();

        total = 0;

        maxValue = record.getInt(StringTable.get(947));
        digits = digits(maxValue);
        extraRows = record.getInt(StringTable.get(957));

        logLines = record.getInt(StringTable.get(978));
        urlPrefix = record.getString(StringTable.get(591));

        statusLines = record.getInt(StringTable.get(1000));

        // summaryField exists only after buildLayout, so updateSummary has to follow it; entries
        // come last because addEntry repaints the chart.
        buildLayout();
        updateSummary();

        Vector entries = record.getList(StringTable.get(1016));

        for (int i = 0; i < entries.size(); i++)
          {
            DataRecord entry = (DataRecord)entries.elementAt(i);
            addEntry(entry.getString(StringTable.get(214)), entry.getInt(StringTable.get(1027)));
          }

        Vector logEntries = record.getList(StringTable.get(1038));

        for (int i = 0; i < logEntries.size(); i++)
            appendLog((String)logEntries.elementAt(i));

        setStatus(record.getString(StringTable.get(1047)));
      }

    /**
     * Expects buildLayout to have run, since titleField, summaryField, headerPanel and chart are
     * used without null checks; the optional parts are styled only when present.
     */
    public void applyTheme()
      {
        titleField.setForeground(Color.white);
        titleField.setFont(BoardView.createFont(true, false, 17));

        summaryField.setForeground(Color.white);
        summaryField.setBackground(theme.getDisabledColor());
        summaryField.setFont(BoardView.createFont(false, false, 12));

        if (topPanel != null)
            topPanel.setBackground(theme.getDisabledColor());

        if (actionButton != null)
          {
            actionButton.setBackground(theme.getDisabledColor());
            actionButton.setColors(theme.getPressedBaseColors(),
                theme.getPressedLightColors(), theme.getPressedDarkColors());
          }

        if (timerField != null)
          {
            timerField.setColors(theme.getDisabledColors());
            timerField.setBackground(theme.getHoverColor());
            timerField.setForeground(theme.getHoverColor());
          }

        headerPanel.setBackground(theme.getDisabledColor());

        // Reserves height for extraRows rows plus the 20-pixel margin that preferredSize also
        // adds; 3 extra rows give 80.
        chart.setBarSize(240, (extraRows > 0 ? 20 : 0) + 20 * extraRows);

        if (logPanel != null)
          {
            logPanel.setDimensions(240, 22 * logLines);

            logPanel.setColor(theme.getForegroundColor());
            logPanel.display.setBackground(theme.getForegroundColor());
            logPanel.setTextColor(theme.getFocusColor());
            logPanel.setBackgroundColor(theme.getOutlineColor());

            logPanel.lineHeight = 12;
            logPanel.configure(false, hasHeader, false, false);

            logPanel.titleFont = BoardView.createFont(false, false, 4);
          }

        if (statusPanel != null)
          {
            statusPanel.setDimensions(240, 22 * statusLines + 12);

            statusPanel.setColor(theme.getForegroundColor());
            statusPanel.reset();
            statusPanel.setTextColor(theme.getFocusColor());
            statusPanel.setBackgroundColor(theme.getOutlineColor());

            statusPanel.lineHeight = 12;
            statusPanel.configure(false, true, false, false);

            statusPanel.titleFont = BoardView.createFont(false, false, 4);
          }

        mainPanel.setBackground(theme.getForegroundColor());
        setBackground(theme.getOutlineColor());
      }

    /**
     * Does nothing when either the line or the log view is null.
     */
    public void appendLog(String line)
      {
        if (line != null && logPanel != null)
          {
            // Each pass drops one final character while the line still ends with the StringTable
            // suffix.
            while (line.endsWith(StringTable.get(841)))
                line = line.substring(0, line.length() - 1);

            // The first line after a start or a restart gets the character '2' in its prefix and
            // later lines get '5'; logCount drives the choice.
            logPanel.addLine(new StringBuffer(StringTable.get(843)).append(logCount > 0 ? '5' : '2').append(
                  StringTable.get(846)).append(line).toString(), true, false);

            ++logCount;
          }
      }

    /**
     * Resetting logCount before appending formats the given line as a first line again.
     */
    public void restartLog(String line)
      {
        if (logPanel != null)
          {
            logPanel.clear();
            logCount = 0;
            appendLog(line);
          }
      }

    /**
     * A null text clears the status view; otherwise its line is replaced by the prefixed text.
     */
    public void setStatus(String text)
      {
        if (statusPanel != null)
          {
            if (text == null)
                statusPanel.clear();
            else
                statusPanel.setLine(new StringBuffer(StringTable.get(831)).append(text).toString());
          }
      }

    /**
     * A null name adds the value to total without creating a row. A new name is appended to all
     * three vectors with a placeholder color that recolor replaces, while an existing name has its
     * value replaced and total adjusted by the difference, so 3 changing to 5 adds 2. Returns true
     * only when a row was added, after invalidating the chart so its preferred height is
     * recomputed.
     */
    public synchronized boolean addEntry(String name, int value)
      {
        if (name != null)
          {
            chart.preferredSize();
            int slot = names.indexOf(name);
            boolean changed = false;

            if (slot < 0)
              {
                names.addElement(name);
                sizes.addElement(new Integer(value));
                colors.addElement(theme.getShadowColors());

                total += value;
                changed = true;
              }
            else
              {
                total += value - valueAt(slot);
                sizes.setElementAt(new Integer(value), slot);
              }

            // peak only grows here; lowering a value does not reduce it.
            if (value > peak)
                peak = value;

            recolor();

            updateSummary();
            chart.repaint();

            if (changed)
              {
                chart.invalidate();
                return true;
              }
          }
        else
          {
            total += value;
            updateSummary();
          }

        return false;
      }

    /**
     * Stops the timer by restarting it with -1 values and shows the finished text, then recolors
     * so rows off the peak fall to shadow colors, and disables the action button.
     */
    public void finish()
      {
        finished = true;

        if (timerField != null)
          {
            timerField.start(context, -1L, -1L, -1L);
            timerField.setBackground(theme.getDisabledColor());
            timerField.setText(StringTable.get(826));
          }

        recolor();

        if (actionButton != null)
            actionButton.setEnabled(false);

        chart.repaint();
      }

    private final int valueAt(int index)
      {
        return ((Integer)sizes.elementAt(index)).intValue();
      }

    /**
     * The peak row gets primary colors, or accent colors when several rows tie for it. After
     * finish the other rows get shadow colors; before it, a row gets highlight colors if it could
     * still reach the peak with the points left (maxValue minus total). overLimit starts as total
     * above half of maxValue and is cleared whenever any highlight or accent row exists.
     */
    private final void recolor()
      {
        boolean overLimit = total > maxValue / 2;

        int peakCount = 0;

        for (int i = 0; i < names.size(); i++)
          if (peak == valueAt(i))
              ++peakCount;

        for (int i = 0; i < names.size(); i++)
          {
            int value = valueAt(i);
            Color[] shade;

            if (value == peak)
                shade = peakCount > 1 ? theme.getAccentColors() : theme.getPrimaryColors();
            else if (finished)
                shade = theme.getShadowColors();
            else
              {
                // With maxValue 10 and values 4 and 3, total 7 leaves 3, and 3+3 is at least 4, so
                // the second row is highlighted and overLimit is cleared; with values 6 and 1 it
                // gets 1+3=4, below 6, so the row is shadowed and overLimit stays true.
                int remaining = maxValue - total;
                shade = value + remaining >= peak ? theme.getHighlightColors() : theme.getShadowColors();
              }

            if (shade == theme.getHighlightColors() || shade == theme.getAccentColors())
                overLimit = false;

            colors.setElementAt(shade, i);
          }

        this.overLimit = overLimit;
      }

    // Required by the MouseListener interface.

    public void mouseExited(MouseEvent e)
      {
      }

    public void mouseClicked(MouseEvent e)
      {
      }

    /**
     * Active only with a urlPrefix: the row comes from undoing paint's 20*i+5 offset, so y=47
     * gives row 2, and that row's name is wrapped with urlPrefix and sent to commandSink.
     */
    public void mousePressed(MouseEvent e)
      {
        if (urlPrefix != null)
          {
            int row = (e.getY() - 5) / 20;

            // Presses below the last row are ignored; integer division truncates toward zero, so y
            // from 0 to 4 still maps to row 0.
            if (row >= names.size() || row < 0)
                return;

            String text = (String)names.get(row);
            String action = new StringBuffer(StringTable.get(164)).append(BoardView.buildText(
                urlPrefix, StringTable.get(819), text)).toString();

            commandSink.processCommand(action, false, true);
          }
      }

    public void mouseReleased(MouseEvent e)
      {
      }

    /**
     * Paints without the default background clear.
     */
    public void update(Graphics g)
      {
        super.paint(g);
      }

    public void mouseEntered(MouseEvent e)
      {
      }

    /**
     * lead is multiplied by 1000 and taken off the timer's remaining time.
     */
    public void tick(int lead)
      {
        if (timerField != null)
          {
            long mseconds = 1000 * lead;
            timerField.reduceTime(timerField.getRemainingTime() - mseconds);
          }
      }

    public TaskPanel.BarChart chart;

    /**
     * Written through BarChart.setBarSize and read by its preferredSize.
     */
    private int barWidth;
    private int barHeight;

    private long baseTime;
    private long stepTime;
    private long maxTime;

    /**
     * animated allows the icon to be drawn; overLimit is set by recolor and read by drawRow.
     */
    private boolean animated;
    private boolean overLimit;

    private Panel mainPanel;

    private MenuItem titleField;
    private MenuItem summaryField;
    private MenuItem timerField;

    private ActionButton actionButton;

    private Panel headerPanel;
    private CommandPanel topPanel;

    private BoardView logPanel;
    private BoardView statusPanel;

    /**
     * Parallel vectors with one element per row, in insertion order: the name, the value as an
     * Integer, and the Color array chosen by recolor.
     */
    private Vector names;
    private Vector sizes;
    private Vector colors;

    private final int maxValue;
    private final int digits;

    private int extraRows;
    private int logLines;
    private int statusLines;
    private int logCount;

    private boolean finished;

    private AnimationListener context;
    private final DisplayHandler commandSink;

    /**
     * total sums all values, including those added with a null name; peak is the largest value
     * seen.
     */
    private int total;
    private int peak;

    private final ColorScheme theme;

    /**
     * When null, mouse presses on rows do nothing.
     */
    private final String urlPrefix;
    private boolean hasHeader;
  }
