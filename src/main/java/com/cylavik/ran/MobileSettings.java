/*
 * Builds a modal settings dialog from values in two INI files in the game directory and in shared
 * preferences. It shows them as chip rows and sliders across four tabs and writes them back when
 * Apply or OK is pressed. The nested Ini class keeps each file's lines in memory, so get and set
 * edit them in place and save rewrites the whole file. Besides saving, apply pushes several values
 * to the running game through CylavikActivity.nativeText and then calls applyRefreshRate, which
 * reads the frame cap back from performance.ini on disk, so the files must be saved first. The
 * static scale field is set at the start of show and sizes every view built here.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * In-game settings panel. Simple choices instead of raw numbers, saved to
 * mobile.ini, performance.ini and the shared preferences.
 */
public class MobileSettings
{
	/**
	 * Pixels per layout unit for the whole panel, set from ServerCard.pictureScale at the start of
	 * show; before that it is 0 and toPixels returns 0.
	 */
	private static float scale;
	private static final int WHITE = 0xFFF3F0FA, SOFT = 0xFFC9C2DD;
	private static final int GOLD = 0xFFE7C77F;

	/**
	 * Keeps the file as raw lines, so comments, blank lines and unknown keys survive a
	 * get/set/save round trip; section and key names match ignoring case and surrounding
	 * whitespace.
	 */
	static class Ini
	{
		private final File file;
		private final java.util.List<String> lines = new java.util.ArrayList<String>();

		Ini(File file)
		{
			this.file = file;
			// A missing file leaves lines empty, so every get returns its default and the first
			// set appends a new section.
			if (!file.exists())
				return;
			// Read with windows-1252, the same charset save writes with; an IOException part way
			// keeps the lines read so far and is not passed to the caller.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), java.nio.charset.Charset.forName("windows-1252"))))
			{
				String line;
				while ((line = in.readLine()) != null)
					lines.add(line);
			}
			catch (IOException e)
			{
			}
		}

		/**
		 * Returns the index of the first line whose trimmed text equals "[name]" ignoring case, or
		 * -1; with duplicate sections only the first is ever read or changed.
		 */
		private int section(String name)
		{
			for (int i = 0; i < lines.size(); ++i)
			{
				if (lines.get(i).trim().equalsIgnoreCase("[" + name + "]"))
					return i;
			}
			return -1;
		}

		/**
		 * Scans from the line after the header until the next line starting with "[", returning
		 * the trimmed text after the first "=" of the first matching key. Lines with no "=" or
		 * starting with "=" are skipped because eq must be above 0. Example: "  Height = 900 "
		 * under [Screen] gives "900"; a value may itself contain "=".
		 */
		String get(String section, String key, String def)
		{
			int s = section(section);
			if (s < 0)
				return def;
			for (int i = s + 1; i < lines.size(); ++i)
			{
				String line = lines.get(i);
				if (line.trim().startsWith("["))
					break;
				int eq = line.indexOf('=');
				if (eq > 0
					&& line.substring(0, eq).trim().equalsIgnoreCase(key))
					return line.substring(eq + 1).trim();
			}
			return def;
		}

		/**
		 * An existing key line is replaced by "key=value", losing its original spacing. A new key
		 * goes after the last non-blank line of its section, and a missing section is appended
		 * with its key at the end of the file. Nothing reaches disk until save.
		 */
		void set(String section, String key, String value)
		{
			int s = section(section);
			if (s < 0)
			{
				lines.add("[" + section + "]");
				lines.add(key + "=" + value);
				return;
			}
			// Example: lines "[Video]", "FrameCap=60", "", "[Client]" with a new key in Video end
			// with insert 2, so the key lands before the blank line that separates the sections.
			int insert = s + 1;
			for (int i = s + 1; i < lines.size(); ++i)
			{
				String line = lines.get(i);
				if (line.trim().startsWith("["))
					break;
				int eq = line.indexOf('=');
				if (eq > 0
					&& line.substring(0, eq).trim().equalsIgnoreCase(key))
				{
					lines.set(i, key + "=" + value);
					return;
				}
				if (!line.trim().isEmpty())
					insert = i + 1;
			}
			lines.add(insert, key + "=" + value);
		}

