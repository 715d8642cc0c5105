package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Loading, then update check, then play.
 *
 * The player always sees what is happening, is offered Retry / Play anyway
 * when something fails, and can leave with Back.
 */
public class UpdateActivity extends Activity {

   // shown under the progress panel, one after another every 6 seconds
   private static final String[] TIPS = {
      "Tip: Auto Skill fights with your skill bar - turn it on at the bottom of the screen.",
      "Tip: Hold a slot in Quick Set (Skills) to clear it.",
      "Tip: Lock your offer in a trade, then Confirm - it can't change after Lock.",
      "Tip: Power Saver keeps hunting at 10 fps and shows your character live.",
      "Tip: The trophy at the top opens Rankings & Bosses.",
      "Tip: Turn Auto Pot ON / OFF with the switch on its button.",
      "Tip: Join our Discord for events and updates: discord.gg/example",
   };
   private int tipAt = 0;
   private TextView status, detail, percent, tip;
   private ProgressBar bar;
   private LinearLayout buttons;
   private Thread worker;
   // volatile: set on the UI thread, read by the worker thread.
   private volatile boolean cancelled = false;

   /**
    * Applied before any view is built, so every text here uses the capped font scale.
    */
   @Override protected void attachBaseContext(Context base) { super.attachBaseContext(Ui.capFontScale(base)); }

