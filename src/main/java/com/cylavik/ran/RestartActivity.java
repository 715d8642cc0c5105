/*
 * Restarts the game in a new process. restart() passes its process id, its slot and its
 * split-screen state to this activity, then exits. onCreate kills the old process if a pid came,
 * starts the matching entry activity in a cleared task and exits as well.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Relaunches the game in a fresh process. */
public final class RestartActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra("pid", -1);
        // A missing extra gives -1, so no process is killed.
        if (pid > 0) android.os.Process.killProcess(pid);
        boolean slot2 = getIntent().getBooleanExtra("slot2", false);
        // Slot 2 returns to CylavikActivity2, and any other slot starts at UpdateActivity.
        Intent next = new Intent(this, slot2 ? CylavikActivity2.class : UpdateActivity.class);
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (getIntent().getBooleanExtra("split", false)) next.addFlags(0x00001000); /* LAUNCH_ADJACENT */
        startActivity(next);
        finish();
        Runtime.getRuntime().exit(0);
    }

    static void restart(Activity from) {
        Intent i = new Intent(from, RestartActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("pid", android.os.Process.myPid());
        /* Carry which slot we were, and whether we were in split screen, so the relaunch returns there. */
        i.putExtra("slot2", from instanceof CylavikActivity2);
        if (from.isInMultiWindowMode())
            i.putExtra("split", true);
        from.startActivity(i);
        // finishAffinity and exit end the old process right after the restart activity is
        // launched.
        from.finishAffinity();
        Runtime.getRuntime().exit(0);
    }
}
