package net.lordavia.ge_puzzle_eng.view.puzzle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.view.popup.PopupCompleteActivity;

/**
 * The puzzle itself. The selected image is cut into "piece" pieces, which wait in a column at the
 * right of the tray; dropped near its place (see TouchListener) a piece moves into layoutFrame.
 */
public class PuzzlePlayActivity extends AppCompatActivity {
    GlovalVariavles mGlovalVariavles;
    RelativeLayout layoutFrame;
    RelativeLayout layoutTray;
    ArrayList<PuzzlePiece> pieces = new ArrayList<>();
    Random rnd = new Random();
    int pieceNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_puzzleplay);
        mGlovalVariavles = (GlovalVariavles) getApplication();
        pieceNum = getIntent().getIntExtra("piece", 4);
        layoutFrame = findViewById(R.id.layoutFrame);
        layoutTray = findViewById(R.id.layoutTray);
        // The sizes are known once the frame is laid out.
        layoutFrame.post(this::startGame);
    }

    /**
     * The image fills the frame left of a tray column a fifth of the frame wide. Both layouts
     * cover the same area, so a piece's margins mean the same place in either.
     */
    void startGame() {
        layoutFrame.removeAllViews();
        layoutTray.removeAllViews();
        pieces.clear();
        Bitmap image = mGlovalVariavles.getSelectItemBitmapImg();
        int rows = (int) Math.sqrt(pieceNum);
        int trayWidth = layoutFrame.getWidth() / 5;
        int pieceWidthB = (layoutFrame.getWidth() - trayWidth) / rows;
        int pieceHeightB = layoutFrame.getHeight() / rows;
        int pieceWidthS = trayWidth * 4 / 5;
        int pieceHeightS = pieceWidthS * pieceHeightB / pieceWidthB;
        Bitmap scaled = Bitmap.createScaledBitmap(image, pieceWidthB * rows, pieceHeightB * rows, true);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < rows; col++) {
                PuzzlePiece piece = new PuzzlePiece(this);
                piece.setImageBitmap(Bitmap.createBitmap(scaled, col * pieceWidthB, row * pieceHeightB, pieceWidthB, pieceHeightB));
                piece.setScaleType(PuzzlePiece.ScaleType.FIT_XY);
                piece.xCoord = col * pieceWidthB;
                piece.yCoord = row * pieceHeightB;
                piece.pieceWidth = pieceWidthB;
                piece.pieceHeight = pieceHeightB;
                piece.pieceWidthB = pieceWidthB;
                piece.pieceHeightB = pieceHeightB;
                piece.pieceWidthS = pieceWidthS;
                piece.pieceHeightS = pieceHeightS;
                piece.pieceRotation = rnd.nextInt(31) - 15;
                pieces.add(piece);
            }
        }
        ArrayList<PuzzlePiece> tray = new ArrayList<>(pieces);
        Collections.shuffle(tray, rnd);
        TouchListener touchListener = new TouchListener(this);
        for (int i = 0; i < tray.size(); i++) {
            PuzzlePiece piece = tray.get(i);
            piece.cIndex = i;
            piece.xCoordN = layoutFrame.getWidth() - trayWidth + (trayWidth - pieceWidthS) / 2;
            piece.yCoordN = i * pieceHeightS;
            piece.setRotation(piece.pieceRotation);
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(pieceWidthS, pieceHeightS);
            lParams.leftMargin = piece.xCoordN;
            lParams.topMargin = piece.yCoordN;
            piece.setOnTouchListener(touchListener);
            layoutTray.addView(piece, lParams);
        }
    }

    /**
     * When every piece is in place the complete popup opens.
     */
    public void checkGameOver() {
        for (PuzzlePiece piece : pieces) {
            if (piece.canMove) {
                return;
            }
        }
        Intent intent = new Intent(this, PopupCompleteActivity.class);
        intent.putExtra("piece", pieceNum);
        startActivityForResult(intent, 1);
    }

    /**
     * 300 (home) goes back with the piece count, so the select screen reselects it; 400 (next)
     * starts again on the next item's image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 300) {
            setResult(pieceNum);
            finish();
        } else if (resultCode == 400) {
            startGame();
        }
    }
}