   @Override protected void onCreate(Bundle state) {
      super.onCreate(state);
      TestLoop.check(this);
      PhoneProblemReport.sendIfNeeded(this);
      // fullscreen, and the screen stays on while loading.
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
            | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      // Sizes below are in dp so they look right on a small phone and a
      // tablet alike.
      final float d = getResources().getDisplayMetrics().density;

      FrameLayout root = new FrameLayout(this);
      root.setBackgroundColor(0xFF0B0F1A);

      // Full-bleed loading art behind the panel.
      try {
         DesignScreen art = new DesignScreen(this, "cylavik_loading");
         root.addView(art, new FrameLayout.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      } catch (Throwable t) { /* art is cosmetic - never block updating on it */ }

      // Vertical dark veil so the status panel stays legible on the
      // artwork. Clear at top, dark toward the bottom.
      View veil = new View(this);
      veil.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
         0x00000000, 0x22000000, 0xCC05070D, 0xF205070D
      }));
      root.addView(veil, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      // The progress panel, anchored to the bottom.
      LinearLayout panel = new LinearLayout(this);
      panel.setOrientation(LinearLayout.VERTICAL);
      panel.setGravity(Gravity.CENTER_HORIZONTAL);
      panel.setBackground(Ui.box(0xD80B0F1A, 0x88E8C46A, 16*d, 1.5f*d));
      panel.setPadding((int)(22*d), (int)(16*d), (int)(22*d), (int)(16*d));
      panel.setElevation(12*d);

      TextView brand = Ui.text(this, "CYLAVIK", 26, 0xFFE8C46A, true);
      brand.setGravity(Gravity.CENTER);
      brand.setLetterSpacing(0.25f);
      brand.setShadowLayer(14, 0, 0, 0xAAE8C46A);
      panel.addView(brand);

      // Step trail: Check > Download > Install > Play, highlighted from the
      // status text as it changes.
      LinearLayout trail = new LinearLayout(this);
      trail.setGravity(Gravity.CENTER);
      trail.setPadding(0, (int)(8*d), 0, (int)(6*d));
      String[] labels = {"\u2460 Check", "\u2461 Download", "\u2462 Install", "\u2463 Play"};
      for (int i = 0; i < 4; i++) {
         if (i > 0) trail.addView(Ui.text(this, "   \u203a   ", 13, 0x88B8BCC6, false));
         // step is filled here; its field initializer runs before onCreate, so the array already
         // exists.
         step[i] = Ui.text(this, labels[i], 13, 0xFF7D8494, true);
         trail.addView(step[i]);
      }
      panel.addView(trail);

      status = Ui.text(this, "", 17, 0xFFF2F2F2, true);
      status.setGravity(Gravity.CENTER);
      status.setPadding(0, (int)(6*d), 0, (int)(10*d));
      panel.addView(status);

      // progress row: a wide gold bar plus a big percentage
      LinearLayout prow = new LinearLayout(this);
      prow.setGravity(Gravity.CENTER_VERTICAL);
      bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      // 1000 steps, so ui() can pass tenths of a percent.
      bar.setMax(1000);
      // gold gradient bar with a dark track
      GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
         new int[]{0xFFFFE9A0, 0xFFE8C46A, 0xFFB98A2C});
      fill.setCornerRadius(10*d);
      ClipDrawable fillClip = new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL);
      LayerDrawable barBg = new LayerDrawable(new Drawable[]{
         Ui.box(0x44000000, 0x66E8C46A, 10*d, 1*d), fillClip
      });
      // ProgressBar finds its track and fill by these ids and sets the clip level of the progress
      // layer.
      barBg.setId(0, android.R.id.background);
      barBg.setId(1, android.R.id.progress);
      bar.setProgressDrawable(barBg);
      bar.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xFFE8C46A));
      // Zero width with weight 1: the bar takes whatever the 64 dp percentage leaves.
      prow.addView(bar, new LinearLayout.LayoutParams(0, (int)(20*d), 1f));
      percent = Ui.text(this, "", 20, 0xFFE8C46A, true);
      percent.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      prow.addView(percent, new LinearLayout.LayoutParams((int)(64*d), LinearLayout.LayoutParams.WRAP_CONTENT));
      panel.addView(prow, new LinearLayout.LayoutParams(-1, -2));

      detail = Ui.text(this, "", 13, 0xFFA9B0C2, false);
      detail.setGravity(Gravity.CENTER);
      detail.setPadding(0, (int)(8*d), 0, 0);
      panel.addView(detail);

      buttons = new LinearLayout(this);
      buttons.setGravity(Gravity.CENTER);
      buttons.setPadding(0, (int)(12*d), 0, 0);
      panel.addView(buttons);

      // rotating tip line, below the buttons; fades to the next one
      tip = Ui.text(this, TIPS[0], 12, 0xFFB8B0D8, false);
      tip.setGravity(Gravity.CENTER);
      tip.setPadding(0, (int)(10*d), 0, 0);
      panel.addView(tip);
      // Reposts itself every 6 s until the activity is finishing. The index moves before the
      // fade-out, and the text changes only once it is invisible. After the last of the 7 tips it
      // wraps to 0.
      tip.postDelayed(new Runnable() {
         @Override public void run() {
            if (isFinishing()) return;
            tipAt = (tipAt + 1) % TIPS.length;
            tip.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
               @Override public void run() {
                  tip.setText(TIPS[tipAt]);
                  tip.animate().alpha(1f).setDuration(250);
               }
            });
            tip.postDelayed(this, 6000);
         }
      }, 6000);

      // Cap the panel width so it does not stretch edge to edge on a wide
      // tablet - it should read as a card floating over the scene.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            (int) Math.min(620*d, getResources().getDisplayMetrics().widthPixels * 0.82f),
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
      lp.bottomMargin = (int)(18*d);
      root.addView(panel, lp);
      setContentView(root);
      start();
   }

   @Override public void onBackPressed() {
      // Back leaves this screen even if the worker never comes back.
      cancelled = true;
      // The flag also stops a pending MaintenanceScreen callback from opening the game.
      finish();
   }

   private void start() {
      // Reset, so Retry and Continue run again after an earlier cancel.
      cancelled = false;
      ui("Checking for updates...", "", -1);
      setButtons();
      worker = new Thread(new Runnable() {
         @Override public void run() { work(); }
      }, "cylavik-update");
      worker.start();
   }

   private void work() {
      java.io.File root = MobileSettings.gameDir(this);
      GameUpdater u = new GameUpdater(updateUrl(root), root);
      // Whether an earlier install exists; this decides whether "Play anyway" is offered.
      boolean played = new java.io.File(root, "data").isDirectory();

      // the app itself updates first, if the player agrees
      AppUpdater.Info app = AppUpdater.newer(this, u.base);
      // Short-circuit order: AppUpdater.ask is reached only when a newer app exists, the screen
      // was not left, and TestLoop is off.
      boolean appConsented = app != null && !cancelled && !TestLoop.on && AppUpdater.ask(this, app);
      if (appConsented) {
         appUpdate(u.base, app, played);
         // When the player agreed, game data is not checked on this run.
         return;
      }

      String latest;
      try {
         latest = u.latestVersion();
      } catch (Exception e) {
         // No network: an earlier install can still be played as it stands.
         if (played) offline("Cannot reach the update server.", true);
         else offline("Cannot reach the update server. Check the internet connection.", false);
         return;
      }

      String installed = u.installedVersion();
      // Same version as installed: play without checking files.
      if (latest.equals(installed)) {
         play();
         return;
      }

      try {
         ui("Checking files...", "", -1);
         GameUpdater.Manifest m = u.manifest();
         List need = u.missing(m, progress());
         // The version differs but every file is present, so only the installed version is
         // recorded.
         if (need.isEmpty()) { u.markInstalled(m); play(); return; }

         // One zip instead of file by file when the updater chooses it.
         boolean useZip = u.useZip(m, need);
         long want = GameUpdater.bytes(need);
         // the zip transfer is estimated at 45% of the unpacked size
         long spaceNeed = useZip ? (long)(want * 0.45) : want;
         // Free space is read on the game folder's parent, or on the app files folder when there
         // is none.
         java.io.File dataParent = root.getParentFile() != null ? root.getParentFile() : getFilesDir();
         android.os.StatFs fs = new android.os.StatFs(dataParent.getPath());
         long free = fs.getAvailableBytes();
         // keep 300 MB spare beyond the unpacked files
         if (free < want + 300*1000*1000L) {
            offline(String.format("Not enough free space: the game needs %d MB more (%d MB free).",
                  want/1000000, free/1000000), played && u.installedVersion().length() > 0);
            return;
         }

         // Metered connection: ask before a large download over mobile data.
         android.net.ConnectivityManager cm =
            (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
         // Measured on the transfer estimate, so 60 MB of files fetched as a zip (27 MB) is not
         // asked about.
         boolean large = spaceNeed > 30*1000*1000L;
         if (cm != null && cm.isActiveNetworkMetered() && large && !askMobileData(spaceNeed)) {
            offline("Waiting for Wi-Fi.", played && u.installedVersion().length() > 0);
            return;
         }
         root.mkdirs();

         if (useZip) {
            ui("Downloading the game...", "", 0);
            try { u.downloadZip(m, need, progress()); }
            catch (IOException io) {   // a failed zip falls back to per-file
               // Rethrowing when cancelled sends control to the outer catch, which returns without
               // a message; any other zip failure goes on file by file.
               if (cancelled) throw io;
               ui("Connection cut - continuing file by file...", "", 0);
            }
            // Runs whether or not the zip worked, so the per-file pass only fetches what is still
            // absent.
            need = u.missing(m, progress());   // recheck what is still missing
         }
         if (!need.isEmpty()) {
            ui("Updating " + need.size() + " files...", "", 0);
            u.download(m, need, progress());
         } else {
            u.markInstalled(m);   // everything arrived with the zip
         }
         play();
      } catch (Exception e) {
         if (cancelled) return;
         offline("Update failed: " + e.getMessage(), played && u.installedVersion().length() > 0);
      }
   }

   /** Download a newer APK and hand it to Android; the installer owns the
    *  rest. On failure the player gets Retry, and Play anyway if the game
    *  data is already there. */
   private void appUpdate(final String baseUrl, final AppUpdater.Info app, final boolean played) {
      // without permission to install, send the player to grant it first
      if (!AppUpdater.canInstall(this)) {
         AppUpdater.openInstallPermission(this);
         runOnUiThread(new Runnable() { @Override public void run() {
            status.setText("Allow CYLAVIK to install its update (\"Allow from this source\"), then press Continue.");
            detail.setText(""); bar.setIndeterminate(false); bar.setProgress(0);
            Button go = Ui.button(UpdateActivity.this, "Continue", true);
            go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { start(); } });
            setButtons(go);
         }});
         return;
      }
      try {
         ui("Downloading version " + app.name + "...", "", 0);
         java.io.File apk = AppUpdater.download(this, baseUrl, app, progress());
         // A null file means the download was cancelled; the screen is left as it is.
         if (apk == null) return;   // cancelled
         ui("Installing version " + app.name + "...", "Press Install / Update when Android asks.", -1);
         AppUpdater.install(this, apk, new AppUpdater.Done() {
            @Override public void done(boolean ok, String reason) {
               // 1000 fills the bar and shows 100%.
               if (ok) ui("Updated. Open CYLAVIK again from the home screen.", "", 1000);
               else offline("The app update did not install" + (reason != null ? ": " + reason : ".") , played);
            }
         });
      } catch (Exception e) {
         if (!cancelled) offline("App update failed: " + e.getMessage(), played);
      }
   }

   /** The update server: launcher-config.json's "updateUrl" if it is an
    *  http(s) address, otherwise the default. */
   static String updateUrl(java.io.File root) {
      String url = "https://game-updates.example";
      try {
         java.io.File cfg = new java.io.File(root, "launcher-config.json");
         if (!cfg.isFile()) return url;
         Object v = new GameUpdater.Json(new String(GameUpdater.readAll(new java.io.FileInputStream(cfg)),
               GameUpdater.UTF8)).value();
         Object u = v instanceof Map ? ((Map<?, ?>)v).get("updateUrl") : null;
         String s = u == null ? "" : u.toString();
         if (s.startsWith("https://") || s.startsWith("http://")) url = s;
      } catch (Exception ignored) { /* an unreadable config falls back to the default */ }
      return url;
   }

   private GameUpdater.Progress progress() {
      return new GameUpdater.Progress() {
         long lastUi = 0;
         long tStart = 0, bStart = 0;   // for speed + time-left
         @Override public void status(String s) { ui(s, null, -2); }
         @Override public void bytes(long done, long total) {
            long now = System.currentTimeMillis();
            // The first call sets the baseline; bytes already done at that point are left out of
            // the speed.
            if (tStart == 0) { tStart = now; bStart = done; }
            // throttle UI posts to ~4/s
            if ((now - lastUi) < 250 && done < total) return;
            lastUi = now;
            StringBuilder sb = new StringBuilder();
            if (total > 0) sb.append(100*done/total).append("%   ");
            sb.append(done/1000000).append(" / ")
              .append(Math.max(total,1)/1000000).append(" MB");
            double el = (now - tStart) / 1000.0;
            // Speed waits for 2 seconds and for some new bytes; this also keeps rate above zero
            // before it is divided by.
            if (el > 2 && done > bStart) {
               double rate = (done - bStart) / el;                 // bytes/s
               sb.append(String.format("   %.1f MB/s", rate/1000000.0));
               if (total > done) {
                  long left = (long) ((total - done) / rate);
                  // Rounds up: 61 s shows "about 2 min", 60 s shows "about 1 min".
                  if (left >= 60) sb.append(String.format("   about %d min left", (left+59)/60));
                  else sb.append("   less than a minute left");
               }
            }
            // Per-mille, to match the bar's max of 1000. For example, 333 of 1,000 bytes gives
            // 333, which shows as "33%"; an unknown total spins the bar.
            ui(null, sb.toString(), total > 0 ? (int)(1000L*done/total) : -1);
         }
         @Override public boolean cancelled() { return cancelled; }
      };
   }

   /**
    * Callable from any thread. A null text leaves that line as it is. pct: -1 spins the bar, -2
    * leaves it alone, 0..1000 sets it.
    */
   private void ui(final String statusText, final String detailText, final int pct) {
      runOnUiThread(new Runnable() { @Override public void run() {
         if (statusText != null) { status.setText(statusText); step(statusText); }
         if (detailText != null) detail.setText(detailText);
         if (pct == -1) { bar.setIndeterminate(true); percent.setText(""); }
         else if (pct >= 0) { bar.setIndeterminate(false); bar.setProgress(pct); percent.setText((pct/10)+"%"); }
         // pct == -2 leaves the bar alone (for messages that are not byte progress)
      }});
   }

   // The current step, read off the status text; texts that match no
   // step leave the trail as it is.
   private final TextView[] step = new TextView[4];
   private void step(String text) {
      String s = text.toLowerCase(java.util.Locale.US);
      int active;
      // Matches lowercase prefixes. "Checking files..." lights step 0 and "Updating 12 files..."
      // lights step 1. "Connection cut..." and "Update failed..." match nothing.
      if (s.startsWith("check")) active = 0;
      else if (s.startsWith("download") || s.startsWith("updating")) active = 1;
      else if (s.startsWith("install")) active = 2;
      else if (s.startsWith("updated") || s.startsWith("starting") || s.startsWith("ready")) active = 3;
      else return;
      for (int i = 0; i < 4; i++) {
         // The current step is gold, steps before it green, steps after it grey.
         step[i].setTextColor(i == active ? 0xFFE8C46A
               : i < active ? 0xFF7DE08F : 0xFF7D8494);
      }
   }

   private void offline(final String why, final boolean canPlay) {
      runOnUiThread(new Runnable() { @Override public void run() {
         status.setText(why);
         detail.setText("");
         bar.setIndeterminate(false); bar.setProgress(0);
         // With no Play anyway, Retry gets the same true flag that Play anyway gets.
         Button retry = Ui.button(UpdateActivity.this, "Retry", !canPlay);
         retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { start(); } });
         if (canPlay) {
            Button play = Ui.button(UpdateActivity.this, "Play anyway", true);
            play.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { play(); } });
            // side by side, with a gap after Retry
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = (int)(12*getResources().getDisplayMetrics().density);
            retry.setLayoutParams(lp);
            setButtons(retry, play);
         } else {
            setButtons(retry);
         }
      }});
   }

   /**
    * Posts to the UI thread, so the worker may call it. It replaces every existing button.
    */
   private void setButtons(final View... views) {
      runOnUiThread(new Runnable() { @Override public void run() {
         buttons.removeAllViews();
         for (View v : views) buttons.addView(v);
      }});
   }

   /** Blocks the worker until the player answers. */
   private boolean askMobileData(final long size) {
      // answer doubles as the lock and the result: [0] is the choice, [1] tells "No" apart from
      // "not answered yet". Both are only touched inside synchronized (answer), so the worker sees
      // the dialog thread's writes.
      final boolean[] answer = new boolean[] { false, false };   // [0]=yes, [1]=answered
      runOnUiThread(new Runnable() { @Override public void run() {
         new android.app.AlertDialog.Builder(UpdateActivity.this)
            .setTitle("Mobile data")
            .setMessage(String.format("The game download is about %d MB. Download it using mobile data?",
                  size/1000000))
            .setPositiveButton("Download", new android.content.DialogInterface.OnClickListener() {
               @Override public void onClick(android.content.DialogInterface d, int w) {
                  synchronized (answer) { answer[0] = true; answer[1] = true; answer.notify(); }
               }})
            .setNegativeButton("Wait for Wi-Fi", new android.content.DialogInterface.OnClickListener() {
               @Override public void onClick(android.content.DialogInterface d, int w) {
                  synchronized (answer) { answer[1] = true; answer.notify(); }
               }})
            // Not cancelable: dismissing it without an answer would leave
            // the worker thread waiting.
            .setCancelable(false)
            .show();
      }});
      synchronized (answer) {
         // Looping on answer[1] covers spurious wakeups and a click that lands before the worker
         // reaches wait(); in that case the flag is already set and wait() is skipped.
         while (!answer[1]) {
            // An interrupted wait counts as "Wait for Wi-Fi".
            try { answer.wait(); } catch (InterruptedException e) { return false; }
         }
         return answer[0];
      }
   }

   /** First-launch phone settings, scaled to the device's memory. Files
    *  that already exist are left alone. */
   static void phoneDefaults(Context ctx, java.io.File root) {
      java.io.File perf = new java.io.File(root, "performance.ini");
      java.io.File settings = new java.io.File(root, "mobile.ini");

      // If the query fails, 8 GiB is assumed, which picks the top tier (preset 2, height 900).
      long ram = 8L*1024*1024*1024;   // assume modern if we cannot ask
      try {
         android.app.ActivityManager am =
            (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
         android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
         am.getMemoryInfo(mi);
         ram = mi.totalMem;
      } catch (Exception ignored) { }
      // Binary units: 5632 MiB. For example, a 6 GiB phone gets preset 1, 60 fps, height 720 and
      // texture quality 1.
      boolean low = ram < 5632L*1024*1024;        // under 5.5 GB
      boolean vlow = ram < 3584L*1024*1024;       // under 3.5 GB

      if (!perf.exists()) {
         MobileSettings.Ini p = new MobileSettings.Ini(perf);
         p.set("Video", "FrameCap", vlow ? "30" : "60");
         p.set("Video", "VSync", "1");
         p.set("Video", "GraphicsPreset", ram >= 7680L*1024*1024 ? "2" : (low ? "0" : "1"));
         p.set("Video", "RefreshHz", "0");
         p.save();
      }
      if (!settings.exists()) {
         MobileSettings.Ini s = new MobileSettings.Ini(settings);
         s.set("Screen", "Height", vlow ? "540" : (ram >= 7680L*1024*1024 ? "900" : "720"));
         s.set("Graphics", "TextureQuality", low ? "0" : "1");
         // idle after a minute without input, at a lower frame cap
         s.set("Battery", "IdleSeconds", "60");
         s.set("Battery", "IdleFrameCap", "30");
         // Tyranny reminders on by default
         s.set("Notify", "Enabled", "1");
         s.set("Notify", "TyrannyHours", "0,4,8,12,16,20");
         s.set("Notify", "TyrannyMinute", "0");
         s.set("Notify", "TimeZone", "America/St_Johns");
         s.set("Notify", "MinutesBefore", "10");
         s.save();
      }
      // The phone mode is chosen once; a mode already set, or picked by hand before, is kept.
      MobileSettings.Ini m = new MobileSettings.Ini(settings);
      // Runs once per install. In low mode it overwrites values written just above, so a phone
      // under 3.5 GiB ends up with height 720, not 540.
      if (m.get("Graphics", "PhoneMode", "").isEmpty() && !AutoTune.byHand(ctx)) {
         // Vulkan 1.3 support; assumed present if the query fails
         boolean vulkan = true;
         try {
            vulkan = ctx.getPackageManager().hasSystemFeature(
                  android.content.pm.PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, (1 << 22) | (3 << 12));
         } catch (Exception ignored) { }
         // Low mode: under 4.5 GB of memory or no Vulkan 1.3.
         boolean weak = ram < 4608L*1024*1024 || !vulkan;
         m.set("Graphics", "PhoneMode", weak ? "low" : "normal");
         if (weak) {
            m.set("Screen", "Height", "720");
            m.set("Graphics", "TextureQuality", "0");
            m.set("Graphics", "MaxPlayers", "15");
            MobileSettings.Ini p = new MobileSettings.Ini(perf);
            p.set("Video", "FrameCap", "30");
            p.set("Video", "GraphicsPreset", "0");
            p.set("Client", "ReduceEffects", "1");
            p.save();
         }
         m.save();
      }
   }

   private void play() {
      // Phone defaults are written before the game starts, once its data
      // is in place.
      final java.io.File root = MobileSettings.gameDir(this);
      // Only after the data folder exists.
      if (new java.io.File(root, "data").isDirectory()) phoneDefaults(this, root);
      // the maintenance screen decides when the game may be entered
      MaintenanceScreen.gate(this, new Runnable() { @Override public void run() {
         // Back pressed while the maintenance screen was up: the game is not opened.
         if (cancelled) return;
         startActivity(new Intent(UpdateActivity.this, CylavikActivity.class));
         // Closed so that Back from the game does not return to this screen.
         finish();
      }});
   }
}
