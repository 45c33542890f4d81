/*
 * Binds the pack list for MainActivity, pairing the bitmap and the Content at each position of two
 * parallel lists, with the item count taken from the image list. Tapping a pack image either opens
 * PopupPurchaseActivity with the pack's ids, prices and image sequence numbers, or selects that
 * pack in the shared GlovalVariavles and switches the fragment. The given context must be a
 * MainActivity, because both click paths cast to it.
 */
package net.lordavia.ge_puzzle_eng.view.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.lordavia.ge_puzzle_eng.MainActivity;
import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.models.Content;
import net.lordavia.ge_puzzle_eng.view.popup.PopupPurchaseActivity;

public class MainPackAdapter extends RecyclerView.Adapter<MainPackAdapter.ItemViewHolder> {
    Context mContext;
    ArrayList<Bitmap> mImgItems;
    ArrayList<Content> mContItems;
    GlovalVariavles mGlovalVariavles;
    public MainPackAdapter(Context context, ArrayList<Bitmap> ImgItems, ArrayList<Content> ContItems, GlovalVariavles glovalVariavles) {

        mImgItems = ImgItems;
        mContext = context;

        mContItems = ContItems;
        mGlovalVariavles = glovalVariavles;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The RecyclerView attaches the row itself, so the inflate does not attach it to the
        // parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_pack, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        holder.mImageView.setImageBitmap(mImgItems.get(position));

        // Only the last row gets a 45 pixel right padding; the else branch resets it because
        // holders are recycled.
        if (mImgItems.size()-1 == position) {
            holder.mainPack.setPadding(0,0,45,0);
        } else {
            holder.mainPack.setPadding(0,0,0,0);
        }
        final Context context = mContext;
        // The purchase path is taken only for content type "I" whose lock flag is not "N" while
        // the all-in-one code is not "Y"; comparing from the literal side also makes a null field
        // fall through without an exception.
        if (("I").equals(mContItems.get(position).contType())
                && !("N").equals(mContItems.get(position).lockFl())
                && !("Y").equals(mGlovalVariavles.getAllInOneCode())) {

            holder.btnPlay.setImageResource(R.drawable.btn_get_now);
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Prices are looked up from MainActivity at click time, one for the single
                    // pack id and one for the shop-wide id.
                    String price = ((MainActivity) context).getPrice(mContItems.get(position).contId());
                    String price_all = ((MainActivity) context).getPrice(mContItems.get(position).shopContId());

                    Intent mIntent = new Intent(mContext, PopupPurchaseActivity.class);
                    mIntent.putExtra("contId", mContItems.get(position).contId());
                    mIntent.putExtra("contPrice", price);
                    mIntent.putExtra("allContId", mContItems.get(position).shopContId());
                    mIntent.putExtra("allContIdPrice", price_all);
                    // Both sequence numbers are sent as strings.
                    mIntent.putExtra("packImgSeq", String.valueOf(mContItems.get(position).contFileSeq()));
                    mIntent.putExtra("allImgSeq", String.valueOf(mContItems.get(position).shopPopFileSeq()));
                    mContext.startActivity(mIntent);
                }
            });
        }else {
            // Each branch sets both the button image and the click listener, so a recycled holder
            // keeps nothing from its previous position.
            holder.btnPlay.setImageResource(R.drawable.btn_play);
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting the current pack again skips the reset and refresh(5) but still
                    // changes the fragment; a new pack replaces the stored file sequences with
                    // those of all its sub-packages.
                    if (mGlovalVariavles.getCurPackId() != position) {
                        mGlovalVariavles.setCurPackId(position);
                        mGlovalVariavles.clearContFileSeq();
                        for (int i = 0; i < mContItems.get(position).subPackageContentsList().size(); i++) {
                            mGlovalVariavles.addContFileSeq(mContItems.get(position).subPackageContentsList().get(i).contFileSeq());
                        }
                        ((MainActivity) mContext).refresh(5);
                    }
                    ((MainActivity) mContext).changeFragment(view);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from mImgItems, so mContItems must hold at least as many entries.
        return mImgItems.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImageView;
        private ImageView btnPlay;
        private LinearLayout mainPack;

        public ItemViewHolder(View v) {
            super(v);
            mImageView = v.findViewById(R.id.packImg);
            btnPlay = v.findViewById(R.id.btn_play_now);
            mainPack = v.findViewById(R.id.mainPack);
        }
    }
}