		/**
		 * Rewrites the whole file with CRLF line endings after creating the parent directories; a
		 * write failure is swallowed and the dialog carries on.
		 */
		void save()
		{
			file.getParentFile().mkdirs();
			try (OutputStreamWriter out = new OutputStreamWriter(
					new FileOutputStream(file), java.nio.charset.Charset.forName("windows-1252")))
			{
				for (String line : lines)
				{
					out.write(line);
					out.write("\r\n");
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Uses the app's external files directory when one is available, else internal storage, and
	 * both INI files live in its "game" subfolder.
	 */
	static File gameDir(Activity activity)
	{
		File external = activity.getExternalFilesDir(null);
		return new File(external != null ? external : activity.getFilesDir(),
			"game");
	}

	/** All modes at the panel's physical size (resolution plus its rates). */
	private static java.util.List<Display.Mode> screenModes(Activity activity)
	{
		// Keeps only modes whose physical width and height equal the current mode's, so results
		// differ only in refresh rate; any exception returns what was collected so far, possibly
		// nothing.
		java.util.List<Display.Mode> modes = new java.util.ArrayList<Display.Mode>();
		try
		{
			Display display = activity.getWindowManager().getDefaultDisplay();
			Display.Mode current = display.getMode();
			for (Display.Mode mode : display.getSupportedModes())
			{
				if (mode.getPhysicalWidth() == current.getPhysicalWidth()
					&& mode.getPhysicalHeight() == current.getPhysicalHeight())
					modes.add(mode);
			}
		}
		catch (Exception ignored)
		{
		}
		return modes;
	}

	/** Fastest rate the panel offers for its full resolution. */
	static float maxRefresh(Activity a)
	{
		// Starting at 60 means the result is never below 60, even when the mode list is empty.
		float best = 60f;
		for (Display.Mode m : screenModes(a))
			best = Math.max(best, m.getRefreshRate());
		return best;
	}

	/**
	 * Holds the panel at the lowest refresh rate the chosen frame cap still
	 * needs, or at the fastest one when none reaches it.
	 */
	static void applyRefreshRate(Activity activity)
	{
		try
		{
			Ini perf = new Ini(new File(gameDir(activity), "performance.ini"));
			// A non-numeric FrameCap throws NumberFormatException, which the outer catch absorbs,
			// so the window keeps its current mode.
			int cap = Integer.parseInt(perf.get("Video",
				"FrameCap", "60").trim());
			// A cap of 0 or less means uncapped and becomes 1000, which no mode reaches, so the
			// fastest mode wins; caps below 60 are raised to 60, so a 30 cap still asks for at
			// least 60 Hz.
			float need = cap <= 0 ? 1000f : Math.max(cap, 60);
			Display.Mode best = null;
			for (Display.Mode m : screenModes(activity))
			{
				float rate = m.getRefreshRate();
				if (best == null)
				{
					best = m;
				}
				else
				{
					float bestRate = best.getRefreshRate();
					// The 1 Hz tolerance lets a 59.94 Hz mode count as 60. A fitting mode beats a
					// non-fitting one, the slowest fitting mode wins, and with none fitting the
					// fastest wins. Example: modes 60, 90, 120 and cap 90 give need 90; 60 is
					// taken first, 90 fits and replaces it, and 120 fits but is faster, so 90
					// stays.
					boolean fits = rate >= need - 1f;
					boolean bestFits = bestRate >= need - 1f;
					if (fits && (!bestFits || rate < bestRate))
						best = m;
					else if (!fits && !bestFits && rate > bestRate)
						best = m;
				}
			}
			// An empty mode list leaves the window attributes and the surface rate as they are.
			if (best == null)
				return;
			android.view.WindowManager.LayoutParams lp = activity
				.getWindow().getAttributes();
			// setAttributes runs only when the mode id or rate actually differ, so repeated Apply
			// presses do not re-post identical window attributes.
			if (lp.preferredDisplayModeId != best.getModeId()
				|| lp.preferredRefreshRate != best.getRefreshRate())
			{
				lp.preferredDisplayModeId = best.getModeId();
				lp.preferredRefreshRate = best.getRefreshRate();
				activity.getWindow().setAttributes(lp);
			}
			// Report the frame rate to the surface: the mode's rate, limited
			// to the needed rate when a cap is set.
			float hint = cap <= 0 ? best.getRefreshRate()
				: Math.min(best.getRefreshRate(), need);
			// Example: cap 30 on a chosen 90 Hz mode gives need 60 and a hint of 60; cap 0 reports
			// the full 90.
			CylavikActivity.surfaceFrameRate(hint);
		}
		catch (Exception ignored)
		{
		}
	}

	/** Size in pixels at the panel's scale. */
	private static int toPixels(float dp)
	{
		// Rounds to the nearest pixel, so 14 units at scale 1.5 give 21.
		return Math.round(dp * scale);
	}

	private static TextView text(Context c, String s, float dp, int color)
	{
		TextView t = new TextView(c);
		t.setText(s);
		t.setTextColor(color);
		t.setTypeface(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.NORMAL);
		// Size is given in raw pixels from scale, so the system font size setting does not change
		// it and text keeps its proportion to the rest of the panel.
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp * scale);
		t.setIncludeFontPadding(false);
		return t;
	}

	/**
	 * A stroke colour of 0 means no border; the border width is held at 1 pixel or more so a thin
	 * line does not vanish at small scales.
	 */
	private static android.graphics.drawable.GradientDrawable box(int color,
		int stroke, float radiusDp, float strokeDp)
	{
		android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(radiusDp * scale);
		if (stroke != 0)
			d.setStroke(Math.max(1, toPixels(strokeDp)), stroke);
		return d;
	}

	/**
	 * Builds the centred, shadowed metal button used for Default, Apply, OK and Edit HUD Layout.
	 */
	private static TextView metal(Context c, String s)
	{
		TextView button = text(c, s, 25, WHITE);
		button.setGravity(android.view.Gravity.CENTER);
		button.setBackground(Chrome.metal(scale));
		button.setShadowLayer(2 * scale, 0, 1 * scale, 0xFF000000);
		Ui.pressEffect(button);
		return button;
	}

	/** Section card with a title bar. */
	private static LinearLayout section(Context c, LinearLayout parent,
		String title)
	{
		// The returned card is where callers add their rows; the header bar is its first child and
		// the card takes a 12-unit bottom gap in the page.
		LinearLayout card = new LinearLayout(c);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackground(box(0xEE100C1C, 0x664A3A70, 6, 2));
		TextView head = text(c, title, 25, WHITE);
		head.setGravity(android.view.Gravity.CENTER_VERTICAL);
		head.setPadding(toPixels(14), 0, 0, 0);
		android.graphics.drawable.GradientDrawable bar = new android.graphics.drawable.GradientDrawable(
			android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0xFF4B3480, 0xFF2E2050 });
		float r6 = 6 * scale;
		// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the top corners round and the bar sits flush on the card's rounded top.
		bar.setCornerRadii(new float[] { r6, r6, r6, r6, 0, 0, 0, 0 });
		head.setBackground(bar);
		card.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			toPixels(42)));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = toPixels(12);
		parent.addView(card, lp);
		return card;
	}

