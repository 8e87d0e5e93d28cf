/*
 * Builds a menu widget tree from template tables, keeps its enabled, visible and scroll state
 * current each frame, lays it out into pixel rectangles and paints it. update reports whether
 * anything changed. layout then runs measure over the subtree, filling prefW, prefH, contentW,
 * contentH and the wrapped lines, and place reads those sizes to set bounds and the content strip
 * cx, cy, cw, ch. place must therefore follow measure, and paint uses only what place left. Focus
 * searches and list selection skip hidden and disabled widgets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu widget tree node built from the template tables (212 one row per template id, 213 the
 * parent/child pairs). Texts are text ids resolved through Device; images are image handles.
 * Layout: a vertical (layout 4) or horizontal (other layouts) flow of children after the own
 * content (image, icon, text); children with an anchor dock to the parent's edges first.
 */
public class Widget {

    // flags (table 212 column 1)
    public static final int FOCUSABLE = 8;
    /**
     * With this flag the widget is also hidden while its condition is inactive, and a change of
     * enabled state then forces a relayout.
     */
    public static final int HIDE_INACTIVE = 16;
    /**
     * The flag a LIST's selection moves between; it also makes the widget focusable.
     */
    public static final int SELECTABLE = 32;
    /**
     * Marks a scrolling list. Its flow is offset by scroll and never shrunk to fit, and it is
     * clipped and given a scroll bar when painted.
     */
    public static final int LIST = 64;

    /**
     * Counter behind uid, so each widget gets a distinct uid from 1 in creation order, used by
     * findById and getParentId.
     */
    private static int nextUid;
    /**
     * Both colours are shared by all widgets and stay -1 until configure runs.
     */
    private static int textColor = -1;
    private static int barColor = -1;

    private int uid = ++nextUid;
    private Widget parent;
    private Vector children = new Vector();
    /**
     * Template row, or -1 when not loaded from a template. Several widgets may share one id,
     * unlike uid.
     */
    private int id = -1;
    private int type;
    private int flags;
    private int layout;
    private int mode;
    private int style;
    private int color;
    private boolean highlighted;
    private int align;
    private int crossAlign;
    private int anchor;
    private int textAnchor;
    private int marginH;
    private int marginV;
    private int padding;
    private int spacing;
    private int minW;
    private int minH;
    /**
     * For text, icon, image and part, -1 means none; measure and paint only use values of 0 or
     * more.
     */
    private int text = -1;
    private int icon = -1;
    private int image = -1;
    private int part = -1;
    private int actionCommand;
    private int focusCommand;
    private int blurCommand;
    private int param;
    private int condition;
    /**
     * Stays -1 unless setIndex sets it; findByIndex and keepsFocus read it.
     */
    private int index = -1;
    private boolean enabled = true;
    private boolean visible = true;
    /**
     * Set by place to the full area given. It is final, so a Rect returned by getBounds reflects
     * later layouts.
     */
    private final Rect bounds = new Rect();

    // measured size, content strip (image, icon, text) and wrapped text lines
    private int prefW;
    private int prefH;
    private int contentW;
    private int contentH;
    private String[] lines;
    /**
     * The string as last measured; update compares it with the current text to notice changes.
     */
    private String measured;
    /**
     * Content strip rectangle set by place and read by paint to align the image, icon and text.
     */
    private int cx, cy, cw, ch;

    // list state
    private int scroll;
    private int targetScroll;
    private int contentTotal;
    /**
     * Index into children rather than among selectable ones; -1 means nothing is selected.
     */
    private int selected = -1;
    private boolean selectionChanged;

    /** Default text colour and the list scroll bar colour (list 297, entries 6 and 7). */
    public static void configure(int text, int bar) {
        textColor = text;
        barColor = bar;
    }

    /** One template row of {@code table}, without children. */
    public void loadTemplate(int table, int row) {
        // Columns 0 to 18 map to the fields in order, except that column 17 is minH and 18 is
        // minW. Children, index and commands are left untouched.
        id = row;
        type = CheatStore.getValue(table, row, 0);
        flags = CheatStore.getValue(table, row, 1);
        layout = CheatStore.getValue(table, row, 2);
        style = CheatStore.getValue(table, row, 3);
        color = CheatStore.getValue(table, row, 4);
        highlighted = CheatStore.getValue(table, row, 5) != 0;
        align = CheatStore.getValue(table, row, 6);
        crossAlign = CheatStore.getValue(table, row, 7);
        anchor = CheatStore.getValue(table, row, 8);
        marginH = CheatStore.getValue(table, row, 9);
        marginV = CheatStore.getValue(table, row, 10);
        padding = CheatStore.getValue(table, row, 11);
        spacing = CheatStore.getValue(table, row, 12);
        text = CheatStore.getValue(table, row, 13);
        icon = CheatStore.getValue(table, row, 14);
        image = CheatStore.getValue(table, row, 15);
        part = CheatStore.getValue(table, row, 16);
        minH = CheatStore.getValue(table, row, 17);
        minW = CheatStore.getValue(table, row, 18);
    }

