package net.lordavia.ge_puzzle_eng.view.puzzle;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that holds a piece's coordinates, sizes, rotation and cIndex as public fields. It
 * adds no behavior of its own.
 */
public class PuzzlePiece extends AppCompatImageView {

    /** Can this be moved ? */
    public boolean canMove = true;
    /** Current x coord */
    public int xCoord;
    public int xCoordN;
    /** Current y coord */
    public int yCoord;
    public int yCoordN;
    public int pieceWidth;
    public int pieceHeight;
    /** Current rotation of the piece */
    public int pieceRotation;
    public int pieceWidthB;
    public int pieceHeightB;
    public int pieceWidthS;
    public int pieceHeightS;
    public int cIndex;

    public PuzzlePiece(Context context) {
        super(context);
    }

}
