/*
 * Exercises the puzzle screens under Robolectric: the card list, the select screen, piece play and
 * the completion popup, all fed by images the local game server draws for each file seq. Each test
 * starts from setUp, which prepares the host and registers three seqs in the application object,
 * and the tests then read position 0 as 3011, 1 as 3012 and 2 as 3013. The private helpers drive
 * the screens. select starts the select screen and waits for its bitmap, play taps the play button
 * and returns the started intent, pieces waits for the tray's layout, and drag moves a piece by
 * touch coordinates. colour predicts the server's pixel colour, so a test can tell which image a
 * screen holds.
 */
package net.lordavia.ge_puzzle_eng;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.viewpager.widget.ViewPager;
import java.util.*;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.view.popup.*;
import net.lordavia.ge_puzzle_eng.view.puzzle.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    /**
     * The application object, whose selected bitmap, current item, ad and purchase state the tests
     * set and read directly instead of going through screens.
     */
    GlovalVariavles app;

    @Before
    public void setUp() {
        Host.prepare();
        app = (GlovalVariavles) RuntimeEnvironment.getApplication();
        // Registered in this order, which is what lets the tests map positions 0, 1 and 2 to 3011,
        // 3012 and 3013.
        for (int seq : new int[] {3011, 3012, 3013}) app.addContFileSeq(seq); // as the pack choice does
    }

    @Test
    public void cardListShowsCardsButtonsAndMusic() {
        // The controller is kept, not just the activity, so the test can drive pause and resume
        // later; mDataList names the seqs the pager shows.
        var c = Robolectric.buildActivity(MainListActivity.class, Host.intent(MainListActivity.class)
                .putIntegerArrayListExtra("mDataList", new ArrayList<>(List.of(3011, 3012, 3013)))).setup();
        MainListActivity a = c.get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        // Polls the main looper until the pager has an adapter and all three pages exist, since
        // the images arrive asynchronously.
        Host.idleUntil(() -> pager.getAdapter() != null && pager.getChildCount() == 3);
        var shown = new HashSet<Integer>();
        // Pixel (10, 150) lies in the plain area that colour() describes; collecting into a set
        // checks each seq shows once without relying on child order.
        for (int i = 0; i < 3; i++) shown.add(bitmap(pager.getChildAt(i).findViewById(R.id.cardViewImage)).getPixel(10, 150));
        assertEquals(Set.of(colour(3011), colour(3012), colour(3013)), shown);
        pager.setCurrentItem(2);
        // Idling runs the work that setCurrentItem posts before the current item is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());

        // Home starts highlighted; clicking coupon moves the highlight, so coupon gets its _h
        // drawable and home drops back to btn_home1.
        assertEquals(R.drawable.btn_home_h, res(a, R.id.btn_home));
        a.findViewById(R.id.btn_coupon).performClick();
        assertEquals(R.drawable.btn_coupon_h, res(a, R.id.btn_coupon));
        assertEquals(R.drawable.btn_home1, res(a, R.id.btn_home));

        // The player is read by reflection; pausing through the controller must stop it and
        // resuming must restart it.
        MediaPlayer music = ReflectionHelpers.getField(a, "mediaPlayer");
        assertTrue(music.isPlaying());
        c.pause();
        assertFalse(music.isPlaying());
        c.resume();
        assertTrue(music.isPlaying());
    }

    /** An image that fails to download (the server has none for seq 0) leaves its own card blank. */
    @Test
    public void cardWhoseImageFailsStaysBlank() {
        var a = Host.start(MainListActivity.class, Host.intent(MainListActivity.class)
                .putIntegerArrayListExtra("mDataList", new ArrayList<>(List.of(3011, 0, 3013))));
        // The middle card asks for seq 0, which the server lacks, so only index 1 may come out
        // blank.
        ViewPager pager = a.findViewById(R.id.viewPager);
        Host.idleUntil(() -> pager.getAdapter() != null && pager.getChildCount() == 3);
        var blank = new ArrayList<Integer>();
        for (int i = 0; i < 3; i++) if (bitmap(pager.getChildAt(i).findViewById(R.id.cardViewImage)) == null) blank.add(i);
        assertEquals(List.of(1), blank); // pages are added 0..2
    }

    @Test
    public void selectShowsItemChoosesCountAndPlays() {
        // select(1) returns once the application holds the item's bitmap, and its colour proves
        // position 1 loaded seq 3012.
        PuzzleSelectActivity s = select(1);
        assertEquals(colour(3012), app.getSelectItemBitmapImg().getPixel(10, 150));
        Bitmap shown = bitmap(s.findViewById(R.id.puzzleImg));
        assertNotSame(app.getSelectItemBitmapImg(), shown); // BitmapHelper's rounded copy
        View ad = s.findViewById(R.id.adView2);
        // The ad counts as requested when the view is visible and its request field, read by
        // reflection, is set.
        assertTrue(ad.isShown() && ReflectionHelpers.getField(ad, "request") != null);

        // press sends only ACTION_DOWN, so the choice follows the touch-down, not a click.
        press(s, R.id.btn_piece16);
        // Exactly one count button shows the checked drawable, and the preview image follows the
        // count.
        assertEquals(R.drawable.btn_piece_16_check, res(s, R.id.btn_piece16));
        assertEquals(R.drawable.btn_piece_4, res(s, R.id.btn_piece4));
        assertEquals(R.drawable.piece_s16p, res(s, R.id.puzzlePiece));
        // play carries the chosen count to the play screen as the "piece" extra.
        assertEquals(16, play(s).getIntExtra("piece", 0));

        // With ad permission "Y", a newly started select screen hides its ad view entirely.
        app.setAdPermission("Y");
        assertEquals(View.GONE, select(0).findViewById(R.id.adView2).getVisibility());
    }

    @Test
    public void twentyFivePiecesLockedUnlessOwned() {
        // With no purchase, the 25-piece button shows its lock drawable.
        PuzzleSelectActivity locked = select(0);
        assertEquals(R.drawable.btn_piece_25_lock, res(locked, R.id.btn_piece25));
        press(locked, R.id.btn_piece25);
        touch(locked.findViewById(R.id.btn_piece25), ACTION_UP, 0, 0); // a tap: the click opens the confirmation
        Host.idleUntil(() -> shadowOf(locked).peekNextStartedActivity() != null);
        next(locked, PopupConfirmActivity.class);
        // The locked choice did not take, so play still carries 4.
        assertEquals(4, play(locked).getIntExtra("piece", 0));

        // Either product must unlock 25; each pass resets piece25 to "N" and the all-in-one code
        // to null first, so one product's effect cannot leak into the other's case.
        for (String product : List.of("piece25", "allinonepack")) {
            app.setPiece25("N");
            app.setAllInOneCode(null);
            app.billingModule.onProductPurchased(product, null);
            PuzzleSelectActivity s = select(0);
            press(s, R.id.btn_piece25);
            assertEquals(R.drawable.btn_piece_25_check, res(s, R.id.btn_piece25));
            assertEquals(25, play(s).getIntExtra("piece", 0));
        }
    }

    @Test
    public void placedPiecesFillFrameThenCompletePopupOpens() {
        // A 400x300 image in four colour quarters: i/400 is the row and /150 makes it 0 or 1,
        // times 2, plus column i%400/200; for example row 200, column 250 gives 1*2+1 = 3, yellow.
        int[] q = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00}, px = new int[400 * 300];
        for (int i = 0; i < px.length; i++) px[i] = q[i / 400 / 150 * 2 + i % 400 / 200]; // four quarters
        PuzzlePlayActivity p = startPlay(Bitmap.createBitmap(px, 400, 300, Bitmap.Config.ARGB_8888), 4);
        for (PuzzlePiece piece : pieces(p, 4)) {
            Bitmap cut = bitmap(piece);
            // The formula assumes a 2x2 grid, where xCoord/pieceWidthB and yCoord/pieceHeightB are
            // 0 or 1, so each piece's centre must match its own quarter.
            assertEquals(q[piece.yCoord / piece.pieceHeightB * 2 + piece.xCoord / piece.pieceWidthB], cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2));
            // The popup may not start until the last piece is placed.
            assertNull(shadowOf(p).getNextStartedActivity());
            // Dropping a piece on its own frame coordinates places it, which moves it from the
            // tray into the frame layout.
            drag(piece, piece.xCoord, piece.yCoord);
            assertSame(p.findViewById(R.id.layoutFrame), piece.getParent());
        }
        assertEquals(4, next(p, PopupCompleteActivity.class).getIntExtra("piece", 0));
    }

    @Test
    public void pieceSnapsWithinToleranceElseReturnsToSlot() {
        // A blank image is enough because this test checks positions only.
        PuzzlePlayActivity p = startPlay(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 9);
        PuzzlePiece piece = pieces(p, 9).get(0);
        // A tenth of the piece's diagonal, truncated; a 100x75 piece has a diagonal of 125, so the
        // tolerance is 12.
        int tolerance = (int) (Math.hypot(piece.getWidth(), piece.getHeight()) / 10);
        int slotX = piece.xCoordN, slotY = piece.yCoordN;
        // One pixel past tolerance on x alone: the piece returns to its tray slot at tray width
        // pieceWidthS and can still move.
        drag(piece, piece.xCoord + tolerance + 1, piece.yCoord);
        var lp = (RelativeLayout.LayoutParams) piece.getLayoutParams();
        assertEquals(List.of(slotX, slotY, piece.pieceWidthS), List.of(lp.leftMargin, lp.topMargin, lp.width));
        assertTrue(piece.canMove);

        // Off by exactly tolerance on both axes still snaps: the piece lands at its frame
        // coordinates, joins the frame and is locked.
        drag(piece, piece.xCoord + tolerance, piece.yCoord - tolerance);
        assertEquals(List.of(piece.xCoord, piece.yCoord), List.of(lp.leftMargin, lp.topMargin));
        assertSame(p.findViewById(R.id.layoutFrame), piece.getParent());
        assertFalse(piece.canMove);
        // the next piece takes the freed slot
        assertEquals(slotY, ((PuzzlePiece) ((ViewGroup) p.findViewById(R.id.layoutTray)).getChildAt(0)).yCoordN);
    }

    @Test
    public void completeNextGoesOnWithNextItemAndHomeReturnsToSelect() {
        // Runs the whole loop: position 0 on the select screen, 9 pieces, then play.
        PuzzleSelectActivity s = select(0);
        press(s, R.id.btn_piece9);
        Intent playIntent = play(s);
        var p = Host.start(PuzzlePlayActivity.class, playIntent);
        assertEquals(colour(3011), leftMiddle(pieces(p, 9)));
        Intent done = solve(p);
        // Next finishes the popup with 400 and advances the current item; passing that result to
        // play must reload it with seq 3012.
        assertEquals(400, complete(done, "onClickNext"));
        assertEquals(1, app.getCurItem());
        shadowOf(p).receiveResult(done, 400, null);
        assertEquals(colour(3012), leftMiddle(pieces(p, 9)));

        done = solve(p);
        // Home finishes the popup with 300; on that result play finishes with result code 9, which
        // the test hands back to the select screen.
        assertEquals(300, complete(done, "onClickHome"));
        shadowOf(p).receiveResult(done, 300, null);
        assertTrue(p.isFinishing());
        assertEquals(9, shadowOf(p).getResultCode());
        // Keeping both the bitmap loaded by next and the one shown lets the test wait for the
        // select screen to swap images and confirm it loaded its own 3012 bitmap while keeping the
        // 9 button checked.
        Bitmap fromNext = app.getSelectItemBitmapImg(), shown = bitmap(s.findViewById(R.id.puzzleImg));
        shadowOf(s).receiveResult(playIntent, 9, null);
        Host.idleUntil(() -> bitmap(s.findViewById(R.id.puzzleImg)) != shown);
        assertNotSame(fromNext, app.getSelectItemBitmapImg());
        assertEquals(colour(3012), app.getSelectItemBitmapImg().getPixel(10, 150));
        assertEquals(R.drawable.btn_piece_9_check, res(s, R.id.btn_piece9));
    }

    @Test
    public void nextFromLastItemWrapsToFirst() {
        // Item 2 is the last of three registered seqs, so next must wrap to 0 and load 3011.
        app.setCurItem(2);
        assertEquals(400, complete(Host.intent(PopupCompleteActivity.class).putExtra("piece", 4), "onClickNext"));
        assertEquals(0, app.getCurItem());
        assertEquals(colour(3011), app.getSelectItemBitmapImg().getPixel(10, 150));
    }

    @Test
    public void nextWhoseImageFailsStaysOnThePopup() throws Exception {
        // setUp already added three seqs, so seq 0 lands at position 3, the item that next from 2
        // targets.
        app.addContFileSeq(0); // the next item, whose image the server doesn't have
        app.setCurItem(2);
        // A small marker bitmap whose identity shows that the failed load left the selection
        // untouched.
        Bitmap selected = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        app.setSelectItemBitmapImg(selected);
        PopupCompleteActivity c = Host.start(PopupCompleteActivity.class, Host.intent(PopupCompleteActivity.class).putExtra("piece", 4));
        Host.clickable(c.getWindow().getDecorView(), "onClickNext").performClick();
        HomeTest.drainTasks();
        // The failed load keeps the popup open, the item at 2, the marker bitmap in place and next
        // enabled.
        assertFalse(c.isFinishing());
        assertEquals(2, app.getCurItem());
        assertSame(selected, app.getSelectItemBitmapImg());
        assertTrue(c.findViewById(R.id.btn_next).isEnabled()); // the user may try again
    }

    /** The server's image colour for a file seq, away from its stripe and number. */
    private static int colour(int seq) {
        // Hue is seq*37 mod 360 degrees, with saturation 0.5 and brightness 0.9; for 3011, 111407
        // mod 360 = 167. HSBtoRGB returns opaque ARGB, the form getPixel returns.
        return java.awt.Color.HSBtoRGB(Math.floorMod(seq * 37, 360) / 360f, 0.5f, 0.9f);
    }

    private PuzzleSelectActivity select(int position) {
        // Clearing the shared bitmap first makes the wait below see this screen's load, not one
        // left from an earlier screen.
        app.setSelectItemBitmapImg(null);
        PuzzleSelectActivity s = Host.start(PuzzleSelectActivity.class, Host.intent(PuzzleSelectActivity.class).putExtra("position", position));
        Host.idleUntil(() -> app.getSelectItemBitmapImg() != null);
        return s;
    }

    private static Intent play(Activity s) {
        // A touch-down then a touch-up make the tap the play button answers.
        press(s, R.id.btn_play);
        touch(s.findViewById(R.id.btn_play), ACTION_UP, 0, 0);
        return next(s, PuzzlePlayActivity.class);
    }

    private static Intent next(Activity a, Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so each call sees the following
        // start.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private PuzzlePlayActivity startPlay(Bitmap image, int n) {
        // The play screen reads its image from the application's shared bitmap, so it has to be
        // set before the start.
        app.setSelectItemBitmapImg(image);
        return Host.start(PuzzlePlayActivity.class, Host.intent(PuzzlePlayActivity.class).putExtra("piece", n));
    }

    private static int complete(Intent intent, String handler) {
        PopupCompleteActivity c = Host.start(PopupCompleteActivity.class, intent);
        Host.clickable(c.getWindow().getDecorView(), handler).performClick();
        // The result code is read only after the popup is finishing, so the click's result is in
        // place.
        Host.idleUntil(c::isFinishing);
        return shadowOf(c).getResultCode();
    }

    private static List<PuzzlePiece> pieces(Activity p, int n) {
        ViewGroup tray = p.findViewById(R.id.layoutTray);
        // Waits for a laid-out first piece too, since the tests read widths and coordinates that
        // are zero before layout.
        Host.idleUntil(() -> tray.getChildCount() == n && tray.getChildAt(0).getWidth() > 0);
        var list = new ArrayList<PuzzlePiece>();
        for (int i = 0; i < n; i++) list.add((PuzzlePiece) tray.getChildAt(i));
        return list;
    }

    private static Intent solve(Activity p) {
        // Dropping every piece on its own frame coordinates solves the puzzle and starts the
        // completion popup.
        for (PuzzlePiece piece : pieces(p, 9)) drag(piece, piece.xCoord, piece.yCoord);
        return next(p, PopupCompleteActivity.class);
    }

    /** The middle-left piece's colour where the server's image is plain. */
    private static int leftMiddle(List<PuzzlePiece> pieces) {
        // In a 3x3 grid, xCoord 0 and yCoord of one piece height pick the left column's middle
        // row.
        Bitmap cut = bitmap(pieces.stream().filter(x -> x.xCoord == 0 && x.yCoord == x.pieceHeightB).findFirst().get());
        return cut.getPixel(cut.getWidth() / 10, cut.getHeight() / 2);
    }

    /** Down on the tray slot, move to (x, y), up: TouchListener follows the raw position. */
    private static void drag(PuzzlePiece piece, int x, int y) {
        touch(piece, ACTION_DOWN, piece.xCoordN, piece.yCoordN);
        touch(piece, ACTION_MOVE, x, y);
        touch(piece, ACTION_UP, x, y);
    }

    private static void press(Activity a, int id) {
        touch(a.findViewById(id), ACTION_DOWN, 0, 0);
    }

    private static void touch(View v, int action, int x, int y) {
        // Down time, event time and meta state are all 0; only the action and position vary
        // between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static Bitmap bitmap(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    private static int res(Activity a, int id) {
        // The shadow's creating resource id lets tests compare drawables against R.drawable
        // values.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
