/*
 * Builds a full-screen overlay for a pet or vehicle: a dimmed scrim with a centred card that holds
 * a header, an empty-state message and a scrolling body. show() takes a tab-separated text
 * snapshot and keeps it in last. rebuild() parses that snapshot's tagged lines and recreates the
 * accessory slots, the bag grid and the skill chips. Taps send requests through
 * CylavikActivity.nativeText, using ids offset from base or the fixed ids 134 and 135, and the
 * panel waits for the next snapshot to show the result. last and choosingSlot are kept between
 * rebuilds; close() and hide() clear last so the next show() always re-renders.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/** The pet / vehicle panel: accessory slots, bag items it can wear, the
 *  satiety (or battery) bar, and (pet only) the two skill slots. The same
 *  screen serves both pets (native text ids from 130) and vehicles (from 160);
 *  the id range and field labels are picked at construction time. */
public class PetPanel extends FrameLayout {
    private static final int GOLD = 0xFFE7C77F;
    private static final int SOFT = 0xFFC9C2DD;
    private static final int WHITE = 0xFFF3F0FA;
    /**
     * Scale factor from ServerCard.pictureScale. Every size passed through px(), text() or box()
     * is multiplied by it rather than by display density.
     */
    private final float s;
    private final boolean vehicle;
    private final int base; // first native text id of this panel
    private final TextView title;
    private final TextView empty;
    private final View body;
    private final TextView info;
    private final Bar satiety;
    private final LinearLayout slots;
    private final GridLayout bagGrid;
    private final View skillsTitle;
    private final LinearLayout skillRows;
    private final LinearLayout skillChoices;