    /** Template {@code row} of {@code table} with its children from the pair table {@code pairs}. */
    public void loadTemplateRow(int table, int pairs, int row) {
        // Each pair row whose first column equals this row adds a child built recursively from the
        // second column. A text id of 0 or more in the third column overrides that child's
        // template text. The pairs must form a tree, since every match recurses.
        loadTemplate(table, row);
        // The whole pair table is scanned for each widget, so children appear in pair-table order.
        int n = CheatStore.getRowCount(pairs);
        for (int i = 0; i < n; i++) {
            if (CheatStore.getValue(pairs, i, 0) == row) {
                Widget c = new Widget();
                c.loadTemplateRow(table, pairs, CheatStore.getValue(pairs, i, 1));
                int textId = CheatStore.getValue(pairs, i, 2);
                if (textId >= 0) {
                    c.text = textId;
                }
                add(c);
            }
        }
    }

    // ---- tree ----

    public void add(Widget w) {
        // null is ignored here, while insert and remove expect a widget.
        if (w != null) {
            w.parent = this;
            children.addElement(w);
        }
    }

    public void insert(int i, Widget w) {
        w.parent = this;
        // i must be between 0 and the child count.
        children.insertElementAt(w, i);
    }

    public void remove(Widget w) {
        children.removeElement(w);
        // The parent is cleared even when w was not a child.
        w.parent = null;
    }

    public int indexOf(Widget w) {
        return children.indexOf(w);
    }

    public Widget getChild(int i) {
        return (Widget) children.elementAt(i);
    }

    public int getChildCount() {
        return children.size();
    }

    public Widget find(int id) {
        // Starting from -1, decrementing never reaches 0, so the search depth is unlimited.
        return findDeep(id, -1);
    }

