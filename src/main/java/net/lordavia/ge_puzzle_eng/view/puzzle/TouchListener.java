/*
 * Lets the player drag puzzle pieces out of a tray group and drop them on their target spots. A
 * press clears any pending slide on the tray pieces, lifts the touched piece, enlarges it and
 * records where the finger grabbed it; each move then places the piece under the finger. On
 * release the piece either snaps to its target, gets locked and moves into layoutFrame while the
 * pieces after it slide into the freed tray slot, or it returns to its small size, rotation and
 * tray position. The viewGroup, indexOfChild and layoutFrame fields are set on every touch, and
 * sendViewToBack and nextViewPosition depend on them, so those two must run only after onTouch.
 */
package net.lordavia.ge_puzzle_eng.view.puzzle;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.util.sound.SEUtils;

public class TouchListener implements View.OnTouchListener {

    private PuzzlePlayActivity mActivity;


    public TouchListener(PuzzlePlayActivity activity) {
        mActivity = activity;
    }

    private float _xDelta;
    private float _yDelta;
    private int indexOfChild;
    private int cIndex;
    private ViewGroup viewGroup;
    private RelativeLayout layoutFrame;
    private View nextView;
    private PuzzlePiece nPiece;
    private RelativeLayout.LayoutParams lp;

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        final float x = event.getRawX();
        final float y = event.getRawY();
        // Snap tolerance is one tenth of the view's current diagonal, so a 300 by 400 view gets 50
        // pixels.
        final double errorValue = Math.sqrt(Math.pow(view.getWidth(), 2) + Math.pow(view.getHeight(), 2)) / 10;
        final PuzzlePiece piece = (PuzzlePiece) view;

        // A locked piece still consumes the touch, so nothing else reacts to it.
        if (!piece.canMove) {
            return true;
        }

        viewGroup = (ViewGroup) view.getParent();
        indexOfChild = viewGroup.indexOfChild(view);
        layoutFrame = mActivity.findViewById(R.id.layoutFrame);
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                setTopMg();// 一番上に表示されているpieceの間座標に戻す

                SEUtils.playSE(mActivity, R.raw.puzzle_click);

                // Z軸を取得
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // The child index is saved here and reused as the Z value when the drop
                    // misses; Z 100 keeps the dragged piece above its siblings meanwhile.
                    cIndex = viewGroup.indexOfChild(piece);
                    piece.setZ(100);
                }
                piece.setRotation(0);
                // PuzzlePiece　を拡大
                lParams.width  = piece.pieceWidthB;
                lParams.height = piece.pieceHeightB;
                piece.setLayoutParams(lParams);

                // The grab offset keeps the touched point under the finger: raw x 500 with
                // leftMargin 420 gives 80, and a later x of 560 sets the margin to 480.
                _xDelta = x - lParams.leftMargin;
                _yDelta = y - lParams.topMargin;

                break;

            case MotionEvent.ACTION_UP:

                // 指定の範囲内に収まるのかをチェック
                int xDiff = StrictMath.abs(piece.xCoord - lParams.leftMargin);
                int yDiff = StrictMath.abs(piece.yCoord - lParams.topMargin);

                // Each axis is checked on its own, so the accepted area is a square around the
                // target, not a circle.
                if (xDiff <= errorValue && yDiff <= errorValue) {
                    SEUtils.playSE(mActivity, R.raw.puzzle_piece_success);

                    lParams.leftMargin = piece.xCoord;
                    lParams.topMargin = piece.yCoord;

                    piece.setLayoutParams(lParams);
                    piece.canMove = false;
                    // The placed piece leaves viewGroup first, so indexOfChild, captured before
                    // the removal, now points at the piece that followed it.
                    sendViewToBack(piece);
                    // The piece's tray position is passed on as the slot that the following pieces
                    // close up into.
                    nextViewPosition(view, piece.xCoordN, piece.yCoordN);
                    mActivity.checkGameOver();

                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On devices older than Lollipop cIndex was never saved, and this restore
                        // is skipped the same way.
                        piece.setZ(cIndex);
                    }

                    piece.setRotation(piece.pieceRotation);

                    // PuzzlePiece　もとに戻す
                    lParams.width  = piece.pieceWidthS;
                    lParams.height = piece.pieceHeightS;
                    // Margins go back to the tray slot, which nextViewPosition may have changed
                    // for this piece earlier.
                    lParams.leftMargin = piece.xCoordN;
                    lParams.topMargin = piece.yCoordN;

                    piece.setLayoutParams(lParams);
                }

                break;

            case MotionEvent.ACTION_MOVE:

                // Raw screen coordinates are used, so the piece follows the finger even while its
                // own position changes.
                lParams.leftMargin = (int) (x - _xDelta);
                lParams.topMargin = (int) (y - _yDelta);
                view.setLayoutParams(lParams);
                break;
        }

        return true;
    }

    // 配置済みの PuzzlePiece を layoutFrame へ移す
    public void sendViewToBack(View child) {
        // If the view has no parent, nothing happens; otherwise it is appended to the layoutFrame
        // found during the last touch.
        ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            layoutFrame.addView(child);
        }
    }

    // Topにあるpieceの位置を修正
    public void setTopMg() {
        // Walks every child until getChildAt runs past the end (indexOfChild then gives -1). It
        // moves each piece's yCoordN into its top margin, stops the slide animation and clears the
        // translation it left, so the two never add up.
        int i = 0;
        while (i >= 0) {
            // 子ビューが取得できなくなったら抜ける
            View childTop = viewGroup.getChildAt(i);
            int indexT = viewGroup.indexOfChild(childTop);
            if (indexT < 0) {
                break;
            }
            // Every child of the tray group is cast to PuzzlePiece, so any other kind of child
            // would throw here.
            PuzzlePiece npiece = (PuzzlePiece) childTop;
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) childTop.getLayoutParams();
            lp2.topMargin = npiece.yCoordN;
            npiece.animate().cancel();
            npiece.setTranslationY(0);
            childTop.setLayoutParams(lp2);
            i++;
        }

    }

    // 後続のpieceを詰める
    public void nextViewPosition(final View view, int xt, final int yt) {
        int[] topArry = new int[30];
        int[] botArry = new int[30];

        int i = 0;
        // The walk starts at the old index of the placed piece and ends at the first index past
        // the last child.
        while (indexOfChild + i >= 0) {
            // 子ビューが取得できなくなったら抜ける
            nextView = viewGroup.getChildAt(indexOfChild + i);
            int indexT = viewGroup.indexOfChild(nextView);
            if (indexT < 0) {
                break;
            }

            nPiece = (PuzzlePiece) nextView;
            lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
            if(i==0){
                topArry[i] = lp.leftMargin;
                botArry[i] = lp.topMargin;

                // The first following piece takes the freed slot yt, and each later one takes the
                // previous piece's top margin from botArry: with tops of 250 and 400 and a yt of
                // 100, they move by -150 each, to 100 and 250.
                nPiece.yCoordN = yt;
                // Only the translation is animated and the margin stays as it is; yCoordN keeps
                // the new slot until setTopMg commits it on the next press.
                nextView.animate().translationY(yt - lp.topMargin);
            }else{
                botArry[i] = lp.topMargin;

                nPiece.yCoordN = botArry[i-1];
                nextView.animate().translationY(botArry[i-1] - lp.topMargin);
            }
            i++;

        }
    }
}