    /**
     * Snapshot text last rendered. show() compares incoming text against it to skip rebuilds, and
     * rebuild() re-reads it when only choosingSlot changed.
     */
    private String last = "";
    /**
     * Index of the skill slot whose choice row is open: 0 or 1, or -1 when the row is closed. It
     * survives rebuilds and is reset only when the panel becomes visible or a choice is sent.
     */
    private int choosingSlot = -1;
    /**
     * value is in tenths of a percent, where 1000 is full. For example, 455 fills 45.5% of the
     * width and reads "Satiety 45.5%". Values under 200 draw red; all others draw green.
     */
    private final class Bar extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int value;
        Bar(Context c){super(c);}
        @Override protected void onDraw(Canvas canvas) {
            float w=getWidth(), h=getHeight();
            p.setColor(0xFF0C0A14);
            canvas.drawRect(0,0,w,h,p);
            p.setColor(value < 200 ? 0xFFD9534F : 0xFF5FB86A);
            // Only the fill is clamped to 0..1000. A value of 1200 fills the bar, but the label
            // still prints 120.0%.
            canvas.drawRect(0,0,w*Math.max(0,Math.min(1000,value))/1000f,h,p);
            p.setColor(WHITE);
            p.setTextSize(h*0.62f);
            p.setTextAlign(Paint.Align.CENTER);
            p.setFakeBoldText(true);
            canvas.drawText(String.format(Locale.US, (vehicle ? "Battery" : "Satiety")
                            + " %.1f%%", value/10f),
                    w/2f, h*0.72f, p);
        }
    }

    /**
     * A square tile that draws a cached icon for id, or label when there is no icon. id < 0 means
     * there is no icon to look up.
     */
    private final class Cell extends View {
        final long id;
        final String label;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Cell(Context c, long id, String label, final Runnable tap) {
            super(c);
            this.id = id; this.label = label;
            Ui.pressEffect(this);
            setOnClickListener(v -> { if (tap != null) tap.run(); });
        }
        @Override protected void onDraw(Canvas canvas) {
            float w=getWidth(), h=getHeight();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0C0A14);
            canvas.drawRect(0,0,w,h,p);
            Bitmap bm = id < 0 ? null
                    : ControlsOverlay.ICONS.get(0x100000000L | (id & 0xFFFFFFFFL));
            if (bm != null) canvas.drawBitmap(bm, null,
                    new RectF(2,2,w-2,h-2), p);
            else if (label != null) {
                p.setColor(0xFF6A5A98);
                p.setTextSize(h*0.32f);
                p.setTextAlign(Paint.Align.CENTER);
                p.setFakeBoldText(true);
                canvas.drawText(label, w/2f, h/2f + h*0.11f, p);
            }
            p.setStyle(Paint.Style.STROKE);
            // Keeps the border at least one pixel wide when s is small.
            p.setStrokeWidth(Math.max(1f,2*s));
            p.setColor(0xFF8D7BB8);
            canvas.drawRect(1,1,w-1,h-1,p);
        }
    }

    public PetPanel(Context c) {
        this(c, false);
    }

    /**
     * All views are created once here. Later calls only change their contents and visibility.
     */
    public PetPanel(Context c, boolean vehicle) {
        super(c);
        this.vehicle=vehicle;
        // Request ids are offsets from base: +1 close, +2 wear a bag item, +3 take off an
        // accessory, +4 ride (vehicle only). On a pet panel these are 131 to 133.
        this.base=vehicle?160:130;
        s = ServerCard.pictureScale(c);
        setClickable(true);
        setBackgroundColor(0x66000000);
        // A tap on the scrim closes the panel. The card itself is clickable, so taps on it are
        // consumed before they reach here.
        setOnClickListener(v -> close());

        LinearLayout panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true); // clicks never reach the scrim behind
        panel.setBackground(box(0x8E191428, 0xFF8A6CC8,8,3));
        panel.setElevation(14 * Ui.dp(c));
        FrameLayout header=new FrameLayout(c);
        GradientDrawable hb=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF6A45B0,0xFF3B2470});
        // Radii come in x/y pairs clockwise from top-left, so only the two top corners of the
        // header are rounded.
        float r=8*s; hb.setCornerRadii(new float[]{r,r,r,r,0,0,0,0});
        header.setBackground(hb);
        title=text(c, vehicle?"Vehicle":"Pet", 32, WHITE, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(108),0,px(90),0);
        header.addView(title,new FrameLayout.LayoutParams(-1,-1));
        Chrome.backAndClose(c, s, header, this::close);
        panel.addView(header,new LinearLayout.LayoutParams(-1,px(60)));

        // Shown instead of the body when the snapshot has no P line.
        empty=text(c, vehicle
                ?"Wear your vehicle (board or bike) first."
                :"Summon your pet first: use its pet card from the bag.", 24,
                SOFT, false);
        empty.setSingleLine(false);
        empty.setPadding(px(28),px(28),px(28),px(28));
        panel.addView(empty);

        body=new ScrollView(c);
        LinearLayout content=new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(px(22),px(12),px(22),px(16));
        ((ScrollView)body).addView(content);

        // satiety / battery bar + feed or ride button
        LinearLayout infoRow=new LinearLayout(c);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        info=text(c, "", 22, SOFT, false);
        infoRow.addView(info,new LinearLayout.LayoutParams(0,-2,1));
        satiety=new Bar(c);
        infoRow.addView(satiety,new LinearLayout.LayoutParams(px(360),px(30)));
        TextView feed=text(c, vehicle ? "RIDE / GET OFF" : "FEED", 22,
                WHITE, true);
        feed.setGravity(Gravity.CENTER);
        feed.setBackground(box(0xFF3B2470,GOLD,6,2));
        // The vehicle button sends base+4 (164) and closes the panel. The pet button sends 135 and
        // stays open, so the new satiety arrives with the next snapshot.
        feed.setOnClickListener(v -> {
            if (vehicle) {
                CylavikActivity.nativeText(base + 4, "");
                close();
            } else {
                CylavikActivity.nativeText(135, "");
            }
        });
        LinearLayout.LayoutParams fp=
                new LinearLayout.LayoutParams(px(230),px(50));
        fp.setMargins(px(18),0,0,0);
        infoRow.addView(feed,fp);
        content.addView(infoRow);

        content.addView(section(c,"Accessories (tap one to take it off)"));
        slots=new LinearLayout(c);
        content.addView(slots);

        content.addView(section(c,"Bag items it can wear (tap to wear)"));
        bagGrid=new GridLayout(c);
        bagGrid.setColumnCount(12);
        content.addView(bagGrid);

        skillsTitle = section(c,"Skills (tap a slot, then a skill)");
        content.addView(skillsTitle);
        skillRows=new LinearLayout(c);
        content.addView(skillRows);
        HorizontalScrollView hs=new HorizontalScrollView(c);
        hs.setHorizontalScrollBarEnabled(false);
        skillChoices=new LinearLayout(c);
        hs.addView(skillChoices);
        LinearLayout.LayoutParams hsp=
                new LinearLayout.LayoutParams(-1,-2);
        hsp.setMargins(0,px(10),0,0);
        content.addView(hs,hsp);

        // A zero height with weight 1 makes the scroll body fill whatever height the header and
        // empty-state message leave.
        panel.addView(body,new LinearLayout.LayoutParams(-1,0,1));
        android.util.DisplayMetrics dm=getResources().getDisplayMetrics();
        // Using max and min makes the card 66% of the longer screen side wide and 94% of the
        // shorter side tall, whatever the orientation.
        int sw=Math.max(dm.widthPixels,dm.heightPixels);
        int sh=Math.min(dm.widthPixels,dm.heightPixels);
        addView(panel,new FrameLayout.LayoutParams(
                (int)(sw*0.66f),(int)(sh*0.94f),Gravity.CENTER));
    }

    /**
     * Converts a design size to pixels through s. With s = 1.5, px(60) gives 90.
     */
    private int px(float dp) { return Math.round(dp*s); }

    private TextView section(Context c, String t) {
        TextView v=text(c,t,21,GOLD,true);
        v.setPadding(0,px(18),0,px(8));
        return v;
    }

    private TextView text(Context c, String t, float dp, int color, boolean bold) {
        TextView v=new TextView(c);
        v.setText(t); v.setTextColor(color);
        v.setTypeface(Typeface.SANS_SERIF,
                bold?Typeface.BOLD:Typeface.NORMAL);
        // The size is set in raw pixels as dp*s, so the dp argument is scaled by the panel factor
        // and not by the system density.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX,dp*s);
        v.setIncludeFontPadding(false);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        return v;
    }

    private GradientDrawable box(int fill,int stroke,float dp,float swt) {
        GradientDrawable d=new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp*s);
        // A stroke colour of 0 means no border. Otherwise the width is at least one pixel.
        if (stroke!=0) d.setStroke(Math.max(1,px(swt)),stroke);
        return d;
    }

    /**
     * A pill-shaped label used for the skill slots and skill choices. selected switches its text
     * colour, gradient and border.
     */
    private TextView chip(Context c, String t, boolean selected, float dp) {
        TextView v=text(c,t,dp,selected?WHITE:SOFT,true);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setPadding(px(18),0,px(18),0);
        GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            selected?new int[]{0xFF8A62D6,0xFF5B3D99}:new int[]{0xFF4A4756,0xFF2A2833});
        d.setCornerRadius(6*s);
        d.setStroke(Math.max(1,px(2)),selected?0xFFC6B2F0:0xFF6E6A7C);
        v.setBackground(d);
        Ui.pressEffect(v);
        return v;
    }

    /** Shows the panel and re-renders it when the text changed. */
    void show(String text) {
        // Becoming visible again closes any skill chooser left open from the previous session.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            choosingSlot = -1;
        }
        bringToFront();
        // null keeps the current content. Identical text skips the rebuild, but the panel is still
        // brought to the front.
        if (text == null || text.equals(last)) return;
        last = text;
        rebuild();
    }

    /**
     * Parses last line by line. The limit of -1 keeps trailing empty fields. P holds the name,
     * info text, bar value and dual flag. A holds slot, icon and name. K holds skill slot and
     * skill id. L holds skill id and name. B lines are bag items. Lines that are too short or have
     * an unknown tag are ignored. A later line replaces an earlier one for the same P, A slot or K
     * slot.
     */
    private void rebuild() {
        Context c = getContext();
        int slotCount = vehicle ? 4 : 2;
        String[] pet = null;
        String[][] a = new String[slotCount][];
        // -1 stands for "no skill known" for each of the two skill slots.
        long[] k = {-1, -1};
        ArrayList<String[]> l = new ArrayList<>();
        ArrayList<String[]> bag = new ArrayList<>();
        for (String line : last.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length >= 5 && "P".equals(f[0])) pet = f;
            else if (f.length >= 4 && "A".equals(f[0])) {
                int sl = (int) parse(f[1]);
                // Out-of-range slots are dropped. For example, slot 2 on a pet panel, which has
                // only two slots, is ignored.
                if (sl >= 0 && sl < slotCount) a[sl] = f;
            }
            else if (f.length >= 3 && "K".equals(f[0])) {
                int sel = (int) parse(f[1]);
                if (sel == 0 || sel == 1) k[sel] = parse(f[2]);
            }
            else if (f.length >= 3 && "L".equals(f[0])) l.add(f);
            else if (f.length >= 6 && "B".equals(f[0])) bag.add(f);
        }
        empty.setVisibility(pet == null ? VISIBLE : GONE);
        body.setVisibility(pet == null ? GONE : VISIBLE);
        if (pet == null) { title.setText(vehicle ? "Vehicle" : "Pet"); return; }
        skillsTitle.setVisibility(vehicle ? GONE : VISIBLE);
        skillRows.setVisibility(vehicle ? GONE : VISIBLE);
        skillChoices.setVisibility(vehicle ? GONE : VISIBLE);
        // Slot B is usable only when the P line's fifth field is exactly "1".
        boolean dual = "1".equals(pet[4]);
        title.setText(pet[1]); // pet/vehicle name
        info.setText(pet[2]);
        satiety.value = (int)parse(pet[3]);
        satiety.invalidate();
        slots.removeAllViews();
        String[] names = vehicle
                ? new String[]{"Skin","A","B","C"} : new String[]{"A","B"};
        for (int i=0;i<slotCount;i++) {
            String[] e=a[i];
            LinearLayout r=new LinearLayout(c);
            r.setGravity(Gravity.CENTER_VERTICAL);
            // An empty slot gets icon -1, so its Cell draws the slot letter instead.
            long icon = e == null ? -1 : parse(e[2]);
            // Empty slots render too; only an occupied slot sends the
            // take-off request.
            slots.addView(r, new LinearLayout.LayoutParams(0,-2,1));
            final int sl=i;
            r.addView(new Cell(c, icon, names[i],
                    e == null ? null : () ->
                    CylavikActivity.nativeText(base + 3, String.valueOf(sl))),
                new LinearLayout.LayoutParams(px(96),px(96)));
            TextView name=text(c, e == null ? "Empty" : e[3],
                    21, e == null ? SOFT : WHITE, e != null);
            name.setPadding(px(12),0,px(24),0);
            r.addView(name,new LinearLayout.LayoutParams(0,-2,1));
        }

        bagGrid.removeAllViews();
        if (bag.isEmpty())
            bagGrid.addView(text(c, "None in your bag", 20, SOFT, false));
        for (final String[] b : bag) {
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.width = px(84); gp.height = px(84);
            gp.setMargins(px(4),px(4),px(4),px(4));
            // A tap sends base+2 with fields 1, 2 and 5 joined by spaces. Fields "3", "12" and "1"
            // on a pet panel send "3 12 1" to 132.
            bagGrid.addView(new Cell(c, parse(b[3]), null, () ->
                CylavikActivity.nativeText(base + 2,
                    b[1] + " " + b[2] + " " + b[5])), gp);
        }

        skillRows.removeAllViews();
        for (int i=0;i<2;i++) {
            String skill="None";
            // Uses the name from the last L line whose id equals the slot's skill id. The label
            // stays "None" if no line matches.
            for (String[] e:l) if (parse(e[1])==k[i]) skill=e[2];
            final boolean disabled = i == 1 && !dual;
            TextView slot=chip(c,(i==0?"Slot A: ":"Slot B: ")+
                            (disabled ? "Locked (Pet Dual Skill Card)" : skill),
                    choosingSlot==i,22);
            if (disabled) slot.setAlpha(0.5f);
            else {
                final int sl=i;
                slot.setOnClickListener(v -> {
                    // Tapping the open slot again closes the chooser. rebuild() re-renders from
                    // the stored snapshot with the new selection.
                    choosingSlot=choosingSlot==sl?-1:sl;
                    rebuild();
                });
            }
            LinearLayout.LayoutParams sl2=
                    new LinearLayout.LayoutParams(0,px(58),1);
            sl2.setMargins(0,0,i==0?px(10):0,0);
            skillRows.addView(slot,sl2);
        }

        skillChoices.removeAllViews();
        if (choosingSlot>=0) {
            ArrayList<String[]> choices=new ArrayList<>(l);
            // A synthetic "None" entry with an empty id heads the list. Choosing it sends only the
            // slot index.
            choices.add(0,new String[]{"L","","None"});
            for (final String[] e:choices) {
                boolean selectedSkill=e[1].isEmpty()
                        ? (k[choosingSlot]<0||k[choosingSlot]==0xFFFFFFFFL)
                        : parse(e[1])==k[choosingSlot];
                TextView choice=chip(c,e[2],selectedSkill,21);
                choice.setOnClickListener(v -> {
                    // Sends "slot" or "slot id", for example "1 42" for skill 42 in slot B.
                    CylavikActivity.nativeText(134,
                        choosingSlot+(e[1].isEmpty()?"":" "+e[1]));
                    // The chooser closes at once. The chips keep showing the old skill until a new
                    // snapshot arrives.
                    choosingSlot=-1;
                    rebuild();
                });
                LinearLayout.LayoutParams sc=
                        new LinearLayout.LayoutParams(-2,px(54));
                sc.setMargins(0,0,px(8),0);
                skillChoices.addView(choice,sc);
            }
        }
    }

    /**
     * Redraws the bag cells and the first child of each slot row so that their onDraw repeats the
     * ICONS lookup. It does nothing while hidden.
     */
    void iconsChanged() {
        if (getVisibility() != VISIBLE) return;
        for (int i = 0; i < bagGrid.getChildCount(); i++)
            bagGrid.getChildAt(i).invalidate();
        for (int i = 0; i < slots.getChildCount(); i++)
            ((LinearLayout)slots.getChildAt(i)).getChildAt(0).invalidate();
    }

    /** Dismisses the panel and tells the native side. */
    void close() {
        if (getVisibility() != VISIBLE) return;
        // Tells the native side only when the panel was actually visible. Clearing last then makes
        // the next show() re-render even if the text is the same.
        CylavikActivity.nativeText(base + 1, "");
        last = "";
        setVisibility(GONE);
    }

    /**
     * Dismisses the panel without sending the close request.
     */
    void hide() { last = ""; setVisibility(GONE); }

    private static long parse(String value) {
        // Returns -1 for null, blank or non-numeric input, so -1 also means "missing". For
        // example, " 42 " parses to 42.
        try { return Long.parseLong(value.trim()); }
        catch (Exception e) { return -1; }
    }
}