    /** This widget or a descendant with template id {@code id}, at most {@code depth} levels down (-1: any). */
    public Widget findDeep(int id, int depth) {
        // This widget itself counts, so depth 0 checks only this widget and depth 1 adds its
        // children.
        if (this.id == id) {
            return this;
        }
        if (depth != 0) {
            for (int i = 0; i < children.size(); i++) {
                Widget w = getChild(i).findDeep(id, depth - 1);
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** First shown, enabled descendant with one of the {@code mask} flags. */
    public Widget findChild(int mask) {
        // Depth-first in child order. A hidden or disabled child hides its whole subtree, and a
        // matching child is returned without looking inside it; this widget itself is never a
        // candidate.
        for (int i = 0; i < children.size(); i++) {
            Widget c = getChild(i);
            if (c.isShown() && c.enabled) {
                if ((c.flags & mask) != 0) {
                    return c;
                }
                Widget w = c.findChild(mask);
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    public Widget findById(int uid) {
        // Includes this widget and, unlike the other finders, ignores visibility and enabled
        // state.
        if (this.uid == uid) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Widget w = getChild(i).findById(uid);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    public Widget findByIndex(int index) {
        for (int i = 0; i < children.size(); i++) {
            Widget c = getChild(i);
            // A child with the right index that is not focusable does not stop the search inside
            // its own children.
            if (c.index == index && c.isFocusable()) {
                return c;
            }
            Widget w = c.findByIndex(index);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    public Widget findNext(Widget current, int mask, boolean wrap) {
        // The matches are gathered afresh on each call, depth-first, and the search steps one past
        // current. If current is absent, indexOf gives -1, so the first match is returned. Past
        // the end, wrap restarts at 0 and otherwise the result is null: with three matches and
        // current at 2, i is 3, which wraps to 0.
        Vector v = new Vector();
        gather(mask, v);
        int i = v.indexOf(current) + 1;
        if (i >= v.size()) {
            if (!wrap) {
                return null;
            }
            i = 0;
        }
        // With no matches and wrap set, i is 0, but the empty check returns null before elementAt
        // is reached.
        return v.isEmpty() ? null : (Widget) v.elementAt(i);
    }

    public Widget findPrevious(Widget current, int mask, boolean wrap) {
        Vector v = new Vector();
        gather(mask, v);
        // If current is absent, i is -2, so with wrap the last match is returned.
        int i = v.indexOf(current) - 1;
        if (i < 0) {
            if (!wrap) {
                return null;
            }
            i = v.size() - 1;
        }
        return v.isEmpty() ? null : (Widget) v.elementAt(i);
    }

    /**
     * Unlike findChild, this also descends into matching widgets, so nested matches follow their
     * parent in the list.
     */
    private void gather(int mask, Vector v) {
        for (int i = 0; i < children.size(); i++) {
            Widget c = getChild(i);
            if (c.isShown() && c.enabled) {
                if ((c.flags & mask) != 0) {
                    v.addElement(c);
                }
                c.gather(mask, v);
            }
        }
    }

    /** Stores the descendants with template id {@code id} from {@code out[start]}; returns the end index. */
    public int collect(int id, Widget[] out, int start) {
        // Stops once out is full. The returned index is one past the last widget stored, so it can
        // be passed as start to a later call.
        for (int i = 0; i < children.size() && start < out.length; i++) {
            Widget c = getChild(i);
            if (c.id == id) {
                out[start++] = c;
            }
            start = c.collect(id, out, start);
        }
        return start;
    }

    /** First descendant marked as part {@code k} in its template (0 image, 1 label). */
    public Widget getPart(int k) {
        // Pre-order, so a match deep inside an earlier child wins over a later direct child.
        for (int i = 0; i < children.size(); i++) {
            Widget c = getChild(i);
            if (c.part == k) {
                return c;
            }
            Widget w = c.getPart(k);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    public int getParentId() {
        // Returns the parent's uid, not its template id, and -1 for a root.
        return parent != null ? parent.uid : -1;
    }

    // ---- properties ----

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setActionCommand(int c) {
        actionCommand = c;
    }

    public int getActionCommand() {
        return actionCommand;
    }

    public void setFocusCommand(int c) {
        focusCommand = c;
    }

    public int getFocusCommand() {
        return focusCommand;
    }

    public void setBlurCommand(int c) {
        blurCommand = c;
    }

    public int getBlurCommand() {
        return blurCommand;
    }

    public void setParam(int p) {
        param = p;
    }

    /** Condition command checked through ScreenManager.isCommandActive; 0 means always active. */
    public void setCondition(int c) {
        condition = c;
    }

    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }

    public void setText(int id) {
        text = id;
    }

    public int getText() {
        return text;
    }

    public void setIcon(int id) {
        icon = id;
    }

    public void setImage(int handle) {
        image = handle;
    }

    public void setStyle(int s) {
        style = s;
    }

    public int getStyle() {
        return style;
    }

    /** Background colour (ARGB), painted while highlighted. */
    public void setColor(int argb) {
        color = argb;
    }

    public void setHighlighted(boolean b) {
        highlighted = b;
    }

    public void setAlign(int a) {
        align = a;
    }

    public void setCrossAlign(int a) {
        crossAlign = a;
    }

    public void setAnchor(int a) {
        anchor = a;
    }

    public int getAnchor() {
        return anchor;
    }

    public void setTextAnchor(int a) {
        textAnchor = a;
    }

    public void setMargin(int h, int v) {
        marginH = h;
        marginV = v;
    }

    public void setPadding(int p) {
        padding = p;
    }

    public void setSpacing(int s) {
        spacing = s;
    }

    public void setMinSize(int w, int h) {
        minW = w;
        minH = h;
    }

    /** 4 stacks the children vertically, any other value lines them up horizontally. */
    public void setLayout(int k) {
        layout = k;
    }

    /** Mode 2 hides the widget. */
    public void setMode(int m) {
        mode = m;
    }

    public void setSelectable(boolean b) {
        // Sets or clears only SELECTABLE, keeping the other template flags.
        flags = b ? flags | SELECTABLE : flags & ~SELECTABLE;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFocusable() {
        // Either FOCUSABLE or SELECTABLE is enough.
        return (flags & (FOCUSABLE | SELECTABLE)) != 0;
    }

    public boolean keepsFocus() {
        // Also needs an index from setIndex; the default -1 makes this false.
        return isFocusable() && index >= 0;
    }

    private boolean isShown() {
        // Mode 2 hides the widget whatever visible says. Every finder, measure and paint go
        // through this test.
        return visible && mode != 2;
    }

    private boolean vertical() {
        return layout == 4;
    }

    // ---- state ----

    /** Re-evaluates conditions and advances list scrolling; true when a relayout is needed. */
    public boolean update(ScreenManager sm) {
        boolean relayout = false;
        // A change of enabled state forces a relayout only for HIDE_INACTIVE widgets, because
        // measure and place look at visibility, not at enabled.
        boolean on = condition == 0 || sm.isCommandActive(condition);
        if (on != enabled) {
            enabled = on;
            relayout = (flags & HIDE_INACTIVE) != 0;
        }
        // Visibility follows the condition only with HIDE_INACTIVE. Without it, a widget keeps
        // whatever setVisible gave it.
        if ((flags & HIDE_INACTIVE) != 0 && visible != on) {
            visible = on;
            relayout = true;
        }
        // a text changed since the last layout (settings, language, counters)
        if (measured != null && !measured.equals(Device.getString(text))) {
            relayout = true;
        }
        if (scroll != targetScroll) {
            // Halves the distance each frame and snaps once the step truncates to 0. From 0 toward
            // 10 the scroll goes 5, 7, 8, 9, 10.
            int d = (targetScroll - scroll) / 2;
            scroll = d == 0 ? targetScroll : scroll + d;
            relayout = true;
        }
        for (int i = 0; i < children.size(); i++) {
            // Every child is updated even after a relayout is already known, so all conditions and
            // scrolls advance in the same frame.
            relayout |= getChild(i).update(sm);
        }
        return relayout;
    }

    public void reset() {
        scroll = 0;
        targetScroll = 0;
        selected = -1;
    }

    public void selectNext() {
        select(1);
    }

    public void selectPrevious() {
        select(-1);
    }

    private void select(int dir) {
        // pick moves to the next selectable child in direction dir. Only when none exists and
        // nothing was selected does the list scroll one line of font 1 instead. With the last
        // selectable item already selected, nothing happens.
        if (!pick(dir) && selected < 0) {
            // nothing selectable: scroll one line
            int step = Device.fontHeight(1);
            targetScroll = Math.max(0, Math.min(maxScroll(), targetScroll + dir * step));
        }
    }

    private boolean pick(int dir) {
        int n = children.size();
        // Starts next to the current selection. From -1 going forward that is child 0; going back
        // from -1 the loop does not run.
        for (int i = selected + dir; i >= 0 && i < n; i += dir) {
            Widget c = getChild(i);
            if (c.isShown() && c.enabled && (c.flags & SELECTABLE) != 0) {
                selected = i;
                selectionChanged = true;
                // ensureVisible works from the bounds of the last place, so the new target is
                // based on the previous layout.
                ensureVisible(c);
                return true;
            }
        }
        return false;
    }

    public Widget getSelectedChild() {
        // Picks the first selectable child on demand but clears selectionChanged, so this first
        // pick is not reported as a move. If nothing is selectable the result is null.
        if (selected < 0 && !children.isEmpty()) {
            pick(1);
            selectionChanged = false;
        }
        return selected >= 0 && selected < children.size() ? getChild(selected) : null;
    }

    /** Scrolls so that the descendant {@code w} lies inside this list's view. */
    public void ensureVisible(Widget w) {
        // Climbs from w to the ancestor that is a direct child of this; if w is not below this,
        // nothing changes.
        Widget p = w;
        while (p != null && p.parent != this) {
            p = p.parent;
        }
        if (p == null) {
            return;
        }
        // w's bounds come from the last place and already include the scroll shift. Adding scroll
        // and subtracting viewTop gives its offset within the content: viewTop 10, scroll 20 and
        // w.top 15 give 25.
        Rect b = w.bounds;
        int viewTop = bounds.top + padding;
        int viewBottom = bounds.bottom - padding;
        int top = b.top + scroll - viewTop;
        int bottom = b.bottom + scroll - viewTop;
        // Scrolls up just enough to show the top, or else down just enough to show the bottom. The
        // comparisons use targetScroll, so repeated moves while easing build on the pending
        // target. The result is clamped to 0..maxScroll.
        if (top < targetScroll) {
            targetScroll = top;
        } else if (bottom > targetScroll + viewBottom - viewTop) {
            targetScroll = bottom - (viewBottom - viewTop);
        }
        targetScroll = Math.max(0, Math.min(maxScroll(), targetScroll));
    }

    private int maxScroll() {
        // Content height minus the view between the paddings, never negative. contentTotal comes
        // from the last measure.
        return Math.max(0, contentTotal - (bounds.getHeight() - 2 * padding));
    }

    /** True for one frame after the list selection moved. */
    public boolean takeSelectionChanged() {
        boolean b = selectionChanged;
        selectionChanged = false;
        return b;
    }

    public boolean isScrolling() {
        return scroll != targetScroll;
    }

    // ---- layout ----

    private static int imageW(int handle) {
        // A negative handle, or one with no image, counts as size 0.
        Image img = handle >= 0 ? CheatStore.getImage(handle) : null;
        return img == null ? 0 : img.getWidth();
    }

    private static int imageH(int handle) {
        Image img = handle >= 0 ? CheatStore.getImage(handle) : null;
        return img == null ? 0 : img.getHeight();
    }

    /** Measures own content and children; {@code maxW} limits text width (wrapping). */
    private void measure(int maxW) {
        // inner is the width inside the padding. Own content is measured first, and then docked
        // and flow children.
        int inner = maxW - 2 * padding;
        int iw = imageW(image) + imageW(icon);
        int ih = Math.max(imageH(image), imageH(icon));
        int tw = 0;
        int th = 0;
        lines = null;
        measured = null;
        if (text >= 0) {
            Font f = Device.getFont(style);
            measured = Device.getString(text);
            // For example, maxW 100, padding 4 and a 20-wide icon leave 92 - 20 - 2 = 70 pixels
            // for text. The width never drops below one 'W', so a line can always hold at least
            // one wide character.
            lines = wrap(measured, f, Math.max(f.charWidth('W'), inner - iw - (iw > 0 ? 2 : 0)));
            for (int i = 0; i < lines.length; i++) {
                tw = Math.max(tw, f.stringWidth(lines[i]));
            }
            th = lines.length * f.getHeight();
        }
        // The 2-pixel gap is counted only when both images and text are present.
        contentW = iw + tw + (iw > 0 && tw > 0 ? 2 : 0);
        contentH = Math.max(ih, th);
        boolean vert = vertical();
        int w = contentW;
        int h = contentH;
        int stripW = 0, stripH = 0, sideW = 0, sideH = 0, cornerW = 0, cornerH = 0;
        // first stays true until something is in the flow, so spacing goes only between items,
        // never before the first.
        boolean first = contentW == 0 && contentH == 0;
        // docked children first: those on the sides narrow the flow
        for (int i = 0; i < children.size(); i++) {
            Widget c = getChild(i);
            if (!c.isShown() || c.anchor == 0) {
                continue;
            }
            // Docked children are measured against the whole inner width minus their own margins,
            // not against the width left by side columns.
            c.measure(inner - 2 * c.marginH);
            int childW = c.prefW + 2 * c.marginH;
            int childH = c.prefH + 2 * c.marginV;
            // Anchor bits are the MIDP Graphics ones. With no horizontal bit (LEFT, RIGHT,
            // HCENTER) the child is a full-width top or bottom strip, and strip heights add up.
            // With no vertical bit (TOP, BOTTOM, VCENTER) it is a full-height side column, and
            // widths add up. With both it sits in a corner, and only the largest size counts.
            if ((c.anchor & 0x0d) == 0) {
                stripH += childH;
                stripW = Math.max(stripW, childW);
            } else if ((c.anchor & 0x32) == 0) {
                sideW += childW;
                sideH = Math.max(sideH, childH);
            } else {
                cornerW = Math.max(cornerW, childW);
                cornerH = Math.max(cornerH, childH);
            }
        }
        // a row gives each child the width that is left
        int rest = inner - sideW - (vert ? 0 : w);
        // In a row, each child is measured against what earlier siblings left; in a column every
        // child gets the same rest. For example, inner 200, own content 40 wide, spacing 4 and no
        // margins: rest is 160 and the first child is measured at 156. If that child takes 60,
        // rest drops to 96 and the next child is measured at 92.
        for (int i = 0; i < children.size(); i++) {
            Widget c = getChild(i);
            if (!c.isShown() || c.anchor != 0) {
                continue;
            }
            c.measure(rest - 2 * c.marginH - (vert || first ? 0 : spacing));
            int childW = c.prefW + 2 * c.marginH;
            int childH = c.prefH + 2 * c.marginV;
            if (vert) {
                w = Math.max(w, childW);
                h += childH + (first ? 0 : spacing);
                first = false;
            } else {
                h = Math.max(h, childH);
                rest -= childW + (first ? 0 : spacing);
                w += childW + (first ? 0 : spacing);
                first = false;
            }
        }
        // Flow height (own content plus flow children), used by place for columns and by the list
        // scroll range.
        contentTotal = h;
        // For example, flow width 100, side columns 20, strips 80 wide and padding 4 give max(120,
        // 80) + 8 = 128, unless minW is larger.
        prefW = Math.max(minW, Math.max(w + sideW, Math.max(stripW, cornerW)) + 2 * padding);
        prefH = Math.max(minH, Math.max(h + stripH, Math.max(sideH, cornerH)) + 2 * padding);
    }

    /**
     * Splits on newlines, then breaks each paragraph at the last space at or before the longest
     * fitting prefix. A word too wide for the line is cut at that prefix, and if not even one
     * character fits, one is taken anyway, so the loop always advances. The remainder is trimmed,
     * dropping spaces at a break. An empty string gives one empty line, and a trailing newline
     * adds one.
     */
    private static String[] wrap(String s, Font f, int width) {
        Vector v = new Vector();
        int start = 0;
        int n = s.length();
        while (start <= n) {
            int nl = s.indexOf('\n', start);
            int end = nl < 0 ? n : nl;
            String para = s.substring(start, end);
            while (f.stringWidth(para) > width) {
                int cut = para.length();
                // Shrinks the prefix one character at a time until it fits.
                while (cut > 0 && f.substringWidth(para, 0, cut) > width) {
                    cut--;
                }
                int sp = para.lastIndexOf(' ', cut);
                if (sp > 0) {
                    cut = sp;
                } else if (cut == 0) {
                    cut = 1;
                }
                v.addElement(para.substring(0, cut));
                para = para.substring(cut).trim();
            }
            v.addElement(para);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Measures and places this widget and its subtree into {@code r}. */
    public void layout(Rect r, ScreenManager sm) {
        int x = r.left;
        int y = r.top;
        int w = r.getWidth();
        int h = r.getHeight();
        // Measures with the full width of r; place then uses r's size as given, not the preferred
        // size.
        measure(w);
        place(x, y, w, h);
    }

    private void place(int x, int y, int w, int h) {
        // Bounds take the whole offered area. The edges below start inside the padding and move
        // inward as docked children claim strips and columns.
        bounds.set(x, y, w, h);
        int left = x + padding;
        int top = y + padding;
        int right = x + w - padding;
        int bottom = y + h - padding;
        // docked children first
        for (int i = 0; i < children.size(); i++) {
            Widget c = getChild(i);
            int a = c.anchor;
            if (!c.isShown() || a == 0) {
                continue;
            }
            // A strip spans the current inner width and a column the current inner height;
            // anything else keeps its preferred size. Earlier docked children have already moved
            // the edges, so later ones fit inside what is left.
            int childW = (a & 0x0d) == 0 ? right - left - 2 * c.marginH : c.prefW;
            int childH = (a & 0x32) == 0 ? bottom - top - 2 * c.marginV : c.prefH;
            // RIGHT wins over HCENTER, and otherwise the child sits at the left edge plus its
            // margin.
            int px = (a & Graphics.RIGHT) != 0 ? right - c.marginH - childW : (a & Graphics.HCENTER) != 0 ? (left + right - childW) / 2 : left + c.marginH;
            int py = (a & Graphics.BOTTOM) != 0 ? bottom - c.marginV - childH : (a & Graphics.VCENTER) != 0 ? (top + bottom - childH) / 2 : top + c.marginV;
            c.place(px, py, childW, childH);
            // Only strips and columns move the edges; corner children reserve no space. A top
            // strip 20 high with margin 2 moves top down by 24.
            if ((a & 0x0d) == 0) {
                if ((a & Graphics.TOP) != 0) {
                    top += childH + 2 * c.marginV;
                } else if ((a & Graphics.BOTTOM) != 0) {
                    bottom -= childH + 2 * c.marginV;
                }
            } else if ((a & 0x32) == 0) {
                if ((a & Graphics.LEFT) != 0) {
                    left += childW + 2 * c.marginH;
                } else if ((a & Graphics.RIGHT) != 0) {
                    right -= childW + 2 * c.marginH;
                }
            }
        }
        int innerW = right - left;
        int innerH = bottom - top;
        boolean vert = vertical();
        boolean list = (flags & LIST) != 0;
        // textAnchor overrides align for both the flow offset and the content alignment in paint.
        int a = textAnchor != 0 ? textAnchor : align;
        // own content strip
        if (vert) {
            cx = left;
            cy = top;
            cw = innerW;
            ch = contentH;
        } else {
            cx = left;
            cy = top;
            cw = contentW;
            ch = innerH;
        }
        // A leaf gets the whole inner area as its content strip, so its alignment works across the
        // full box.
        if (children.isEmpty()) {
            cw = innerW;
            ch = innerH;
        }
        // flow children: shrink lists (or the widest child in a row) when space runs short
        int total = vert ? contentTotal : contentW;
        // total is the space the flow needs: in a column, the measured height; in a row, own
        // content plus each child with its margins and spacing.
        int flowCount = 0;
        Widget stretch = null;
        for (int i = 0; i < children.size(); i++) {
            Widget c = getChild(i);
            if (!c.isShown() || c.anchor != 0) {
                continue;
            }
            if (!vert) {
                total += c.prefW + 2 * c.marginH + (flowCount > 0 || contentW > 0 ? spacing : 0);
            }
            // The stretch child is the last LIST child if there is one; otherwise it is the widest
            // child in a row, or else the first child.
            if (stretch == null || (c.flags & LIST) != 0 || (!vert && c.prefW > stretch.prefW && (stretch.flags & LIST) == 0)) {
                stretch = c;
            }
            flowCount++;
        }
        // over > 0 means the flow does not fit. A non-list widget takes the whole excess from the
        // stretch child. In a column its height is cut; in a row it is measured again at the
        // narrower width, so its text rewraps, and then that width is fixed. A 300-wide row in 240
        // gives over 60, so a 150-wide stretch child becomes 90.
        int over = total - (vert ? innerH : innerW);
        if (!list && over > 0 && stretch != null) {
            if (vert) {
                stretch.prefH = Math.max(0, stretch.prefH - over);
            } else {
                int nw = Math.max(0, stretch.prefW - over);
                stretch.measure(nw);
                stretch.prefW = nw;
            }
            // After shrinking, the flow fits, so no alignment offset applies below.
            over = 0;
        }
        if (vert) {
            int py;
            if (list) {
                // A list shifts its whole flow, own content included, up by scroll. Centring and
                // bottom alignment apply only when the flow is smaller than the box. With innerH
                // 100, a 60-high flow and VCENTER, over is -40 and the flow starts 20 below top.
                py = top - scroll;
            } else if ((a & Graphics.VCENTER) != 0 && over < 0) {
                py = top - over / 2;
            } else if ((a & Graphics.BOTTOM) != 0 && over < 0) {
                py = top - over;
            } else {
                py = top;
            }
            // The content strip moves with the flow, so a list's own text scrolls too.
            cy = py;
            py += contentH;
            boolean first = contentH == 0;
            for (int i = 0; i < children.size(); i++) {
                Widget c = getChild(i);
                if (!c.isShown() || c.anchor != 0) {
                    continue;
                }
                if (!first) {
                    py += spacing;
                }
                first = false;
                // Children fill the inner width unless crossAlign is set and they are narrower.
                // They then keep prefW and move right, move to the centre, or stay left.
                int childW = innerW - 2 * c.marginH;
                int px = left + c.marginH;
                if (c.crossAlign != 0 && c.prefW < childW) {
                    px = (c.crossAlign & Graphics.RIGHT) != 0 ? right - c.marginH - c.prefW : (c.crossAlign & Graphics.HCENTER) != 0 ? (left + right - c.prefW) / 2 : px;
                    childW = c.prefW;
                }
                // Height is always prefH; the next child starts after it and both vertical
                // margins.
                c.place(px, py + c.marginV, childW, c.prefH);
                py += c.prefH + 2 * c.marginV;
            }
        } else {
            int px = left;
            if ((a & Graphics.HCENTER) != 0 && over < 0) {
                px -= over / 2;
            } else if ((a & Graphics.RIGHT) != 0 && over < 0) {
                px -= over;
            }
            // A leaf keeps cx at left, because paint already aligns its content across the full
            // strip, and shifting cx too would apply the alignment twice.
            if (!children.isEmpty()) {
                cx = px;
            }
            px += contentW;
            boolean first = contentW == 0;
            for (int i = 0; i < children.size(); i++) {
                Widget c = getChild(i);
                if (!c.isShown() || c.anchor != 0) {
                    continue;
                }
                if (!first) {
                    px += spacing;
                }
                first = false;
                // As in the column case, children fill the inner height unless crossAlign shrinks
                // them to prefH at the bottom, centre or top.
                int childH = innerH - 2 * c.marginV;
                int py = top + c.marginV;
                if (c.crossAlign != 0 && c.prefH < childH) {
                    py = (c.crossAlign & Graphics.BOTTOM) != 0 ? bottom - c.marginV - c.prefH : (c.crossAlign & Graphics.VCENTER) != 0 ? (top + bottom - c.prefH) / 2 : py;
                    childH = c.prefH;
                }
                // The left margin is added here and the right one after the child, so each child
                // occupies prefW plus both margins.
                c.place(px + c.marginH, py, c.prefW, childH);
                px += c.prefW + 2 * c.marginH;
            }
        }
    }

    // ---- paint ----

    public void paint(Graphics2 g) {
        // A hidden widget skips its whole subtree.
        if (!isShown()) {
            return;
        }
        // The background is painted only while highlighted, and only with a non-zero colour.
        if (highlighted && color != 0) {
            g.setColor(color);
            g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        }
        int a = textAnchor != 0 ? textAnchor : align;
        // The contentW by contentH block is aligned inside the strip. With HCENTER, cw 100 and
        // contentW 40, it starts at cx + 30.
        int x = (a & Graphics.HCENTER) != 0 ? cx + (cw - contentW) / 2 : (a & Graphics.RIGHT) != 0 ? cx + cw - contentW : cx;
        int y = (a & Graphics.VCENTER) != 0 ? cy + (ch - contentH) / 2 : (a & Graphics.BOTTOM) != 0 ? cy + ch - contentH : cy;
        // end is the block's right edge. Each text line is aligned between x, after the images,
        // and end.
        int end = x + contentW;
        if (image >= 0) {
            // Images are centred vertically on the block's middle through the LEFT | VCENTER
            // anchor.
            g.drawImageAnchored(image, x, y + contentH / 2, Graphics.LEFT | Graphics.VCENTER);
            x += imageW(image);
        }
        if (icon >= 0) {
            g.drawImageAnchored(icon, x, y + contentH / 2, Graphics.LEFT | Graphics.VCENTER);
            x += imageW(icon) + 2;
        }
        if (lines != null) {
            Font f = Device.getFont(style);
            g.setFont(f);
            // Styles 2 and 3 use fixed colours, and others use the shared textColor.
            g.setColor(style == 2 ? 0xffffff00 : style == 3 ? 0xff808080 : textColor);
            // Centres the text lines vertically in the block, which matters when an image is
            // taller than the text.
            int ty = y + (contentH - lines.length * f.getHeight()) / 2;
            for (int i = 0; i < lines.length; i++) {
                int lw = f.stringWidth(lines[i]);
                // Each line is aligned on its own, so short wrapped lines centre or right-align
                // individually.
                int lx = (a & Graphics.HCENTER) != 0 ? (x + end - lw) / 2 : (a & Graphics.RIGHT) != 0 ? end - lw : x;
                g.drawString(lines[i], lx, ty, Graphics.TOP | Graphics.LEFT);
                ty += f.getHeight();
            }
        }
        boolean list = (flags & LIST) != 0;
        if (list) {
            // A list's children are clipped to its bounds, since scrolling moves them outside; the
            // clip is restored after the scroll bar.
            g.saveClip();
            g.clipTo(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        }
        for (int i = 0; i < children.size(); i++) {
            getChild(i).paint(g);
        }
        if (list) {
            int view = bounds.getHeight() - 2 * padding;
            if (contentTotal > view && view > 0) {
                // The bar's height is the visible share of the track, at least 4 pixels, and its
                // offset is scroll's share of maxScroll. A 100 view over 400 of content gives a
                // 25-pixel bar; at scroll 300, the maximum, it sits 75 below the track top.
                int bh = Math.max(4, view * view / contentTotal);
                int by = bounds.top + padding + (view - bh) * scroll / Math.max(1, maxScroll());
                g.setColor(barColor);
                // The bar is 2 pixels wide and leaves the rightmost pixel column of the bounds
                // empty.
                g.fillRect(bounds.right - 3, by, 2, bh);
            }
            g.restoreClip();
        }
    }
}
