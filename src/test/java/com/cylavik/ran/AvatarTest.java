/*
 * Robolectric tests that drive the game's avatar flow against a local server folder. Each picking
 * test goes through the same helpers in order: gallery starts the game, logs in, enters the world
 * and opens the picker from the player card; answer returns a 300x400 JPEG as the gallery result;
 * pickAndUse then taps "Use this picture". The tests check what reaches the host's avatar folder,
 * what the sheet or toast says, and how other players' pictures are fetched and cached on the
 * phone.
 */
package com.cylavik.ran;

import static com.cylavik.ran.Game.find;
import static com.cylavik.ran.Game.jpeg;
import static com.cylavik.ran.Game.tapOne;
import static com.cylavik.ran.Game.texts;
import static com.cylavik.ran.Game.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;

import com.cylavik.server.Accounts;
import com.cylavik.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** The own character picture and other players' pictures, through the avatars host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {
    /**
     * The same colour fills every test photo, so only sizes and file presence tell the results
     * apart.
     */
    private static final int PHOTO = Color.rgb(200, 60, 90);
    private CylavikActivity game;

    @Test public void pickedPictureIsUploadedForOthers() throws Exception {
        Accounts.add("hero", "secret");
        Dialog sheet = pickAndUse("hero", "secret", "Hero");
        File stored = new File(StandInServer.root, "avatar/Hero.jpg");
        // The upload runs off the test thread, so the test polls until the file lands instead of
        // checking at once.
        Game.until(stored::isFile);
        Game.until(() -> texts(sheet.getWindow().getDecorView(),
                "Done! Your picture was changed. Your friends and club can see it now.").size() == 1);
        byte[] sent = Files.readAllBytes(stored.toPath());
        Bitmap up = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // The gallery photo was 300x400, so a 256x256 file on the host shows the picture is
        // resized to a square before upload.
        assertEquals(256, up.getWidth());
        assertEquals(256, up.getHeight());
        assertNotNull("the card shows it", AvatarPicker.own("Hero"));
    }

    @Test public void aWrongPasswordIsRefused() throws Exception {
        Accounts.add("mage", "right");
        Dialog sheet = pickAndUse("mage", "wrong", "Mage");
        Game.until(() -> texts(sheet.getWindow().getDecorView(), "Log in again to change pictures.").size() == 1);
        // A refused login must leave no file behind, not just show the message.
        assertFalse(new File(StandInServer.root, "avatar/Mage.jpg").exists());
    }

    @Test public void otherPlayersPicturesAreFetchedAndCached() throws Exception {
        game = Game.start();
        File onHost = new File(StandInServer.root, "avatar/Lyra Moon.jpg");
        onHost.getParentFile().mkdirs();
        // The host copy is 64x64, unlike the 256 uploads, so its size later proves where the
        // cached bitmap came from.
        Files.write(onHost.toPath(), jpeg(64, 64, PHOTO));
        // The phone's clock shows today: the host's starts near 0, and a picture is asked for at most once a minute.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        CylavikActivity.enterWorld();
        CylavikActivity.showTarget("1\tLyra Moon\t50\t2\tStars\t100\t200\t0");
        Game.idle();
        Game.shot(game, "target-picture");  // the card asks for the picture as it draws
        // The cache name is "n_" plus the lowercase name in hex, so "lyra moon" begins "6c79" for
        // 'l' and 'y'.
        File cached = new File(game.getFilesDir(), "avatars/n_" + hex("lyra moon") + ".jpg");
        Game.until(cached::isFile);
        Game.until(() -> AvatarPicker.remote("Lyra Moon", null) != null);
        // A width of 64 shows the host's file is kept at its own size, not rescaled to 256.
        assertEquals(64, AvatarPicker.remote("Lyra Moon", null).getWidth());
    }

    @Test public void aPictureThatComesBackAfterTheSheetClosedIsTakenAsIs() throws Exception {
        Accounts.add("rogue", "pw");
        ShadowActivity.IntentForResult ask = gallery("rogue", "pw", "Rogue");
        // Closing the sheet before the result arrives checks that a late picture is still
        // uploaded.
        ShadowDialog.getLatestDialog().dismiss();
        answer(ask, "Rogue");
        Game.until(() -> new File(StandInServer.root, "avatar/Rogue.jpg").isFile());
        // With no sheet to write in, the confirmation comes as a toast, without the sheet's
        // "Done!" prefix.
        Game.until(() -> "Your picture was changed. Your friends and club can see it now.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logged in, in the world: the player taps their portrait, chooses from the gallery, gets a
     *  picture back and takes it. Returns the avatar sheet. */
    private Dialog pickAndUse(String account, String password, String name) throws Exception {
        ShadowActivity.IntentForResult ask = gallery(account, password, name);
        Dialog sheet = ShadowDialog.getLatestDialog();
        answer(ask, name);
        // The button appears only after the picture has loaded, so the test waits for it before
        // tapping.
        Game.until(() -> texts(sheet.getWindow().getDecorView(), "Use this picture").size() == 1);
        tapOne(sheet.getWindow().getDecorView(), "Use this picture");
        return sheet;
    }

    /** Logged in, in the world: the player taps their portrait and chooses from the gallery. */
    private ShadowActivity.IntentForResult gallery(String account, String password, String name) throws Exception {
        game = Game.start();
        AvatarPicker.account(account, password);   // as LoginCard's LOG IN does
        CylavikActivity.loadingDismiss();
        CylavikActivity.enterWorld();
        CylavikActivity.hudPlayer(name, 90, 100, 40, 50, 12, 8, 30, 10L, 100L, 10, "");
        Game.idle();
        HudViews.PlayerCard card = find(CylavikActivity.layout(), HudViews.PlayerCard.class);
        touch(card, card.getHeight() * 0.46f + 2, card.getHeight() / 2f);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        tapOne(sheet.getWindow().getDecorView(), "Choose from Gallery");
        ShadowActivity.IntentForResult ask = shadowOf(game).getNextStartedActivityForResult();
        // The result is matched by this request code, so answer must reply to this same request.
        assertEquals(AvatarPicker.REQUEST, ask.requestCode);
        return ask;
    }

    /** The gallery hands back a 300x400 photo. */
    private void answer(ShadowActivity.IntentForResult ask, String name) {
        Uri photo = Uri.parse("content://gallery.example/photo/" + name);
        byte[] jpeg = jpeg(300, 400, PHOTO);
        // The content resolver opens this URI to the fresh JPEG bytes on each read, just as a
        // gallery provider would.
        shadowOf(game.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        shadowOf(game).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    private static String hex(String s) throws Exception {
        StringBuilder h = new StringBuilder();
        // Each UTF-8 byte becomes two lowercase hex digits, so one byte such as 0x0a gives "0a".
        for (byte b : s.getBytes("UTF-8")) h.append(String.format("%02x", b));
        return h.toString();
    }
}