	/** One setting shown as a row of chips, with an optional note. */
	static class Choice
	{
		/**
		 * Parallel to labels: chip i stands for values[i], and paint indexes values by chip
		 * position, so both arrays need the same length.
		 */
		final String[] values;
		final String[] labels;
		final String note;
		final java.util.List<TextView> chips = new java.util.ArrayList<TextView>();
		/**
		 * Optional hook run after a chip tap, never after set.
		 */
		Runnable onPick;
		/**
		 * The selected stored value, which apply reads and writes back.
		 */
		String value;

		Choice(Context c, LinearLayout section, String name, String note,
			String[] labels, String[] values, String current)
		{
			this.values = values;
			this.labels = labels;
			this.note = note;
			// When the trimmed current text matches no value, the first value is selected.
			// Example: a Height of 1080 shows Smooth, and Apply would then store 540.
			value = values[0];
			for (String v : values)
			{
				if (v.equals(current.trim()))
					value = v;
			}

			LinearLayout row = new LinearLayout(c);
			row.setGravity(android.view.Gravity.CENTER_VERTICAL);
			row.setPadding(toPixels(16), toPixels(8), toPixels(12), toPixels(8));

			LinearLayout left = new LinearLayout(c);
			left.setOrientation(LinearLayout.VERTICAL);
			left.addView(text(c, name, 23, WHITE));
			if (note != null)
			{
				TextView noteText = text(c, note, 17, SOFT);
				noteText.setPadding(0, toPixels(4), toPixels(10), 0);
				left.addView(noteText);
			}
			// Weights 4 and 6 split the row between the name and note column and the chip row.
			row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4));

