/*
 * Shows the milestone rows of a cumulative event from a JSON array. Each row has a status flag, a
 * remote icon, a description, a local price and, unless the local currency is USD, a USD price.
 * Local price labels share one width: it starts at an 80dp floor when a holder is created, any
 * wider measured label raises it and posts a full rebind, and narrower labels are stretched to it.
 * getFirstUnfinishedItemIndex scans the same array for the first row whose status is 0.
 */
package com.fensatec.sdk.overseas.fay.fayact.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.liboversea.R;
import com.fensatec.util.FNUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TotalEventAdapter extends RecyclerView.Adapter<TotalEventAdapter.ViewHolder> {
    /**
     * Rows read the keys "status", "img", "desc", "lc" and "usd" from each object.
     */
    private final JSONArray mTotalEventInfo;
    /**
     * Fixed at construction; only the exact, case-sensitive code "USD" hides the USD price column,
     * and a null code keeps it shown.
     */
    private final String mLocalCurrencyCode;
    /**
     * Widest local price label in pixels seen so far; it never decreases.
     */
    private int mMaxLocalPriceWidth = 0;

    public TotalEventAdapter(JSONArray totalEventInfo, String defaultLocalCurrencyCode) {
        mTotalEventInfo = totalEventInfo;
        mLocalCurrencyCode = defaultLocalCurrencyCode;
    }

    @Override
    public TotalEventAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The shared price width starts at an 80dp floor. New holders keep it, and binds can only
        // raise it.
        mMaxLocalPriceWidth = Math.max(mMaxLocalPriceWidth, DensityUtil.dp2px(parent.getContext(), 80));
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fn_overseas_fay_item_total_event, parent, false);
        return new TotalEventAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TotalEventAdapter.ViewHolder holder, int position) {
        JSONObject item = mTotalEventInfo.optJSONObject(position);
        int status = item.optInt("status");
        // Only status 1 shows the flag; any other value, including a missing status that reads as
        // 0, hides it.
        holder.ivFlag.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
        String icon = item.optString("img");
        if (FNUtils.checkLink(icon)) {
            Glide.with(holder.ivIcon).load(icon).into(holder.ivIcon);
        } else {
            // Clearing the view keeps a recycled row from showing the previous item's icon.
            Glide.with(holder.ivIcon).clear(holder.ivIcon);
        }
        String desc = item.optString("desc");
        if (!TextUtils.isEmpty(desc)) {
            holder.tvDesc.setText(desc);
            holder.tvDesc.setVisibility(View.VISIBLE);
        } else {
            holder.tvDesc.setVisibility(View.GONE);
        }
        String localPrice = item.optString("lc");
        String usdPrice = item.optString("usd");
        if (!TextUtils.isEmpty(localPrice)) {
            holder.tvLocalPrice.setText(localPrice);
            holder.tvLocalPrice.setVisibility(View.VISIBLE);
        } else {
            holder.tvLocalPrice.setVisibility(View.GONE);
        }
        // Example: with code "EUR" and usd "$4.99", both prices show; with code "USD", only the
        // local price shows.
        if (!"USD".equals(mLocalCurrencyCode) && !TextUtils.isEmpty(usdPrice)) {
            holder.tvUsdPrice.setText(usdPrice);
            holder.tvUsdPrice.setVisibility(View.VISIBLE);
        } else {
            holder.tvUsdPrice.setVisibility(View.GONE);
        }
        holder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
        // Unspecified specs measure the text's natural width, ignoring the fixed width set by an
        // earlier bind.
        holder.tvLocalPrice.measure(0, 0);
        int measuredWidth = holder.tvLocalPrice.getMeasuredWidth();
        // Example: with the floor at 220px, a label measuring 260px raises the width to 260 and
        // posts a rebind; that rebind sets every price label, this one included, to 260. Posting
        // keeps the notification out of the bind pass.
        if (measuredWidth > mMaxLocalPriceWidth) {
            mMaxLocalPriceWidth = measuredWidth;
            holder.itemView.post(this::notifyDataSetChanged);
        } else {
            ViewGroup.LayoutParams lp = holder.tvLocalPrice.getLayoutParams();
            lp.width = mMaxLocalPriceWidth;
            holder.tvLocalPrice.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount() {
        // A null and an empty array both give zero rows.
        return mTotalEventInfo == null || mTotalEventInfo.length() == 0 ? 0 : mTotalEventInfo.length();
    }

    /**
     * Returns the index of the first item with status 0, where a missing status also reads as 0.
     * If no item matches it returns 0, which matches the result when item 0 is itself unfinished.
     * Example: statuses [1, 1, 0, 0] give 2, and [1, 1] give 0.
     */
    public int getFirstUnfinishedItemIndex() {
        int index = 0;
        for (int i = 0; i < mTotalEventInfo.length(); i++) {
            JSONObject item = mTotalEventInfo.optJSONObject(i);
            int status = item.optInt("status");
            if (status == 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Caches the row's child views, found once for each inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFlag;
        ImageView ivIcon;
        AppCompatTextView tvDesc;
        TextView tvLocalPrice;
        TextView tvUsdPrice;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            ivFlag = itemView.findViewById(R.id.fay_item_total_event_iv_flag);
            ivIcon = itemView.findViewById(R.id.fay_item_total_event_iv_icon);
            tvDesc = itemView.findViewById(R.id.fay_item_total_event_tv_desc);
            tvLocalPrice = itemView.findViewById(R.id.fay_item_total_event_tv_local_price);
            tvUsdPrice = itemView.findViewById(R.id.fay_item_total_event_tv_usd_price);
            divider = itemView.findViewById(R.id.fay_item_total_event_divider);
        }
    }
}
