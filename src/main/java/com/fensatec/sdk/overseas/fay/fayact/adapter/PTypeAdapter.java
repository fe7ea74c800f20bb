/*
 * Lists payment types from a JSON array as selectable rows, tracks one selected row, and can
 * append a trailing "more" row while folded. Each row shows a remote logo, a recommend mark, up to
 * two tips chosen from numeric tag codes, and a bonus badge whose percentage comes from
 * getItemTotalPayExtra. The bonus settings come from chained setters and are read only at bind
 * time, so they must be set before rows bind or be followed by a rebind. Clicking a row moves the
 * selection and rebinds every row to move the highlight. updatePayTypeInfo replaces the list and
 * drops the fold row.
 */
package com.fensatec.sdk.overseas.fay.fayact.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.R;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.util.FNUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type of the fold row; data rows keep the default type returned by
     * super.getItemViewType.
     */
    private static final int VIEW_TYPE_MORE = 1;

    /**
     * Bonus percentages indexed by an item's "extraLv"; when bonusRatio is zero or more, only
     * whether the entry is positive matters.
     */
    private final int[] mPerBonusExtras;
    /**
     * Shown after the first-bonus tip (tag code 1) as " +N%" when positive.
     */
    private final int mFirstBonusExtra;

    private JSONArray mPTypeInfo;
    /**
     * The first row starts highlighted; selectedPType 0 means no pay type has been resolved yet.
     */
    private int selectedPosition = 0;
    private int selectedPType = 0;

    private String firstBonusTagText;
    /**
     * Defaults to 0, and a value of zero or more replaces the per-level percentage, so unless it
     * is set negative a qualifying item totals 0 and shows no badge.
     */
    private int bonusRatio;
    private String bonusTag;
    private String bonusText;
    private String bonusIcon;

    private boolean isIabFold;
    private View.OnClickListener moreClickListener;

    public PTypeAdapter(JSONArray pTypeInfo, int firstBonusExtra, int[] perBonusExtras) {
        mPTypeInfo = pTypeInfo;
        mFirstBonusExtra = firstBonusExtra;
        mPerBonusExtras = perBonusExtras;
    }

    public PTypeAdapter setBonusRatio(int bonusRatio) {
        this.bonusRatio = bonusRatio;
        return this;
    }

    public PTypeAdapter setBonus(String bonusText, String bonusIcon) {
        this.bonusText = bonusText;
        this.bonusIcon = bonusIcon;
        return this;
    }

    public PTypeAdapter setBonusTag(String bonusTag) {
        this.bonusTag = bonusTag;
        return this;
    }

    public PTypeAdapter setFirstBonusTagText(String firstBonusTagText) {
        this.firstBonusTagText = firstBonusTagText;
        return this;
    }

    /**
     * The listener is captured when the fold row's holder is created, so changing it later does
     * not reach an existing holder.
     */
    public void setFoldInfo(boolean isFold, View.OnClickListener listener) {
        this.isIabFold = isFold;
        this.moreClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Example: three pay types while folded give four rows, with positions 0 to 2 for data and
        // 3 for "more"; an empty list gives zero rows even when folded.
        return mPTypeInfo == null || mPTypeInfo.length() == 0 ? 0 : (
            isIabFold ? mPTypeInfo.length() + 1 : mPTypeInfo.length()
        );
    }

    @Override
    public int getItemViewType(int position) {
        // A position at or past the array length exists only while folded, and it is the fold
        // slot.
        return (isIabFold && (position >= mPTypeInfo.length())) ? VIEW_TYPE_MORE : super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_MORE) return new MoreViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fn_overseas_fay_item_p_type_more, parent, false), moreClickListener);
        return new PViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fn_overseas_fay_item_p_type, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Fold rows have nothing to bind, because their click listener was set at creation.
        if(!(holder instanceof PViewHolder)) return;
        PViewHolder realHolder = (PViewHolder) holder;
        JSONObject item = mPTypeInfo.optJSONObject(position);
        int pType = item.optInt("pm");
        String icon = item.optString("icon");
        int haveFavorable = item.optInt("flag");
        int extraLv = item.optInt("extraLv", 0);
        JSONArray tags = item.optJSONArray("tags");
        // The tag carries "pm" so the click handler can read the pay type from the clicked view.
        realHolder.itemView.setTag(pType);
        if (FNUtils.checkLink(icon)) {
            Glide.with(realHolder.ivLogo).load(icon).into(realHolder.ivLogo);
        } else {
            // A transparent colour replaces a logo left over from a recycled row.
            realHolder.ivLogo.setImageResource(android.R.color.transparent);
        }
        realHolder.ivRecommend.setVisibility(haveFavorable == 1 ? View.VISIBLE : View.GONE);

        // A missing index, or absent "tags", reads as -1, which hides that tip.
        if(tags != null) {
            matchTipText(realHolder.tvTip1, tags.optInt(0, -1));
            matchTipText(realHolder.tvTip2, tags.optInt(1, -1));
        } else {
            matchTipText(realHolder.tvTip1, -1);
            matchTipText(realHolder.tvTip2, -1);
        }

        // All bonus views are hidden first so that a recycled row drops an earlier item's badge;
        // only the branch below shows one again.
        realHolder.tvBonus.setVisibility(View.GONE);
        realHolder.llBonus.setVisibility(View.GONE);
        realHolder.ivBonusIcon.setVisibility(View.GONE);
        int totalPayExtra = getItemTotalPayExtra(extraLv);
        FNLog.i("PTypeAdapter", "extraLv:" + extraLv + " totalPayExtra:" + totalPayExtra);
        if (totalPayExtra > 0) {
            // A non-empty bonusText wins: the custom text, plus the icon if its link passes, is
            // shown in llBonus instead of the computed "+N%" (for example 10 gives "+10%").
            if (!TextUtils.isEmpty(bonusText)) {
                realHolder.tvBonusText.setText(bonusText);
                realHolder.tvBonusText.setVisibility(View.VISIBLE);
                if (FNUtils.checkLink(bonusIcon)) {
                    Glide.with(realHolder.ivBonusIcon).load(bonusIcon).into(realHolder.ivBonusIcon);
                    realHolder.ivBonusIcon.setVisibility(View.VISIBLE);
                }
                realHolder.llBonus.setVisibility(View.VISIBLE);
            } else {
                String text = "+" + totalPayExtra + "%";
                realHolder.tvBonus.setText(text);
                realHolder.tvBonus.setVisibility(View.VISIBLE);
            }
        }

        realHolder.itemView.setBackgroundResource(selectedPosition == position ?
                R.drawable.fn_overseas_fay_item_p_type_bg2 : R.drawable.fn_overseas_fay_item_p_type_bg);
        realHolder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind, so it follows later
            // moves; clicking the selected row does nothing.
            if(selectedPosition == realHolder.getBindingAdapterPosition()) {
                return;
            }
            selectedPosition = realHolder.getBindingAdapterPosition();
            selectedPType = (int)v.getTag();
            notifyDataSetChanged();
        });
    }

    /**
     * Applies the same qualification rule as onBindViewHolder, so the answer depends on bonusRatio
     * and the per-level extras having been set first.
     */
    public boolean hasBonusItem() {
        for (int i = 0; i < mPTypeInfo.length(); i++) {
            JSONObject item = mPTypeInfo.optJSONObject(i);
            int extraLv = item.optInt("extraLv", 0);
            int totalPayExtra = getItemTotalPayExtra(extraLv);
            if (totalPayExtra > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example with extras {0, 5, 10}: extraLv 2 and bonusRatio -1 give 10, while bonusRatio 3
     * gives 3. extraLv 0 (entry 0) or extraLv 5 (out of range) gives 0.
     */
    private int getItemTotalPayExtra(int extraLv) {
        int totalPayExtra = 0;
        if (mPerBonusExtras != null && mPerBonusExtras.length > extraLv) {
            int perExtra = mPerBonusExtras[extraLv];
            if (perExtra > 0) {
                if (bonusRatio >= 0) {
                    totalPayExtra += bonusRatio;
                } else {
                    totalPayExtra += perExtra;
                }
            }
        }
        return totalPayExtra;
    }

    /**
     * Tag codes: 1 is the first-bonus tip, 2 the total-event tip, 3 the custom bonusTag; any other
     * value, including -1, hides the view.
     */
    private void matchTipText(TextView tv, int tagType) {
        switch (tagType) {
            case 1:
                tv.setText(R.string.fn_overseas_fay_act_tag_first_bonus);
                // A positive first-bonus extra appends to the default string, so 20 gives
                // "<string> +20%". Otherwise a non-empty firstBonusTagText replaces the string
                // entirely.
                if (mFirstBonusExtra > 0) {
                    tv.append(" +" + mFirstBonusExtra + "%");
                } else if (!TextUtils.isEmpty(firstBonusTagText)) {
                    tv.setText(firstBonusTagText);
                }
                tv.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv.setText(R.string.fn_overseas_fay_act_tag_total_event);
                tv.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Code 3 hides the tip when no bonusTag was set.
                if (!TextUtils.isEmpty(bonusTag)) {
                    tv.setText(bonusTag);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
                break;
            default:
                tv.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A positive cached type is returned as is. Otherwise the type is read from the selected row's
     * "pm" and cached, and a read failure is only printed. If the type is still not positive, the
     * IAB type from FayDeckManager is returned. Example: with no click and row 0 holding pm 7, the
     * result is 7.
     */
    public int getSelectedPayType() {
        if(selectedPType > 0) return selectedPType;
        try {
            selectedPType = mPTypeInfo.getJSONObject(selectedPosition).optInt("pm", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedPType > 0 ? selectedPType : FayDeckManager.getInstance().getIabPType();
    }

    /**
     * Turns the fold row off so the count equals the new length; selectedPosition and any cached
     * selectedPType are kept.
     */
    public void updatePayTypeInfo(JSONArray pTypeInfo) {
        this.isIabFold = false;
        mPTypeInfo = pTypeInfo;
        notifyDataSetChanged();
    }

    public static class MoreViewHolder extends RecyclerView.ViewHolder {
        public MoreViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            // A null listener leaves the fold row without a click handler.
            if(listener == null) return;
            itemView.setOnClickListener(listener);
        }
    }

    public static class PViewHolder extends RecyclerView.ViewHolder {
        ImageView ivLogo;
        ImageView ivRecommend;
        TextView tvBonus;
        LinearLayout llBonus;
        TextView tvBonusText;
        ImageView ivBonusIcon;
        TextView tvTip1;
        TextView tvTip2;

        public PViewHolder(View itemView) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.fay_item_p_type_iv_logo);
            ivRecommend = itemView.findViewById(R.id.fay_item_p_type_iv_recommend);
            tvBonus = itemView.findViewById(R.id.fay_item_p_type_tv_bonus);
            llBonus = itemView.findViewById(R.id.fay_item_p_type_ll_bonus);
            tvBonusText = itemView.findViewById(R.id.fay_item_p_type_tv_bonus_text);
            ivBonusIcon = itemView.findViewById(R.id.fay_item_p_type_iv_bonus);
            tvTip1 = itemView.findViewById(R.id.fay_item_p_type_tv_tip1);
            tvTip2 = itemView.findViewById(R.id.fay_item_p_type_tv_tip2);
        }
    }
}