			LinearLayout chipRow = new LinearLayout(c);
			for (int i = 0; i < labels.length; ++i)
			{
				final int k = i;
				TextView chip = text(c, labels[i], 21, WHITE);
				chip.setGravity(android.view.Gravity.CENTER);
				chip.setSingleLine(true);
				chip.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The value is set and painted before onPick runs, so the hook sees the
						// new selection.
						value = values[k];
						paint();
						if (onPick != null)
							onPick.run();
					}
				});
				Ui.pressEffect(chip);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					0, toPixels(46), 1);
				if (i > 0)
					lp.leftMargin = toPixels(8);
				chipRow.addView(chip, lp);
				chips.add(chip);
			}
			row.addView(chipRow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6));
			section.addView(row);
			// The first paint shows the loaded value before the dialog appears.
			paint();
		}

		/**
		 * Used by presets and Default; it never runs onPick, so the Phone Mode hook cannot set off
		 * other hooks, and a value outside values leaves no chip highlighted.
		 */
		void set(String v)
		{
			value = v;
			paint();
		}

		/**
		 * Selection is found by string equality, so "060" would not match "60".
		 */
		void paint()
		{
			for (int i = 0; i < chips.size(); ++i)
			{
				boolean on = values[i].equals(value);
				chips.get(i).setTextColor(on ? WHITE : SOFT);
				chips.get(i).setBackground(on ? Chrome.purple(scale) : Chrome.metal(scale));
			}
		}
	}

	/** SeekBar for the audio tab. */
	static class Slider
	{
		/**
		 * Mirrors the SeekBar progress and is read by the persist callback.
		 */
		int value;
		final SeekBar bar;
		final TextView num;

		Slider(Context c, LinearLayout section, String name, int value, final Runnable changed)
		{
			this.value = value;
			LinearLayout row = new LinearLayout(c);
			row.setGravity(android.view.Gravity.CENTER_VERTICAL);
			row.setPadding(toPixels(16), toPixels(8), toPixels(12), toPixels(8));
			row.addView(text(c, name, 23, WHITE), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4));

			bar = new SeekBar(c);
			// Volume range is 0 to 100, with the loaded value shown as the starting position.
			bar.setMax(100);
			bar.setProgress(value);
			num = text(c, String.valueOf(value), 23, WHITE);
			num.setGravity(android.view.Gravity.END);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar s, int v, boolean u)
				{
					// Runs for user drags and for setProgress calls alike, keeping value and the
					// number label in step.
					Slider.this.value = v;
					num.setText(String.valueOf(v));
				}

				@Override
				public void onStartTrackingTouch(SeekBar s)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar s)
				{
					// The callback fires only when a drag ends, so volumes are stored once per
					// gesture; set does not trigger it.
					if (changed != null)
						changed.run();
				}
			});
			bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF9A7BD8));
			bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF2A2338));
			bar.getThumb().setColorFilter(0xFFE0E0E8, android.graphics.PorterDuff.Mode.SRC_IN);
			row.addView(bar, new LinearLayout.LayoutParams(0, toPixels(50), 5));
			row.addView(num, new LinearLayout.LayoutParams(toPixels(70),
				ViewGroup.LayoutParams.WRAP_CONTENT));
			section.addView(row);
		}

		/**
		 * Writes value and the label directly as well as moving the bar, so the slider is
		 * consistent even when setProgress does not report a change.
		 */
		void set(int v)
		{
			value = v;
			bar.setProgress(v);
			num.setText(String.valueOf(v));
		}
	}

	public static void show(final Activity activity)
	{
		// Set first, because every helper below sizes its views from scale.
		scale = ServerCard.pictureScale(activity);
		final File dir = gameDir(activity);
		// Both files are read once per dialog opening; apply edits these in-memory copies and
		// saves them, so edits made to the files on disk while the dialog is open are overwritten.
		final Ini client = new Ini(new File(dir, "mobile.ini"));
		final Ini perf = new Ini(new File(dir, "performance.ini"));
		final SharedPreferences prefs =
			activity.getSharedPreferences("controls", Context.MODE_PRIVATE);

		final Dialog dlg = new Dialog(activity,
			android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackground(box(0xF8161126, 0xFF8A6CC8, 10, 3));

		// Title bar with back and close.
		FrameLayout titleBar = new FrameLayout(activity);
		android.graphics.drawable.GradientDrawable bar = new android.graphics.drawable.GradientDrawable(
			android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0xFF6A45B0, 0xFF3B2470 });
		// The title bar's top corners use the same 10-unit radius as the root box so it fills the
		// rounded top.
		float r10 = 10 * scale;
		bar.setCornerRadii(new float[] { r10, r10, r10, r10, 0, 0, 0, 0 });
		titleBar.setBackground(bar);
		TextView head = text(activity, "Settings", 34, WHITE);
		head.setGravity(android.view.Gravity.CENTER_VERTICAL);
		head.setPadding(toPixels(110), 0, toPixels(80), 0);
		titleBar.addView(head, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		// Back and close both dismiss the dialog.
		Chrome.backAndClose(activity, scale, titleBar, new Runnable()
		{
			@Override
			public void run()
			{
				dlg.dismiss();
			}
		});
		root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			toPixels(64)));

		// Tabs: Video / Audio / Game / Hud.
		final String[] tabName = { "Video", "Audio", "Game", "HUD" };
		// tabs and pages are parallel by index; each page sits in its own ScrollView, and all four
		// ScrollViews stack in one FrameLayout.
		final TextView[] tabs = new TextView[4];
		final LinearLayout[] pages = new LinearLayout[4];
		LinearLayout tabRow = new LinearLayout(activity);
		tabRow.setPadding(toPixels(14), toPixels(10), toPixels(14), 0);
		FrameLayout pageHost = new FrameLayout(activity);

		for (int i = 0; i < 4; ++i)
		{
			tabs[i] = text(activity, tabName[i], 25, WHITE);
			tabs[i].setGravity(android.view.Gravity.CENTER);
			Ui.pressEffect(tabs[i]);
			LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
				0, toPixels(48), 1);
			if (i > 0)
				tp.leftMargin = toPixels(10);
			tabRow.addView(tabs[i], tp);

			pages[i] = new LinearLayout(activity);
			pages[i].setOrientation(LinearLayout.VERTICAL);
			ScrollView page = new ScrollView(activity);
			page.addView(pages[i]);
			pageHost.addView(page, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Showing a tab repaints all four tab chips and sets each page's ScrollView parent VISIBLE
		// or GONE, so exactly one page occupies the shared FrameLayout.
		final Runnable[] showTab = new Runnable[4];
		for (int i = 0; i < 4; ++i)
		{
			final int k = i;
			showTab[i] = new Runnable()
			{
				@Override
				public void run()
				{
					for (int j = 0; j < tabName.length; ++j)
					{
						boolean on = j == k;
						tabs[j].setBackground(on
							? Chrome.purple(scale) : Chrome.metal(scale));
						tabs[j].setTextColor(on ? WHITE : SOFT);
						((View) pages[j].getParent())
							.setVisibility(on ? View.VISIBLE : View.GONE);
					}
				}
			};
			tabs[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showTab[k].run();
				}
			});
		}
		root.addView(tabRow);
		// Zero height with weight 1 gives pageHost all height left after the title, tabs and
		// buttons, so only the page area scrolls.
		LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		hp.setMargins(toPixels(14), toPixels(12), toPixels(14), toPixels(4));
		root.addView(pageHost, hp);

		// === Video tab ===
		LinearLayout video = section(activity, pages[0], "Graphic Settings");

		// Each Choice starts from the same file or preference key that apply later writes, so
		// reopening the dialog shows what was saved.
		final Choice img = new Choice(activity, video, "Phone Mode",
			"Low: for older phones - 30 fps, lower resolution, light textures, fewer effects, only the 15 nearest players.",
			new String[] { "Low", "Normal" },
			new String[] { "low", "normal" },
			client.get("Graphics", "PhoneMode", "normal"));
		final Choice height = new Choice(activity, video, "Resolution",
			"Sharper uses more battery.",
			new String[] { "Smooth", "Normal", "Sharp", "Full" },
			new String[] { "540", "720", "900", "0" },
			client.get("Screen", "Height", "720"));
		final Choice gfx = new Choice(activity, video, "Graphics Quality",
			"Ultra: water reflections and sharper shadows (strong phones).",
			new String[] { "Low", "Medium", "High", "Ultra" },
			new String[] { "0", "1", "2", "3" },
			perf.get("Video", "GraphicsPreset", "0"));
		final Choice tex = new Choice(activity, video, "Textures",
			"Light: less memory, for phones with 4 GB or less.",
			new String[] { "Light", "Sharp" },
			new String[] { "0", "1" },
			client.get("Graphics", "TextureQuality", "1"));
		// Offer only frame rates the panel can actually show: 90/120 only on
		// 90/120 Hz panels.
		float panelHz = maxRefresh(activity);
		java.util.List<String> fpsLabels = new java.util.ArrayList<String>();
		java.util.List<String> fpsValues = new java.util.ArrayList<String>();
		// 30 and 60 are always offered; 90 and 120 only when the fastest panel rate is within 1 Hz
		// of them. Example: a 90 Hz panel offers 30, 60 and 90, and a 119.9 Hz panel also offers
		// 120.
		for (int hz : new int[] { 30, 60, 90, 120 })
		{
			if (hz <= 60 || panelHz >= hz - 1)
			{
				fpsLabels.add(hz + " fps");
				fpsValues.add(String.valueOf(hz));
			}
		}
		String wantedCap = perf.get("Video", "FrameCap", "60");
		// A saved cap that is not offered, such as 120 on a 60 Hz panel, shows as 60 and is stored
		// as 60 on Apply.
		if (!fpsValues.contains(wantedCap))
			wantedCap = "60";
		final Choice fps = new Choice(activity, video, "Frame Rate",
			panelHz >= 89 ? "90 / 120 fps: smoother, uses more battery." : null,
			fpsLabels.toArray(new String[0]), fpsValues.toArray(new String[0]),
			wantedCap);
		// Whose skill effects are drawn.
		final Choice fx = new Choice(activity, video, "Skill Effects",
			"Whose skill effects show. Fewer: smoother in crowded places.",
			new String[] { "Only me", "Me + party", "Everyone" },
			new String[] { "1", "2", "0" },
			perf.get("Client", "ReduceEffects", "0"));
		// How other players are drawn.
		final Choice others = new Choice(activity, video, "Other Players",
			"Simple: no glow, trails or shadows on others. Uniform: others "
			+ "wear one plain black outfit (party and club keep their look). "
			+ "Hidden: other players are not drawn (smoothest).",
			new String[] { "Normal", "Simple", "Uniform", "Hidden" },
			new String[] { "0", "1", "3", "2" },
			perf.get("Client", "OtherPlayers", "0"));
		final Choice skin = new Choice(activity, video, "Character Animation",
			"Processor: if characters look wrong (Compatible engine only - Vulkan always uses its own).",
			new String[] { "Graphics card", "Processor" },
			new String[] { "1", "0" },
			client.get("Graphics", "GpuSkinning", "1"));

		// Preference booleans become "1" or "0" so they fit the string-valued Choice.
		final Choice netStats = new Choice(activity, video, "Show FPS",
			null, new String[] { "Show", "Hide" }, new String[] { "1", "0" },
			prefs.getBoolean("showStats", true) ? "1" : "0");
		final Choice pingStats = new Choice(activity, video, "Show Ping",
			null, new String[] { "Show", "Hide" }, new String[] { "1", "0" },
			prefs.getBoolean("showPing", false) ? "1" : "0");
		// The engine can only be picked when both engines are available;
		// a change needs a restart.
		final Choice renderer = Renderer.both(activity)
			? new Choice(activity, video, "Graphics Engine",
				"Now: " + Renderer.nowText() + ". Vulkan: faster in crowds. "
				+ "Compatible: if the game crashes or looks wrong.",
				new String[] { "Auto", "Vulkan", "Compatible" },
				new String[] { "auto", "vulkan", "dxvk" },
				Renderer.pick(activity))
			: null;
		// Picking a Phone Mode fills in resolution, quality, textures,
		// frame rate and skill effects.
		img.onPick = new Runnable()
		{
			@Override
			public void run()
			{
				// The preset only moves chips. Example: Low gives 720, quality 0, light textures,
				// 30 fps and own effects only, while Normal gives 720, 1, 1, 60 and everyone;
				// nothing is saved until Apply.
				boolean low = img.value.equals("low");
				height.set("720");
				gfx.set(low ? "0" : "1");
				tex.set(low ? "0" : "1");
				fps.set(low ? "30" : "60");
				fx.set(low ? "1" : "0");
			}
		};

		TextView applyNote = text(activity,
			"Graphics Quality and Frame Rate change at once; resolution, "
			+ "textures and animation when the game starts again.",
			18, SOFT);
		applyNote.setPadding(toPixels(6), 0, 0, 0);
		// Added to the page after the card, so the note sits below the graphics rows.
		pages[0].addView(applyNote);

		// === Audio tab ===
		SharedPreferences sound =
			activity.getSharedPreferences("sound", Context.MODE_PRIVATE);
		LinearLayout audio = section(activity, pages[1], "Audio Settings");
		// Held in an array so persistVol, built before the sliders, can reach them; the null check
		// covers any call before both exist.
		final Slider[] vol = new Slider[2];
		Runnable persistVol = new Runnable()
		{
			@Override
			public void run()
			{
				if (vol[0] == null || vol[1] == null)
					return;
				sound.edit()
					.putInt("bgm", vol[0].value)
					.putInt("sfx", vol[1].value).apply();
				// Sends both volumes to the game as one "bgm sfx" text, for example "80 65".
				CylavikActivity.nativeText(270, vol[0].value + " " + vol[1].value);
			}
		};
		vol[0] = new Slider(activity, audio, "BGM Volume",
			sound.getInt("bgm", 80), persistVol);
		vol[1] = new Slider(activity, audio, "SFX Volume",
			sound.getInt("sfx", 80), persistVol);

		// === Game tab ===
		LinearLayout game = section(activity, pages[2], "Game Settings");
		// Any saved value other than "0" shows as On, and Apply then stores 30. Example: 20
		// becomes 30.
		String idle = client.get("Battery", "IdleFrameCap", "30");
		final Choice idleCap = new Choice(activity, game, "Battery Saver",
			"30 fps after a minute without touching.",
			new String[] { "On", "Off" }, new String[] { "30", "0" },
			idle.equals("0") ? "0" : "30");
		// Likewise any saved HeatGuard other than "0" shows as Auto and is stored as 1.
		String heat = client.get("Battery", "HeatGuard", "1");
		final Choice heatGuard = new Choice(activity, game, "Cooling Mode",
			"When the phone gets hot, the game drops to 30 fps until it cools down.",
			new String[] { "Auto", "Off" },
			new String[] { "1", "0" },
			heat.equals("0") ? "0" : "1");
		final Choice camSpeed = new Choice(activity, game, "Camera Turn Speed",
			"Drag one finger on the world to turn the camera.",
			new String[] { "Slow", "Normal", "Fast", "Very fast" },
			new String[] { "25", "40", "65", "100" },
			client.get("Controls", "CameraSpeed", "40"));
		final Choice alarm = new Choice(activity, game, "Tyranny War Alarm",
			"A notification 10 minutes before each war.",
			new String[] { "On", "Off" }, new String[] { "1", "0" },
			client.get("Notify", "Enabled", "1"));
		final Choice dual = new Choice(activity, game,
			"Dual Connection",
			"Wi-Fi and mobile data at once: steadier, but it uses mobile data.",
			new String[] { "On", "Off" }, new String[] { "1", "0" },
			DualConnection.isOn(activity) ? "1" : "0");
		// Auto-potion thresholds (HP/MP/SP) in tens of percent, 0 = off.
		String[] potLabels = { "Off", "30%", "40%", "50%", "60%",
			"70%", "80%", "90%" };
		String[] potValues = { "0", "3", "4", "5", "6", "7", "8", "9" };
		final Choice petHp = new Choice(activity, game, "Auto Pot: HP",
			"Auto Pot drinks your Q-D slot potions below this HP (OFF = never).",
			potLabels, potValues, perf.get("Client", "PetPotionHP", "6"));
		final Choice petMp = new Choice(activity, game, "Auto Pot: MP",
			"... below this MP.",
			potLabels, potValues, perf.get("Client", "PetPotionMP", "4"));
		final Choice petSp = new Choice(activity, game, "Auto Pot: SP",
			"... below this SP.",
			potLabels, potValues, perf.get("Client", "PetPotionSP", "4"));

		// === HUD tab ===
		LinearLayout hudTab = section(activity, pages[3], "HUD Settings");
		final Choice size = new Choice(activity, hudTab, "Touch Button Size",
			null, new String[] { "Small", "Normal", "Big" },
			new String[] { "0", "1", "2" },
			String.valueOf(prefs.getInt("size", 1)));
		final Choice opacity = new Choice(activity, hudTab, "HUD Opacity",
			null, new String[] { "See-through", "Normal", "Solid" },
			new String[] { "0", "1", "2" },
			String.valueOf(prefs.getInt("opacity", 1)));
		// Leaves the dialog without applying, so unsaved chip changes are dropped.
		TextView editHud = metal(activity, "Edit HUD Layout");
		editHud.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
				CylavikActivity.editHud();
			}
		});
		LinearLayout.LayoutParams eh = new LinearLayout.LayoutParams(toPixels(320), toPixels(56));
		eh.setMargins(toPixels(16), toPixels(6), 0, toPixels(14));
		hudTab.addView(editHud, eh);

		// === Save / Default buttons ===
		final String[] heightWas =
			{ client.get("Screen", "Height", "720") };
		final Runnable apply = new Runnable()
		{
			@Override
			public void run()
			{
				// Compared against the in-memory values before they are overwritten below, so
				// AutoTune.playerChose runs only when resolution or Phone Mode really changed.
				if (!height.value.equals(client.get(
						"Screen", "Height", "720"))
						|| !img.value.equals(client.get(
							"Graphics", "PhoneMode", "normal")))
					AutoTune.playerChose(activity);
				client.set("Screen", "Height", height.value);
				client.set("Graphics", "PhoneMode", img.value);
				// Low mode stores a cap of 15 visible players and Normal stores 0; the same pair
				// is sent to the game further down.
				client.set("Graphics", "MaxPlayers",
					img.value.equals("low") ? "15" : "0");
				client.set("Battery", "IdleFrameCap", idleCap.value);
				client.set("Battery", "HeatGuard", heatGuard.value);
				HeatGuard.setEnabled(activity,
					heatGuard.value.equals("1"));
				// Battery Saver tuning rides along with the on/off choice.
				if (client.get("Battery", "IdleSeconds", "").isEmpty())
					client.set("Battery", "IdleSeconds", "60");
				client.set("Notify", "Enabled", alarm.value);
				DualConnection.setEnabled(activity,
					dual.value.equals("1"));
				client.set("Controls", "CameraSpeed", camSpeed.value);
				// Remember that the player changed skinning by hand.
				if (!skin.value.equals(client.get(
						"Graphics", "GpuSkinning", "1")))
				{
					activity.getSharedPreferences("renderer",
						android.content.Context.MODE_PRIVATE)
						.edit().putBoolean("skinUser", true).apply();
				}
				client.set("Graphics", "GpuSkinning", skin.value);
				client.set("Graphics", "TextureQuality", tex.value);
				perf.set("Video", "FrameCap", fps.value);
				// Skill effects are sent to the game at once when changed.
				String wasFx = perf.get("Client", "ReduceEffects", "0");
				perf.set("Client", "ReduceEffects", fx.value);
				if (!wasFx.equals(fx.value))
					CylavikActivity.nativeText(291, fx.value);
				// Likewise the other-players mode.
				String wasOthers = perf.get("Client", "OtherPlayers", "0");
				perf.set("Client", "OtherPlayers", others.value);
				if (!wasOthers.equals(others.value))
					CylavikActivity.nativeText(295, others.value);
				// Auto-potion thresholds are sent to the game at once.
				perf.set("Client", "PetPotionHP", petHp.value);
				perf.set("Client", "PetPotionMP", petMp.value);
				perf.set("Client", "PetPotionSP", petSp.value);
				CylavikActivity.nativeText(292, petHp.value + " "
					+ petMp.value + " " + petSp.value);
				// Graphics Quality applies at once like the frame rate.
				String prevGfx = perf.get("Video", "GraphicsPreset", "0");
				perf.set("Video", "GraphicsPreset", gfx.value);
				boolean resChanged = !height.value.equals(heightWas[0]);
				heightWas[0] = height.value;
				// Saved before applyRefreshRate, which reads FrameCap from performance.ini on disk
				// rather than from perf.
				client.save();
				perf.save();
				if (!prevGfx.equals(gfx.value))
					CylavikActivity.nativeText(290, gfx.value);
				// Visible-player cap and texture quality.
				CylavikActivity.nativeText(294, (img.value.equals("low") ? "15" : "0")
					+ " " + tex.value);
				// If the engine and resolution both change, only the engine prompt appears; either
				// prompt's positive button calls RestartActivity.restart.
				boolean rendererChanged = renderer != null
					&& !renderer.value.equals(Renderer.pick(activity));
				if (rendererChanged)
				{
					Renderer.setPick(activity, renderer.value);
					new android.app.AlertDialog.Builder(activity)
						.setTitle("Graphics Engine")
						.setMessage("The new engine starts with the game. "
							+ "Restart now? You log in again.")
						.setPositiveButton("Restart now",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface d,
									int w)
								{
									RestartActivity.restart(activity);
								}
							})
						.setNegativeButton("Later", null)
						.show();
				}
				else if (resChanged)
				{
					new android.app.AlertDialog.Builder(activity)
						.setTitle("Resolution")
						.setMessage("The new resolution needs a quick restart of the game (a few seconds; you log in again). Restart now?")
						.setPositiveButton("Restart now", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int w)
							{
								RestartActivity.restart(activity);
							}
						})
						.setNegativeButton("Later", null)
						.show();
				}
				// The frame cap is sent on every apply, changed or not.
				CylavikActivity.nativeText(293, fps.value);
				// Keep the panel at the rate the cap actually needs.
				MobileSettings.applyRefreshRate(activity);
				// Alarm off saves an empty event and reschedules.
				if (alarm.value.equals("0"))
				{
					EventAlarm.save(activity, "", 0, 10, "America/St_Johns", "", "");
					EventAlarm.scheduleNext(activity);
				}
				// parseInt cannot fail here because size and opacity only hold "0", "1" or "2".
				prefs.edit()
					.putInt("size", Integer.parseInt(size.value))
					.putInt("opacity", Integer.parseInt(opacity.value))
					.putBoolean("showStats", netStats.value.equals("1"))
					.putBoolean("showPing", pingStats.value.equals("1")).apply();
				// SharedPreferences.apply updates the in-memory values at once, so reloadControls
				// sees them even before the disk write ends.
				CylavikActivity.reloadControls();
				// Volumes moved by Default are stored and sent here as well.
				persistVol.run();
			}
		};
		LinearLayout buttons = new LinearLayout(activity);
		buttons.setPadding(toPixels(14), toPixels(8), toPixels(14), toPixels(14));
		TextView defaults = metal(activity, "Default");
		defaults.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Default only moves chips and sliders, and nothing is saved until Apply or OK;
				// choices not set here keep their current selection.
				height.set("720");
				gfx.set("0");
				fps.set("60");
				skin.set("1");
				idleCap.set("30");
				alarm.set("1");
				dual.set("0");
				camSpeed.set("40");
				size.set("1");
				opacity.set("1");
				netStats.set("1");
				vol[0].set(80);
				vol[1].set(80);
			}
		});
		buttons.addView(defaults, new LinearLayout.LayoutParams(toPixels(220), toPixels(58)));
		// A weighted empty view pushes Apply and OK to the right edge.
		buttons.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
		TextView applyButton = metal(activity, "Apply");
		applyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				apply.run();
			}
		});
		buttons.addView(applyButton, new LinearLayout.LayoutParams(toPixels(220), toPixels(58)));
		TextView close = metal(activity, "OK");
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// OK saves before closing; any restart prompt apply opens is its own window and
				// stays up after this dialog closes.
				apply.run();
				dlg.dismiss();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(toPixels(220), toPixels(58));
		lp.leftMargin = toPixels(12);
		buttons.addView(close, lp);
		root.addView(buttons);

		// Shows the Video tab and hides the rest before the dialog is displayed.
		showTab[0].run();
		dlg.setContentView(root);
		android.view.Window window = dlg.getWindow();
		if (window != null)
		{
			// A transparent window background lets the root box's rounded corners and border show.
			window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
			int screenW = activity.getResources().getDisplayMetrics().widthPixels;
			int screenH = activity.getResources().getDisplayMetrics().heightPixels;
			// Example: a 2400 by 1080 screen at scale 1.5 gives min(1800, 1800) = 1800 wide and
			// 993 high.
			int longEdge = Math.max(screenW, screenH);
			int shortEdge = Math.min(screenW, screenH);
			// Three quarters of the long edge, at most 1200 scaled pixels
			// wide, and 92 percent of the short edge high.
			window.setLayout(Math.min((int) (longEdge * 0.75f), toPixels(1200)),
				(int) (shortEdge * 0.92f));
		}
		// Returns right after showing; all saving happens later in the button handlers.
		dlg.show();
	}
}
