/*
 * Shows first-purchase bonus entries from a JSON array, each row with an optional remote image, a
 * description label and a divider that is hidden on the last row. The adapter keeps all
 * description labels the same width by sharing one width value. Creating a holder lifts that width
 * to at least 80dp. Each bind measures its label: a wider label raises the shared width and
 * schedules a full rebind so that earlier rows adopt it, while a narrower label is stretched to
 * it.
 */
package com.fensatec.sdk.overseas.fay.fayact.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.liboversea.R;
import com.fensatec.util.FNUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstBonusAdapter extends RecyclerView.Adapter<FirstBonusAdapter.ViewHolder> {
    /**
     * Held by reference; each row reads its object by position and uses the "img" and "desc" keys.
     */
    private final JSONArray mPFirstActInfo;
    /**
     * Widest label width in pixels seen so far; it stays zero until the first holder is created
     * and never decreases afterwards.
     */
    private int mMaxNameWidth = 0;


    public FirstBonusAdapter(JSONArray pFirstActInfo) {
        mPFirstActInfo = pFirstActInfo;
    }

    @Override
    public FirstBonusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The shared label width starts at an 80dp floor. New holders keep it, and binds can only
        // raise it.
        mMaxNameWidth = Math.max(mMaxNameWidth, DensityUtil.dp2px(parent.getContext(), 80));
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fn_overseas_fay_item_first_bonus, parent, false);
        return new FirstBonusAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FirstBonusAdapter.ViewHolder holder, int position) {
        JSONObject item = mPFirstActInfo.optJSONObject(position);
        String icon = item.optString("img");
        // Only links accepted by FNUtils.checkLink are loaded; otherwise clearing the target keeps
        // a recycled row from showing the previous item's image.
        if (FNUtils.checkLink(icon)) {
            Glide.with(holder.ivIcon).load(icon).into(holder.ivIcon);
        } else {
            Glide.with(holder.ivIcon).clear(holder.ivIcon);
        }
        String desc = item.optString("desc");
        if (!TextUtils.isEmpty(desc)) {
            holder.tvName.setText(desc);
            holder.tvName.setVisibility(View.VISIBLE);
        } else {
            holder.tvName.setVisibility(View.GONE);
        }
        holder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
        // measure(0, 0) passes unspecified specs, so the text's natural width is measured rather
        // than the fixed width a previous bind set.
        holder.tvName.measure(0, 0);
        int measuredWidth = holder.tvName.getMeasuredWidth();
        // Example: with a shared width of 240px and a label measuring 300px, the width becomes 300
        // and this row is left as is; the posted rebind then sets every row, this one included, to
        // 300. Posting keeps the change notification out of the bind pass, where RecyclerView
        // rejects it.
        if (measuredWidth > mMaxNameWidth) {
            mMaxNameWidth = measuredWidth;
            holder.itemView.post(this::notifyDataSetChanged);
        } else {
            ViewGroup.LayoutParams lp = holder.tvName.getLayoutParams();
            lp.width = mMaxNameWidth;
            holder.tvName.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount() {
        // A null and an empty array both give zero rows.
        return mPFirstActInfo == null || mPFirstActInfo.length() == 0 ? 0 : mPFirstActInfo.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.fay_item_first_bonus_iv_icon);
            tvName = itemView.findViewById(R.id.fay_item_first_bonus_tv_name);
            divider = itemView.findViewById(R.id.fay_item_first_bonus_divider);
        }
    }
}
